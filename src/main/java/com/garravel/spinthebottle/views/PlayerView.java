/*
 * Shows one seat at the table: a player's avatar, a name coloured by gender, a kiss count, an
 * optional highlight and up to five gift images. The public player field must be set before
 * updateView. updateView fills the texts, loads the avatar through CommonUtils and redraws the
 * gifts from player.active_gifts. The two gift slots for type 0 are placed at random once, after
 * the first layout, one in each half of the profile area.
 */
package com.garravel.spinthebottle.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.models.SPKGift;
import com.garravel.spinthebottle.models.SPKUser;
import com.garravel.spinthebottle.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Random;

public class PlayerView extends RelativeLayout {
    TextView tvKissCount;
    ImageView ivPlayerImage;
    TextView tvPlayerName;
    ImageView ivBackground;

    RelativeLayout profileArea;
    ImageView ivGift1_1;
    ImageView ivGift1_2;
    ImageView ivGift2;
    ImageView ivGift3;
    ImageView ivGift4;

    /**
     * Shared by every PlayerView and used only to place the two type-0 gift images.
     */
    private static final Random random = new Random();

    public SPKUser player;

    public PlayerView(Context context) {
        super(context);
        init();
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_player_view, this);

        tvKissCount = (TextView)findViewById(R.id.tv_player_kiss_count);
        ivPlayerImage = (ImageView)findViewById(R.id.iv_player_image);
        tvPlayerName = (TextView)findViewById(R.id.tv_player_name);
        ivBackground = (ImageView)findViewById(R.id.iv_background);
        profileArea = (RelativeLayout)findViewById(R.id.layout_profile_area);
        ivGift1_1 = (ImageView)findViewById(R.id.iv_gift_1_1);
        ivGift1_2 = (ImageView)findViewById(R.id.iv_gift_1_2);
        ivGift2 = (ImageView)findViewById(R.id.iv_gift_2);
        ivGift3 = (ImageView)findViewById(R.id.iv_gift_3);
        ivGift4 = (ImageView)findViewById(R.id.iv_gift_4);

        // Posted so the profile area and gift images have their laid-out sizes. Example: a 200 x
        // 100 area with 40 x 40 gifts puts the first at x in [0, 60) and the second at x in [100,
        // 160), both with y in [0, 60).
        post(new Runnable() {
            @Override
            public void run() {
                int width  = profileArea.getWidth();
                int height = profileArea.getHeight();

                float x = random.nextFloat() * (width / 2 - ivGift1_1.getWidth());
                float y = random.nextFloat() * (height - ivGift1_1.getHeight());

                ivGift1_1.setX(x);
                ivGift1_1.setY(y);

                // Adding width / 2 moves this slot's range into the right half of the area.
                x = random.nextFloat() * (width / 2 - ivGift1_2.getWidth()) + width / 2;
                y = random.nextFloat() * (height - ivGift1_2.getHeight());

                ivGift1_2.setX(x);
                ivGift1_2.setY(y);
            }
        });
    }

    /**
     * Needs player set, since a null player throws on the first line. Male names are blue and all
     * others red.
     */
    public void updateView() {
        if (player.isMale()) {
            tvPlayerName.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
        } else {
            tvPlayerName.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
        }

        tvPlayerName.setText(player.username);
        tvKissCount.setText(String.valueOf(player.kiss_count));

        CommonUtils.getInstance().loadImage(ivPlayerImage, player.userimage, R.drawable.img_blank_avatar);
        showGifts();
    }

    public void highlightView(boolean highlight) {
        if (highlight) {
            ivBackground.setBackgroundResource(R.drawable.rounded_corner_yellow);
        } else {
            ivBackground.setBackgroundResource(android.R.color.transparent);
        }
    }

    private void showGifts() {
        // Every slot is cleared first, so a type with no gifts shows nothing instead of a previous
        // player's image.
        ivGift1_1.setImageResource(android.R.color.transparent);
        ivGift1_2.setImageResource(android.R.color.transparent);
        ivGift2.setImageResource(android.R.color.transparent);
        ivGift3.setImageResource(android.R.color.transparent);
        ivGift4.setImageResource(android.R.color.transparent);

        final ArrayList<SPKGift> gifts1 = new ArrayList<>();
        final ArrayList<SPKGift> gifts2 = new ArrayList<>();
        final ArrayList<SPKGift> gifts3 = new ArrayList<>();
        final ArrayList<SPKGift> gifts4 = new ArrayList<>();

        // Gifts are bucketed by type 0 to 3 in list order; any other type is dropped.
        for (SPKGift gift : player.active_gifts) {
            if (gift.type == 0) {
                gifts1.add(gift);
            } else if (gift.type == 1) {
                gifts2.add(gift);
            } else if (gift.type == 2) {
                gifts3.add(gift);
            } else if (gift.type == 3) {
                gifts4.add(gift);
            }
        }

        CommonUtils helperUtils = CommonUtils.getInstance();
        // Each slot shows the last gift of its type in list order. Type 0 fills two slots: the
        // last gift goes to ivGift1_2 and the one before it to ivGift1_1, so with three type-0
        // gifts the first one is not shown.
        if (gifts1.size() > 0) {
            helperUtils.loadImage(ivGift1_2, gifts1.get(gifts1.size() - 1).image, R.drawable.img_blank_cell);
        }

        if (gifts1.size() > 1) {
            helperUtils.loadImage(ivGift1_1, gifts1.get(gifts1.size() - 2).image, R.drawable.img_blank_cell);
        }

        if (gifts2.size() > 0) {
            helperUtils.loadImage(ivGift2, gifts2.get(gifts2.size() - 1).image, R.drawable.img_blank_cell);
        }

        if (gifts3.size() > 0) {
            helperUtils.loadImage(ivGift3, gifts3.get(gifts3.size() - 1).image, R.drawable.img_blank_cell);
        }

        if (gifts4.size() > 0) {
            helperUtils.loadImage(ivGift4, gifts4.get(gifts4.size() - 1).image, R.drawable.img_blank_cell);
        }
    }
}
