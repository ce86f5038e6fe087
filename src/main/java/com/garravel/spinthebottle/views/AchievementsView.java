/*
 * Shows one achievement card: an image and description, three tier stars, three heart targets,
 * three progress labels and three progress bars. After init inflates the layout and looks up each
 * child view, setType fills the image, description and heart-target numbers for an
 * AchievementType. showAchievement then paints the stars, heart backgrounds, progress texts and
 * bar widths for an Achievement's level. The two calls set different properties of the target
 * views (text versus background), so they can be made in either order.
 */
package com.garravel.spinthebottle.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.models.Achievement;
import com.garravel.spinthebottle.models.AchievementType;

/**
 * The fields hold child views of the inflated layout. They are null until init runs, and every
 * constructor calls init right after super.
 */
public class AchievementsView extends LinearLayout {
    ImageView ivAchImage;
    TextView tvDescription;
    ImageView ivStar1;
    ImageView ivStar2;
    ImageView ivStar3;
    View progressView1;
    View progressView2;
    View progressView3;
    TextView tvProgress1;
    TextView tvProgress2;
    TextView tvProgress3;
    TextView tvTarget1;
    TextView tvTarget2;
    TextView tvTarget3;

    public AchievementsView(Context context) {
        super(context);
        init();
    }

    public AchievementsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AchievementsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflating into this attaches the layout's children under this LinearLayout, which is
        // what the findViewById lookups below search, so it must come before any lookup.
        inflate(getContext(), R.layout.layout_achievements_view, this);

        // Images
        ivAchImage = (ImageView)findViewById(R.id.iv_achievement_image);

        // Texts
        tvDescription = (TextView)findViewById(R.id.tv_description);

        // Stars
        ivStar1 = (ImageView)findViewById(R.id.iv_star_1);
        ivStar2 = (ImageView)findViewById(R.id.iv_star_2);
        ivStar3 = (ImageView)findViewById(R.id.iv_star_3);

        // Progress Bar
        progressView1 = findViewById(R.id.view_progress1);
        progressView2 = findViewById(R.id.view_progress2);
        progressView3 = findViewById(R.id.view_progress3);

        // These labels receive the "progress/target" text built in showAchievement, for example
        // 40/100 for a level-0 achievement with progress 40.
        tvProgress1 = (TextView)findViewById(R.id.tv_left_1);
        tvProgress2 = (TextView)findViewById(R.id.tv_left_2);
        tvProgress3 = (TextView)findViewById(R.id.tv_left_3);

        tvTarget1 = (TextView)findViewById(R.id.tv_target_1);
        tvTarget2 = (TextView)findViewById(R.id.tv_target_2);
        tvTarget3 = (TextView)findViewById(R.id.tv_target_3);
    }

    /**
     * Picks the image, description and three heart thresholds for each type; Romantic, for
     * example, shows 15, 75 and 150. If type matches no case, the image and description stay as
     * they were and the targets fall back to 10, 50 and 100. A null type throws, because switching
     * on a null enum fails.
     */
    public void setType(AchievementType type) {
        int hearts1 = 10;
        int hearts2 = 50;
        int hearts3 = 100;

        switch (type) {
            case Kisser:
                ivAchImage.setImageResource(R.drawable.img_ach_kisser);
                tvDescription.setText(R.string.Kisser_Description);
                hearts1 = 10;
                hearts2 = 50;
                hearts3 = 100;
                break;
            case Romantic:
                ivAchImage.setImageResource(R.drawable.img_ach_romantic);
                tvDescription.setText(R.string.Romantic_Description);
                hearts1 = 15;
                hearts2 = 75;
                hearts3 = 150;
                break;
            case Drinker:
                ivAchImage.setImageResource(R.drawable.img_ach_drinker);
                tvDescription.setText(R.string.Drinker_Description);
                hearts1 = 10;
                hearts2 = 50;
                hearts3 = 100;
                break;
            case Celebrity:
                ivAchImage.setImageResource(R.drawable.img_ach_celebrity);
                tvDescription.setText(R.string.Celebrity_Description);
                hearts1 = 50;
                hearts2 = 120;
                hearts3 = 500;
                break;
            case Royalty:
                ivAchImage.setImageResource(R.drawable.img_ach_royalty);
                tvDescription.setText(R.string.Royalty_Description);
                hearts1 = 100;
                hearts2 = 500;
                hearts3 = 1000;
                break;
        }

        // The targets are written after the switch, so every type, matched or not, gets all three
        // numbers.
        tvTarget1.setText(String.valueOf(hearts1));
        tvTarget2.setText(String.valueOf(hearts2));
        tvTarget3.setText(String.valueOf(hearts3));
    }

    /**
     * Renders progress for achievement.level 0 to 3; any other level leaves every view unchanged.
     * Each level fills the stars and hearts of the tiers already reached and shows those tiers'
     * texts as full (for example 100/100). It shows achievement.progress against the current
     * tier's target, leaves later tiers at 0/target, and sizes the current tier's bar from
     * achievement.left. The tier targets 100, 1000 and 10000 are fixed here and do not depend on
     * the values setType shows.
     */
    public void showAchievement(Achievement achievement) {
        int target1 = 100;
        int target2 = 1000;
        int target3 = 10000;

        switch (achievement.level) {
            case 0: {
                // 0 Star is selected
                ivStar1.setImageResource(R.drawable.img_star_empty);
                ivStar2.setImageResource(R.drawable.img_star_empty);
                ivStar3.setImageResource(R.drawable.img_star_empty);

                // Grey hearts mark unreached tiers; the later cases switch reached tiers to
                // img_heart.
                tvTarget1.setBackgroundResource(R.drawable.img_heart_grey);
                tvTarget2.setBackgroundResource(R.drawable.img_heart_grey);
                tvTarget3.setBackgroundResource(R.drawable.img_heart_grey);

                String progressStr = achievement.progress + "/" + target1;
                tvProgress1.setText(progressStr);

                // Tiers above the current one always show 0, whatever the achievement holds.
                progressStr = 0 + "/" + target2;
                tvProgress2.setText(progressStr);

                progressStr = 0 + "/" + target3;
                tvProgress3.setText(progressStr);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)progressView1.getLayoutParams();
                // The float cast avoids integer division to zero. Example: left 25, target 100 and
                // a bar track 400 px wide give 100 px. The track is the bar's parent, so a later
                // call does not scale from the width set here. Before the first layout it is 0.
                layoutParams.width = (int)((float)achievement.left / target1 * ((View) progressView1.getParent()).getWidth());
                progressView1.setLayoutParams(layoutParams);
                break;
            }
            case 1: {
                // 1 Star is selected
                ivStar1.setImageResource(R.drawable.img_star_fill);
                ivStar2.setImageResource(R.drawable.img_star_empty);
                ivStar3.setImageResource(R.drawable.img_star_empty);

                tvTarget1.setBackgroundResource(R.drawable.img_heart);
                tvTarget2.setBackgroundResource(R.drawable.img_heart_grey);
                tvTarget3.setBackgroundResource(R.drawable.img_heart_grey);

                String progressStr = target1 + "/" + target1;
                tvProgress1.setText(progressStr);

                progressStr = achievement.progress + "/" + target2;
                tvProgress2.setText(progressStr);

                progressStr = 0 + "/" + target3;
                tvProgress3.setText(progressStr);

                // Bars of completed tiers are hidden. No branch sets a bar back to VISIBLE, so a
                // bar hidden by one call stays hidden if the same view later shows a lower level.
                progressView1.setVisibility(GONE);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)progressView2.getLayoutParams();
                // Example: left 250, target2 1000 and a 400 px track give a 100 px bar. A left
                // above 1000 yields a bar wider than its track.
                layoutParams.width = (int)((float)achievement.left / target2 * ((View) progressView2.getParent()).getWidth());
                progressView2.setLayoutParams(layoutParams);
                break;
            }
            case 2: {
                // 2 Star is selected
                ivStar1.setImageResource(R.drawable.img_star_fill);
                ivStar2.setImageResource(R.drawable.img_star_fill);
                ivStar3.setImageResource(R.drawable.img_star_empty);

                tvTarget1.setBackgroundResource(R.drawable.img_heart);
                tvTarget2.setBackgroundResource(R.drawable.img_heart);
                tvTarget3.setBackgroundResource(R.drawable.img_heart_grey);

                String progressStr = target1 + "/" + target1;
                tvProgress1.setText(progressStr);

                progressStr = target2 + "/" + target2;
                tvProgress2.setText(progressStr);

                progressStr = achievement.progress + "/" + target3;
                tvProgress3.setText(progressStr);

                progressView1.setVisibility(GONE);
                progressView2.setVisibility(GONE);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)progressView3.getLayoutParams();
                // The same scaling applies to the last tier: left 2500 of 10000 on a 400 px track
                // gives 100 px.
                layoutParams.width = (int)((float)achievement.left / target3 * ((View) progressView3.getParent()).getWidth());
                progressView3.setLayoutParams(layoutParams);
                break;
            }
            case 3: {
                // 3 Star is selected
                ivStar1.setImageResource(R.drawable.img_star_fill);
                ivStar2.setImageResource(R.drawable.img_star_fill);
                ivStar3.setImageResource(R.drawable.img_star_fill);

                tvTarget1.setBackgroundResource(R.drawable.img_heart);
                tvTarget2.setBackgroundResource(R.drawable.img_heart);
                tvTarget3.setBackgroundResource(R.drawable.img_heart);

                String progressStr = target1 + "/" + target1;
                tvProgress1.setText(progressStr);

                progressStr = target2 + "/" + target2;
                tvProgress2.setText(progressStr);

                progressStr = target3 + "/" + target3;
                tvProgress3.setText(progressStr);

                // At level 3 every tier is complete, so no bar is sized and all three are hidden.
                progressView1.setVisibility(GONE);
                progressView2.setVisibility(GONE);
                progressView3.setVisibility(GONE);
                break;
            }
        }
    }
}
