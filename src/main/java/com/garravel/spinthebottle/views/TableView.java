package com.garravel.spinthebottle.views;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.models.SPKGift;
import com.garravel.spinthebottle.models.SPKUser;
import com.garravel.spinthebottle.utils.CommonUtils;

import java.util.ArrayList;

/**
 * Round table that lays up to ten player avatars on a circle, highlights the current spinner and
 * animates kiss and gift scenes, reporting clicks and animation ends to a delegate.
 */
public class TableView extends RelativeLayout {
    /**
     * Must be assigned before updateView, prepareKissView or showGiftSendingAnimation, which all
     * read its size; index i pairs with playerViews slot i.
     */
    public ArrayList<SPKUser> currentPlayers;
    ArrayList<PlayerView> playerViews;
    private TableViewDelegate delegate;

    public TableView(Context context) {
        super(context);
        init();
    }

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_table_view, this);

        // Ten slots are built once and only shown or hidden later, so at most ten players can
        // appear.
        playerViews = new ArrayList<>();
        for (int i=0;i<10;i++) {
            final PlayerView playerView = new PlayerView(getContext());
            playerViews.add(playerView);
            addView(playerView);
            playerView.setVisibility(View.INVISIBLE);

            // Clicks go straight to the delegate, so setDelegate must be called before the views
            // can be tapped.
            playerView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.onProfileClicked(playerView.player);
                }
            });
        }
    }

    /**
     * Uses the current width and height, so it gives real positions only after layout has run.
     */
    public void updateView(SPKUser spinner) {
        int angleDiff = 0;
        if (currentPlayers.size()==0) {
            angleDiff = 0;
        }
        else {
            // Integer division: with 7 players the step is 51 degrees, so the last gap back to the
            // first seat is 54 degrees.
            angleDiff = 360/currentPlayers.size();
        }

        // With Android's downward y axis, -90 degrees puts the first player straight above the
        // centre.
        int angle = -90;
        for (int i=0;i<10;i++) {
            PlayerView playerView = playerViews.get(i);
            if (i<currentPlayers.size()) {
                playerView.player = currentPlayers.get(i);
                playerView.updateView();
                playerView.setVisibility(View.VISIBLE);

                int size = 0;
                if (getWidth()>getHeight()) {
                    size = getHeight();
                }
                else {
                    size = getWidth();
                }
                // The smaller side bounds the circle and half the avatar width is subtracted to
                // keep avatars inside it; for a 600x800 view with 100-wide avatars the radius is
                // 250 and the first centre is (300,150).
                int radius = size/2 - playerView.getWidth()/2;
                float x = (float)(getWidth()/2 + radius*Math.cos(angle*Math.PI/180f));
                float y = (float)(getHeight()/2 + radius*Math.sin(angle*Math.PI/180f));
                // setX and setY take the top-left corner, so half the avatar size is subtracted to
                // centre it on the computed point.
                playerView.setX(x - playerView.getWidth()/2);
                playerView.setY(y - playerView.getHeight()/2);

                angle += angleDiff;

                // Only the player whose user_id matches the spinner is highlighted; a null spinner
                // clears every highlight.
                if (spinner!=null) {
                    if (spinner.user_id.intValue()==playerView.player.user_id.intValue()) {
                        playerView.highlightView(true);
                    }
                    else {
                        playerView.highlightView(false);
                    }
                }
                else {
                    playerView.highlightView(false);
                }
            }
            else {
                // Unused slots lose their player so later lookups by player skip them.
                playerView.player = null;
                playerView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setDelegate(TableViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void prepareKissView(SPKUser spinner, SPKUser targetPlayer) {
        PlayerView spinnerView = null;
        PlayerView targetPlayerView = null;
        for (int i=0;i<currentPlayers.size();i++) {
            PlayerView playerView = playerViews.get(i);
            if (playerView.player!=null) {
                // Because of else-if, a spinner who is also the target is found only as spinner,
                // so no animation runs.
                if (playerView.player.user_id.intValue()==spinner.user_id.intValue()) {
                    spinnerView = playerView;
                }
                else if (playerView.player.user_id.intValue()==targetPlayer.user_id.intValue()) {
                    targetPlayerView = playerView;
                }
            }
        }

        if (spinnerView!=null && targetPlayerView!=null) {
            int width = getWidth();
            int height = getHeight();

            int padding = 20;
            // The spinner's left edge lands one avatar width plus 20 px from the left; with
            // 100-wide avatars that is x=120, and the target mirrors this at width-220.
            float spinnerX = padding+spinnerView.getWidth();
            float spinnerY = height/2-spinnerView.getHeight()/2;
            // Both moves share animatorListener, so onPreparedKissView is called once per finished
            // move, two times in all.
            spinnerView.animate().x(spinnerX).y(spinnerY).setListener(animatorListener).start();

            float targetPlayerX = width-targetPlayerView.getWidth()*2-padding;
            float targetPlayerY = height/2-targetPlayerView.getHeight()/2;
            targetPlayerView.animate().x(targetPlayerX).y(targetPlayerY).setListener(animatorListener).start();
        }
    }

    public void showGiftSendingAnimation(SPKGift gift, SPKUser spinner, SPKUser targetPlayer) {
        PlayerView spinnerView = null;
        PlayerView targetPlayerView = null;
        for (int i = 0; i < currentPlayers.size(); i++) {
            PlayerView playerView = playerViews.get(i);
            // Unlike prepareKissView there is no null check, so the first currentPlayers.size()
            // slots must already hold players from updateView.
            if (playerView.player.user_id.intValue() == spinner.user_id.intValue()) {
                spinnerView = playerView;
            } else if (playerView.player.user_id.intValue() == targetPlayer.user_id.intValue()) {
                targetPlayerView = playerView;
            }
        }

        if (spinnerView!=null && targetPlayerView!=null) {
            final ImageView giftView = new ImageView(getContext());
            CommonUtils.getInstance().loadImage(giftView, gift.image, R.drawable.img_blank_cell);
            addView(giftView);

            final PlayerView updateView = targetPlayerView;
            int playerViewWidth = spinnerView.getWidth();
            int playerViewHeight = spinnerView.getHeight();
            // The gift is half an avatar in each dimension, and its top-left starts at the
            // spinner's centre.
            RelativeLayout.LayoutParams layoutParams = new LayoutParams(playerViewWidth/2, playerViewHeight/2);
            giftView.setLayoutParams(layoutParams);
            float startX = spinnerView.getX() + playerViewWidth / 2;
            float startY = spinnerView.getY() + playerViewHeight / 2;
            giftView.setX(startX);
            giftView.setY(startY);
            // The spinner's size is used for the target offset as well, which relies on all
            // avatars sharing one size.
            float endX = targetPlayerView.getX() + playerViewWidth / 2;
            float endY = targetPlayerView.getY() + playerViewHeight / 2;
            giftView.animate().x(endX).y(endY).setDuration(1000).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The temporary image is removed first, then the recipient is redrawn and the
                    // delegate is told which gift arrived.
                    removeView(giftView);
                    updateView.updateView();
                    delegate.onGiftSent(gift);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    /**
     * Shared end listener for both kiss-preparation moves.
     */
    Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            delegate.onPreparedKissView();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };


    /**
     * Callbacks that the host supplies through setDelegate; each one is called on the UI thread
     * from a click or an animation end.
     */
    public interface TableViewDelegate {
        void onPreparedKissView();
        void onProfileClicked(SPKUser spkUser);
        void onGiftSent(SPKGift gift);
    }
}
