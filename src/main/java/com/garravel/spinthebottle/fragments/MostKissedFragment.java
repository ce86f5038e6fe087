/*
 * Shows the most-kissed ranking as a list fetched when the view is created, with a footer holding
 * the saved player's own avatar, rank, name and kiss count. Tapping another player opens a profile
 * dialog. Its delegate callbacks come back here to open the gift-sending or achievements dialog
 * for the same user, each on the child fragment manager. A gift the player cannot afford opens the
 * buy-hearts screen. Two buttons step the list up or down by one row.
 */
package com.garravel.spinthebottle.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.api.APIClient;
import com.garravel.spinthebottle.api.responses.MostKissedResponse;
import com.garravel.spinthebottle.fragments.base.BaseFragment;
import com.garravel.spinthebottle.models.SPKGift;
import com.garravel.spinthebottle.models.SPKUser;

import java.util.ArrayList;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class MostKissedFragment extends BaseFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, UserProfileFragment.UserProfileFragmentDelegate, GiftSendFragment.GiftSendFragmentDelegate {

    ListView listView;
    LayoutInflater inflater;
    /**
     * Users from the most-kissed response, in the order the server sends them; null until a
     * successful load, and both the adapter and item clicks read it directly.
     */
    ArrayList<SPKUser> mUsers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helperUtils.trackScreenName("Most Kissed Screen");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_most_kissed, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        inflater = LayoutInflater.from(baseActivity);
        listView = (ListView)view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

        view.findViewById(R.id.btn_close).setOnClickListener(this);
        view.findViewById(R.id.btn_scroll_up).setOnClickListener(this);
        view.findViewById(R.id.btn_scroll_down).setOnClickListener(this);

        // The footer is filled from the saved profile at once, while the list appears only when
        // the request returns.
        loadMostKissed();
        setupFooterView(view);
    }

    private void loadMostKissed() {
        baseActivity.showProgress();
        Call<MostKissedResponse> call = APIClient.getAPIService().mostKissed(null);
        call.enqueue(new Callback<MostKissedResponse>() {
            @Override
            public void onResponse(Response<MostKissedResponse> response, Retrofit retrofit) {
                baseActivity.hideProgress();
                // With a non-empty error nothing is shown and the list keeps no adapter; only a
                // network failure reports a message.
                if (response.body().error.length() == 0) {
                    mUsers = response.body().result.users;
                    listView.setAdapter(new MostKissedAdapter());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                baseActivity.hideProgress();
                helperUtils.showMessage(t.getLocalizedMessage());
            }
        });
    }

    private void setupFooterView(View view) {
        // The footer uses the locally saved profile, so its rank and kiss count are those last
        // saved, not values from the ranking response.
        SPKUser user = SPKUser.getSavedUser();
        ImageView ivUserImage = (ImageView)view.findViewById(R.id.iv_user_image);
        TextView tvUserRank = (TextView)view.findViewById(R.id.tv_user_rank);
        TextView tvUserName = (TextView)view.findViewById(R.id.tv_user_name);
        TextView tvKissCount = (TextView)view.findViewById(R.id.tv_kiss_count);

        helperUtils.loadImage(ivUserImage, user.userimage, R.drawable.img_blank_avatar);
        tvUserRank.setText(String.valueOf(user.rank));
        tvUserName.setText(user.username);

        int redColor = ContextCompat.getColor(baseActivity, R.color.red);
        int blueColor = ContextCompat.getColor(baseActivity, R.color.blue);
        // Male users are shown in blue and all others in red; the list rows use the same rule.
        tvUserName.setTextColor(user.isMale() ? blueColor : redColor);
        tvKissCount.setText(String.valueOf(user.kiss_count));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_close) {
            baseActivity.onBackPressed();
        } else if (v.getId() == R.id.btn_scroll_up) {
            // Each press moves one row: with rows 3 to 7 visible, up scrolls to row 2 and down to
            // row 8. Up does nothing at row 0, and down does nothing once the last row is visible.
            int pos = listView.getFirstVisiblePosition();
            if (pos > 0) {
                listView.smoothScrollToPosition(pos - 1);
            }
        } else if (v.getId() == R.id.btn_scroll_down) {
            int pos = listView.getLastVisiblePosition();
            if (pos < listView.getCount() - 1) {
                listView.smoothScrollToPosition(pos + 1);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SPKUser user = mUsers.get(position);
        // The ids are compared with intValue because they are objects, and != on them would
        // compare references; tapping one's own row shows a message instead of a profile dialog.
        if (user.user_id.intValue() != SPKUser.getSavedUser().user_id.intValue()) {
            UserProfileFragment fragment = UserProfileFragment.newInstance(mUsers.get(position));
            // The profile dialog reports its choices back to this fragment, which opens the
            // matching dialog for that user.
            fragment.delegate = this;
            fragment.show(getChildFragmentManager(), "");
        } else {
            helperUtils.showMessage(R.string.Its_you_go_to_my_profile);
        }
    }

    @Override
    public void onSelectSendGift(SPKUser user) {
        GiftSendFragment fragment = GiftSendFragment.newInstance(user);
        // With this fragment as delegate, a balance too small for the chosen gift opens the
        // buy-hearts screen from here.
        fragment.delegate = this;
        fragment.show(getChildFragmentManager(), "");
    }

    @Override
    public void onSelectAchievements(SPKUser user) {
        AchievementsFragment fragment = AchievementsFragment.newInstance(user);
        fragment.show(getChildFragmentManager(), "");
    }

    @Override
    public void didSentGiftToUser(SPKGift gift, SPKUser toUser) {

    }

    @Override
    public void showBuyHeartsPage() {
        baseActivity.addFragment(R.id.fragment_container, new BuyHeartsFragment(), true);
    }


    /**
     * Binds each user into a reused row with avatar, rank, name and kiss count, using the same
     * fields and colour rule as the footer.
     */
    private class MostKissedAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mUsers.size();
        }

        @Override
        public SPKUser getItem(int position) {
            return mUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_most_kissed_item, parent, false);
            }

            SPKUser user = getItem(position);

            ImageView ivUserImage = (ImageView)convertView.findViewById(R.id.iv_user_image);
            TextView tvUserRank = (TextView)convertView.findViewById(R.id.tv_user_rank);
            TextView tvUserName = (TextView)convertView.findViewById(R.id.tv_user_name);
            TextView tvKissCount = (TextView)convertView.findViewById(R.id.tv_kiss_count);

            helperUtils.loadImage(ivUserImage, user.userimage, R.drawable.img_blank_avatar);
            tvUserRank.setText(String.valueOf(user.rank));
            tvUserName.setText(user.username);

            int redColor = ContextCompat.getColor(baseActivity, R.color.red);
            int blueColor = ContextCompat.getColor(baseActivity, R.color.blue);
            tvUserName.setTextColor(user.isMale() ? blueColor : redColor);
            tvKissCount.setText(String.valueOf(user.kiss_count));
            return convertView;
        }
    }
}
