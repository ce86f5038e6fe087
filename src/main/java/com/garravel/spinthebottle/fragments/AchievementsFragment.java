/*
 * Shows a frameless, full-screen dialog of achievement cards for one player. onViewCreated
 * compares that player with the saved user and picks one of two server calls. Both callbacks hand
 * the list to showAchievements, which rebuilds the card column and fills each card only after it
 * has been laid out. Server error codes and failed calls, HTTP error statuses included, are shown
 * as toasts.
 */
package com.garravel.spinthebottle.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.api.APIClient;
import com.garravel.spinthebottle.api.responses.AchievementsResponse;
import com.garravel.spinthebottle.api.responses.LoginResponse;
import com.garravel.spinthebottle.models.Achievement;
import com.garravel.spinthebottle.models.SPKUser;
import com.garravel.spinthebottle.utils.CommonUtils;
import com.garravel.spinthebottle.views.AchievementsView;

import java.util.ArrayList;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * One card for each achievement: the saved user's own from getAchievements, another player's
 * from getUserInfo.
 */
public class AchievementsFragment extends DialogFragment {
    /**
     * Set by newInstance and read in onViewCreated, where it must not be null.
     */
    public SPKUser userInfo;
    LinearLayout layoutAchievements;

    public static AchievementsFragment newInstance(SPKUser userInfo) {
        AchievementsFragment fragment = new AchievementsFragment();
        fragment.userInfo = userInfo;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame and the plain full-screen theme, so the cards cover the game beneath.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
        CommonUtils.getInstance().trackScreenName("Achievements Screen");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_achievements, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutAchievements = (LinearLayout) view.findViewById(R.id.layout_achievements);
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Compares unboxed ids, because == on two boxed values would compare references;
        // getSavedUser must return a user here, so the dialog is only usable while logged in.
        if (userInfo.user_id.intValue() == SPKUser.getSavedUser().user_id.intValue()) {
            loadMyAchievements();
        } else {
            loadUserAchievements();
        }
    }

    private void loadMyAchievements() {
        // The null token is filled in from storage by APIClient's interceptor.
        Call<AchievementsResponse> call = APIClient.getAPIService().getAchievements(null);
        call.enqueue(new Callback<AchievementsResponse>() {
            @Override
            public void onResponse(Response<AchievementsResponse> response, Retrofit retrofit) {
                // An empty error string means success; any other value is a code, shown as it
                // stands.
                if (response.body().error.length() == 0) {
                    showAchievements(response.body().result.achievements);
                } else {
                    CommonUtils.getInstance().showMessage(response.body().error);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Also reached for HTTP error statuses, which APIClient turns into failures.
                CommonUtils.getInstance().showMessage(t.getLocalizedMessage());
            }
        });
    }

    private void loadUserAchievements() {
        Call<LoginResponse> call = APIClient.getAPIService().getUserInfo(null, userInfo.user_id);
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Response<LoginResponse> response, Retrofit retrofit) {
                if (response.body().error.length() == 0) {
                    // Another player's achievements come nested in the user of the user-info
                    // answer.
                    showAchievements(response.body().result.user.achievements);
                } else {
                    CommonUtils.getInstance().showMessage(response.body().error);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                CommonUtils.getInstance().showMessage(t.getLocalizedMessage());
            }
        });
    }

    private void showAchievements(ArrayList<Achievement> achievements) {
        // The answer can arrive after the dialog is gone, when getContext returns null; a null
        // list leaves the current cards in place.
        if (getContext() == null || achievements == null) return;
        // Clearing first keeps a second answer from appending a duplicate set of cards.
        layoutAchievements.removeAllViews();
        for (final Achievement achievement : achievements) {
            final AchievementsView view = new AchievementsView(getContext());
            // The type is set before the card is attached, while its data waits for layout.
            view.setType(achievement.getType());
            layoutAchievements.addView(view);
            // the progress bars are sized from the card's laid-out width
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.showAchievement(achievement);
                }
            });
        }
    }
}
