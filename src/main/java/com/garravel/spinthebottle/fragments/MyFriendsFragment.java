/*
 * Shows the signed-in user's friends and incoming friend requests in one list and lets the user
 * accept, refuse or remove them. After the view is created, loadFriends fetches the friend list,
 * keeps the whole response on helperUtils and in storage, and rebuilds items: accepted friends
 * first, then a section header and the incoming requests if there are any. FriendsAdapter draws
 * items. Its accept and refuse buttons call respondToFriendRequest or removeFriend, and each of
 * these reloads the whole list when the reply's error string is empty. Tapping a row opens a
 * profile dialog, and its delegate callbacks open the gift, achievements or buy-hearts screens.
 */
package com.garravel.spinthebottle.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.api.APIClient;
import com.garravel.spinthebottle.api.responses.ListFriendsResponse;
import com.garravel.spinthebottle.api.responses.RequestFriendResponse;
import com.garravel.spinthebottle.api.responses.base.BaseResponse;
import com.garravel.spinthebottle.fragments.base.BaseFragment;
import com.garravel.spinthebottle.models.SPKGift;
import com.garravel.spinthebottle.models.SPKUser;

import java.util.ArrayList;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class MyFriendsFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, UserProfileFragment.UserProfileFragmentDelegate,
        GiftSendFragment.GiftSendFragmentDelegate {

    ListView listView;
    /**
     * Rows shown by the list, rebuilt by loadFriends and read by both FriendsAdapter and
     * onItemClick, so an adapter position and an item-click position index the same entry; it
     * stays null until the first successful load.
     */
    ArrayList<FriendItem> items;
    /**
     * Taken from the fragment's context in onViewCreated and used by FriendsAdapter to inflate
     * cells; the onCreateView parameter of the same name is a separate local.
     */
    LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helperUtils.trackScreenName("My Friends Screen");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_friends, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        inflater = LayoutInflater.from(getContext());
        listView = (ListView)view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        view.findViewById(R.id.btn_close).setOnClickListener(this);
        view.findViewById(R.id.btn_scroll_up).setOnClickListener(this);
        view.findViewById(R.id.btn_scroll_down).setOnClickListener(this);

        // The list is fetched from the server each time the view is created; the stored copy is
        // not read here.
        loadFriends();
    }

    private void loadFriends() {
        baseActivity.showProgress();
        Call<ListFriendsResponse> call = APIClient.getAPIService().listFriends(null);
        call.enqueue(new Callback<ListFriendsResponse>() {
            @Override
            public void onResponse(Response<ListFriendsResponse> response, Retrofit retrofit) {
                baseActivity.hideProgress();
                // A response whose result is null leaves the old rows and adapter in place and
                // shows no message.
                if (response.body().result != null) {
                    // The whole response, not only the filtered rows, is kept on helperUtils and
                    // saved to storage before the rows are built.
                    helperUtils.friendRequests = response.body();
                    helperUtils.friendRequests.saveToStorage();

                    ArrayList<ListFriendsResponse.FriendRequest> friends = helperUtils.friendRequests.result.friends;
                    ArrayList<ListFriendsResponse.FriendRequest> acceptedFriends = new ArrayList<ListFriendsResponse.FriendRequest>();
                    ArrayList<ListFriendsResponse.FriendRequest> requests = new ArrayList<ListFriendsResponse.FriendRequest>();
                    // Entries are sorted by status, matched without regard to case: a "request"
                    // counts only when its direction is "from", an "accept" counts whatever its
                    // direction, and anything else is dropped. For example request/from,
                    // request/to and accept give one request and one friend.
                    for (ListFriendsResponse.FriendRequest friend : friends) {
                        if (friend.status.equalsIgnoreCase("request") && friend.direction.equalsIgnoreCase("from")) {
                            requests.add(friend);
                        } else if (friend.status.equalsIgnoreCase("accept")) {
                            acceptedFriends.add(friend);
                        }
                    }

                    // A new list replaces the old one, and a new adapter is set below instead of
                    // notifying the old one.
                    items = new ArrayList<>();
                    for (ListFriendsResponse.FriendRequest friend : acceptedFriends) {
                        // Entries without a user object are skipped, so getView and onItemClick
                        // can read item.user on every row that is not a section.
                        if (friend.user != null)
                            items.add(new FriendItem(friend.user, false));
                    }
                    // The header is added whenever there is at least one request entry, even when
                    // none of them has a user, in which case the header is the last row.
                    if (requests.size() > 0) {
                        items.add(new FriendItem());
                        for (ListFriendsResponse.FriendRequest friend : requests) {
                            if (friend.user != null)
                                items.add(new FriendItem(friend.user, true));
                        }
                    }

                    listView.setAdapter(new FriendsAdapter());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                baseActivity.hideProgress();
                helperUtils.showMessage(t.getLocalizedMessage());
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_close) {
            baseActivity.onBackPressed();
        } else if (v.getId() == R.id.btn_scroll_up) {
            // Scrolls by a single row. With rows 3 to 7 visible, up targets row 2 and down targets
            // row 8; nothing happens at the first or the last row.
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

    /**
     * Sends "accept" or "refuse" for the request from fromUserID, then reloads the whole list if
     * the reply's error string is empty; a non-empty error leaves the list as it is and shows no
     * message.
     */
    private void respondToFriendRequest(Integer fromUserID, String status) {
        baseActivity.showProgress();
        Call<RequestFriendResponse> call = APIClient.getAPIService().responseFriend(null, fromUserID, status);
        call.enqueue(new Callback<RequestFriendResponse>() {
            @Override
            public void onResponse(Response<RequestFriendResponse> response, Retrofit retrofit) {
                baseActivity.hideProgress();
                if (response.body().error.length() == 0) {
                    loadFriends();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                baseActivity.hideProgress();
                helperUtils.showMessage(t.getLocalizedMessage());
            }
        });
    }

    /**
     * Removes an accepted friend on the server and, as with requests, reloads the list only when
     * the reply's error is empty.
     */
    private void removeFriend(Integer userID) {
        baseActivity.showProgress();
        Call<BaseResponse> call = APIClient.getAPIService().removeFriend(null, userID);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Response<BaseResponse> response, Retrofit retrofit) {
                baseActivity.hideProgress();
                if (response.body().error.length() == 0) {
                    loadFriends();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                baseActivity.hideProgress();
                helperUtils.showMessage(t.getLocalizedMessage());
            }
        });
    }

    /**
     * Reads the fragment's items field on every call rather than holding a copy of its own.
     */
    private class FriendsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public FriendItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row positions double as ids, because rows carry no stable id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row uses one cell layout that holds both the friend cell and the section
            // header. Each branch below sets the visibility of both, so a recycled header view can
            // become a friend row and back.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_friend_cell, parent, false);
            }

            final FriendItem item = getItem(position);
            RelativeLayout layoutFriendCell = (RelativeLayout)convertView.findViewById(R.id.layout_friend_cell);
            RelativeLayout layoutSectionHeader = (RelativeLayout)convertView.findViewById(R.id.layout_section_header);
            if (item.isSection) {
                layoutFriendCell.setVisibility(View.GONE);
                layoutSectionHeader.setVisibility(View.VISIBLE);
            } else {
                layoutFriendCell.setVisibility(View.VISIBLE);
                layoutSectionHeader.setVisibility(View.GONE);

                ImageView ivUserImage = (ImageView) convertView.findViewById(R.id.iv_user_image);
                TextView tvUserName = (TextView) convertView.findViewById(R.id.tv_user_name);
                ImageView btnAccept = (ImageView) convertView.findViewById(R.id.btn_accept);
                ImageView btnRefuse = (ImageView) convertView.findViewById(R.id.btn_refuse);

                helperUtils.loadImage(ivUserImage, item.user.userimage, R.drawable.img_blank_avatar);
                tvUserName.setText(item.user.username);
                // Requests show accept and refuse; friends show only refuse, which then removes
                // them.
                if (item.isRequest) {
                    btnAccept.setVisibility(View.VISIBLE);
                    btnRefuse.setVisibility(View.VISIBLE);
                } else {
                    btnAccept.setVisibility(View.GONE);
                    btnRefuse.setVisibility(View.VISIBLE);
                }
                // Listeners are set again on each bind and capture this row's item, so a recycled
                // view never acts on the row it showed before.
                btnAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.isRequest) {
                            respondToFriendRequest(item.user.user_id, "accept");
                        }
                    }
                });
                btnRefuse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.isRequest) {
                            respondToFriendRequest(item.user.user_id, "refuse");
                        } else {
                            removeFriend(item.user.user_id);
                        }
                    }
                });
            }

            return convertView;
        }
    }

    /**
     * One list row: either a section header (no-argument constructor, user null) or a user who is
     * an accepted friend (isRequest false) or the sender of a pending request (isRequest true).
     */
    private class FriendItem {
        boolean isSection;
        SPKUser user;
        boolean isRequest;

        public FriendItem() {
            isSection = true;
        }

        public FriendItem(SPKUser user, boolean isRequest) {
            isSection = false;
            this.user = user;
            this.isRequest = isRequest;
        }
    }

    //---------------------- Friend Detail Logic ---------------------------

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FriendItem item = items.get(position);
        // Section headers carry no user
        if (item.isSection) {
            return;
        }
        // Tapping your own entry does nothing. Any other user opens a profile dialog as a child
        // fragment, with this fragment as its delegate, so its gift and achievements choices come
        // back to the methods below.
        if (item.user.user_id.intValue() != SPKUser.getSavedUser().user_id.intValue()) {
            UserProfileFragment fragment = UserProfileFragment.newInstance(item.user);
            fragment.delegate = this;
            fragment.show(getChildFragmentManager(), "");
        }
    }

    @Override
    public void onSelectSendGift(SPKUser user) {
        // Called from the profile dialog; opens the gift dialog for the same user, again with this
        // fragment as its delegate.
        GiftSendFragment fragment = GiftSendFragment.newInstance(user);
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
        // Opens the buy-hearts screen in fragment_container through the hosting activity.
        baseActivity.addFragment(R.id.fragment_container, new BuyHeartsFragment(), true);
    }
}
