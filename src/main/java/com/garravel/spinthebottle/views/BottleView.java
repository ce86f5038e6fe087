/*
 * Holds the bottle image, a text message, an arrow and a spin hint, and animates the bottle's
 * rotation. addToTable places and sizes the view inside a TableView, and the show and hide methods
 * switch which children are visible. startSpinAnimation turns the bottle steadily until
 * removeSpinAnimation, while spinBottleTo runs a decelerating spin that ends near a given angle
 * and then calls delegate.spinFinished. Both animations share isSpinning, so only one can start at
 * a time. Each timer tick posts its work to the UI thread, where the rotation state is read and
 * written.
 */
package com.garravel.spinthebottle.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garravel.spinthebottle.R;

import java.util.Timer;
import java.util.TimerTask;

public class BottleView extends RelativeLayout {
    public interface BottleViewDelegate {
        void spinFinished();
    }

    /**
     * Must be set before a spinBottleTo spin ends, because the finish step calls it without a null
     * check.
     */
    public BottleViewDelegate delegate;

    ImageView ivBottle;
    TextView tvWaiting;
    TextView tvSpinNote;
    ImageView ivSpinArrow;

    private boolean isSpinning;
    private float totalAngles;
    private float angularSpeed;
    private float deceleration;
    private float anglesToSpin;
    private float waitAngles;

    private Timer spinTimer;
    private Timer waitTimer;

    public BottleView(Context context) {
        super(context);
        init();
    }

    public BottleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_bottle_view, this);

        ivBottle = (ImageView)findViewById(R.id.iv_bottle);
        tvWaiting = (TextView)findViewById(R.id.tv_waiting);
        tvSpinNote = (TextView)findViewById(R.id.tv_spin_note);
        ivSpinArrow = (ImageView)findViewById(R.id.iv_spin_arrow);
    }

    /**
     * The post defers sizing until after the table's layout pass, when getWidth and getHeight hold
     * real values. Example: a 1000 x 800 table gives a centred 240 px square bottle, 30% of the
     * smaller side.
     */
    public void addToTable(final TableView tableView) {
        tableView.addView(this);

        post(new Runnable() {
            @Override
            public void run() {
                // Size the bottle relative to the smaller side of the table
                int width  = tableView.getWidth();
                int height = tableView.getHeight();

                int size = (width <= height) ? width : height;

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(size * 0.3), (int)(size * 0.3));
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                setLayoutParams(layoutParams);
            }
        });
    }

    public void setupBottle(Integer bottleType) {
        TypedArray images = this.getResources().obtainTypedArray(R.array.bottle_images);
        // bottleType indexes R.array.bottle_images; an index with no resource yields -1, and a
        // null bottleType throws on unboxing.
        int bottleImageID = images.getResourceId(bottleType, -1);
        images.recycle();
        ivBottle.setImageResource(bottleImageID);
    }

    public void showWait() {
        showMessage(R.string.Waiting_for_opposite_gender);
    }

    public void showChooseTable() {
        showMessage(R.string.Choose_the_table);
    }

    private void showMessage(int message) {
        tvWaiting.setText(message);
        tvWaiting.setVisibility(VISIBLE);

        ivBottle.setVisibility(GONE);
        ivSpinArrow.setVisibility(GONE);
        tvSpinNote.setVisibility(GONE);
    }

    public void showNeedSpin() {
        tvWaiting.setVisibility(GONE);

        ivBottle.setVisibility(VISIBLE);
        ivSpinArrow.setVisibility(VISIBLE);
        tvSpinNote.setVisibility(VISIBLE);
    }

    public void showBottle() {
        tvWaiting.setVisibility(GONE);

        ivBottle.setVisibility(VISIBLE);
        ivSpinArrow.setVisibility(GONE);
        tvSpinNote.setVisibility(GONE);
    }

    public void hide() {
        tvWaiting.setVisibility(GONE);

        ivBottle.setVisibility(GONE);
        ivSpinArrow.setVisibility(GONE);
        tvSpinNote.setVisibility(GONE);
    }

    /**
     * Apart from showBottle, this does nothing while either animation has isSpinning set.
     */
    public void spinBottleTo(float angle) {
        showBottle();

        if (!isSpinning) {
            // Resetting rotation and total makes angle absolute. The extra 1800 degrees are five
            // full turns, so the bottle ends close to angle.
            ivBottle.setRotation(0);
            totalAngles = 0;

            // Example: angle 90 gives 1890 degrees, a start speed of 1.35 degrees per tick and a
            // deceleration of about 0.00048. The speed reaches zero after about 2800 ticks, having
            // covered about 1400 times the start speed, which is just under 1890.
            anglesToSpin = 360 * 5 + angle;
            angularSpeed = anglesToSpin / 1400f;
            deceleration = 0.5f * angularSpeed / 1400f;
            isSpinning = true;

            spinTimer = new Timer();
            spinTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ivBottle.post(new Runnable() {
                        @Override
                        public void run() {
                            if (totalAngles < anglesToSpin && angularSpeed > 0) {
                                angularSpeed -= deceleration;
                                totalAngles += angularSpeed;
                                ivBottle.setRotation(totalAngles);
                            } else {
                                // Ticks already posted can still run after cancel. Nulling
                                // spinTimer lets only the first of them finish the spin and call
                                // the delegate.
                                if (spinTimer != null) {
                                    isSpinning = false;
                                    spinTimer.cancel();
                                    spinTimer = null;
                                    delegate.spinFinished();
                                }
                            }
                        }
                    });
                }
            }, 0, 1);
        }
    }

    public void startSpinAnimation() {
        showBottle();
        // Setting isSpinning makes spinBottleTo do nothing until removeSpinAnimation clears it.
        // The bottle turns from 0 degrees by 1.5 degrees per tick.
        if (!isSpinning) {
            isSpinning = true;
            waitAngles = 0;

            waitTimer = new Timer();
            waitTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ivBottle.post(new Runnable() {
                        @Override
                        public void run() {
                            ivBottle.setRotation(waitAngles);
                            waitAngles += 1.5;
                        }
                    });
                }
            }, 0, 1);
        }
    }

    /**
     * Requires an earlier startSpinAnimation, otherwise waitTimer is null. Runnables already
     * posted may rotate the bottle again after cancel.
     */
    public void removeSpinAnimation() {
        isSpinning = false;
        waitTimer.cancel();
    }
}
