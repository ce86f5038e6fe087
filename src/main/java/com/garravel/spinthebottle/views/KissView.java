/*
 * Overlay for the kiss round: a prompt, a 10-second counter, kiss-or-refuse images for two
 * players, and Kiss and Refuse buttons whose clicks go to a KissViewDelegate. addToTable adds the
 * overlay to a TableView and sizes it after layout. showWillYouKiss and showWaitForOthers make it
 * visible with or without the buttons, and startCounting clears both images and runs the counter.
 * showSpinnerKiss and showTargetKiss then reveal each player's answer on the right and left image.
 */
package com.garravel.spinthebottle.views;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garravel.spinthebottle.R;

public class KissView extends LinearLayout implements View.OnClickListener {
    public interface KissViewDelegate {
        void onKissClicked();
        void onRefuseClicked();
    }

    TextView tvWillKiss;
    TextView tvCounter;
    ImageView ivKissLeft;
    ImageView ivKissRight;
    TextView btnKiss;
    TextView btnRefuse;

    /**
     * Set through setDelegate before any button click, because onClick calls it without a null
     * check.
     */
    KissViewDelegate delegate;

    public KissView(Context context) {
        super(context);
        init();
    }

    public KissView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KissView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_kiss_view, this);

        tvWillKiss = (TextView)findViewById(R.id.tv_will_kiss);
        tvCounter = (TextView)findViewById(R.id.tv_counter);

        ivKissLeft = (ImageView)findViewById(R.id.iv_kiss_left);
        // INVISIBLE keeps the images' space in the layout, so revealing one later does not shift
        // the other views.
        ivKissLeft.setVisibility(View.INVISIBLE);

        ivKissRight = (ImageView)findViewById(R.id.iv_kiss_right);
        ivKissRight.setVisibility(View.INVISIBLE);

        btnKiss = (TextView)findViewById(R.id.btn_kiss);
        btnRefuse = (TextView)findViewById(R.id.btn_refuse);

        btnKiss.setOnClickListener(this);
        btnRefuse.setOnClickListener(this);
    }

    public void addToTable(final TableView tableView) {
        tableView.addView(this);

        // Posted so the table has been laid out; a 1000 x 800 table gives a centred 500 x 800
        // overlay.
        post(new Runnable() {
            @Override
            public void run() {
                int width  = tableView.getWidth();
                int height = tableView.getHeight();

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width / 2, height);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                setLayoutParams(layoutParams);
            }
        });
    }

    public void setDelegate(KissViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void hide() {
        setVisibility(GONE);
    }

    /*
     * Hide both kiss images and count down 10 seconds on the counter
     */
    public void startCounting() {
        ivKissLeft.setVisibility(View.INVISIBLE);
        ivKissRight.setVisibility(View.INVISIBLE);

        // Ticks come every 1000 ms on the thread that started the timer, and the label shows whole
        // seconds left by integer division; for example, 7400 ms left shows 7. The timer is not
        // stored, so a second call runs a second countdown on the same label.
        new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
                tvCounter.setText(String.valueOf((int) (millisUntilFinished / 1000)));
            }

            public void onFinish() {
            }
        }.start();
    }

    public void showWillYouKiss() {
        setVisibility(VISIBLE);
        tvWillKiss.setText(R.string.Will_you_kiss);

        btnKiss.setVisibility(VISIBLE);
        btnRefuse.setVisibility(VISIBLE);
    }

    public void showWaitForOthers() {
        setVisibility(VISIBLE);
        tvWillKiss.setText(R.string.Wait_while_others_kissing);

        // INVISIBLE rather than GONE keeps the buttons' space, so the layout does not shift
        // between the two prompts.
        btnKiss.setVisibility(INVISIBLE);
        btnRefuse.setVisibility(INVISIBLE);
    }

    /*
     * Show whether Spinner kisses the Target or not
     * @param isKissed : is Spinner agree to kiss Target ?
     */
    public void showSpinnerKiss(boolean isKissed) {
        ivKissRight.setVisibility(VISIBLE);

        if (isKissed) {
            ivKissRight.setImageResource(R.drawable.img_kiss_right);
        } else {
            ivKissRight.setImageResource(R.drawable.img_refuse_right);
        }
    }

    /*
     * Show whether Target kisses the Spinner or not
     * @param isKissed : is Target agree to kiss Spinner ?
     */
    public void showTargetKiss(boolean isKissed) {
        ivKissLeft.setVisibility(VISIBLE);

        if (isKissed) {
            ivKissLeft.setImageResource(R.drawable.img_kiss_right);
        } else {
            ivKissLeft.setImageResource(R.drawable.img_refuse_right);
        }
    }

    @Override
    public void onClick(View v) {
        // Ids are compared, so the two buttons need distinct ids; a click from any other view does
        // nothing.
        if (v.getId() == btnKiss.getId()) {
            delegate.onKissClicked();
        } else if (v.getId() == btnRefuse.getId()) {
            delegate.onRefuseClicked();
        }
    }
}
