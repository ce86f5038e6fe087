/*
 * Shows a chat panel in a single ListView whose adapter is swapped for each of four modes: public
 * chat, a list of private conversations, a local activity feed, and the messages of one private
 * conversation. setupViewMode is the hub. It records the mode, clears isEnabled and shows the
 * progress overlay. It then either builds the adapter from local data or asks the API service for
 * data and sets the adapter inside the async callback. Tapping a conversation stores its id in
 * privateChatID and switches to the conversation mode. A successful send, or a matching incoming
 * event, re-runs setupViewMode for the current mode to reload the list. The host assigns delegate
 * and pushes kiss, gift and JSON event data in through the public methods.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.api.APIClient;
import com.garravel.spinthebottle.api.responses.PrivateChatsResponse;
import com.garravel.spinthebottle.api.responses.PublicChatResponse;
import com.garravel.spinthebottle.api.responses.UserMessagesResponse;
import com.garravel.spinthebottle.api.responses.base.BaseResponse;
import com.garravel.spinthebottle.fragments.base.BaseFragment;
import com.garravel.spinthebottle.models.SPKActivity;
import com.garravel.spinthebottle.models.SPKGift;
import com.garravel.spinthebottle.models.SPKUser;

import java.util.ArrayList;

import org.json.JSONObject;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class ChatFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The UserMessages mode has no radio button; it is reached only by tapping a row in Private
     * mode, and later reloads of it reuse currentViewMode.
     */
    private enum ViewMode {
        Public,
        Private,
        Activity,
        UserMessages
    }

    /**
     * Host callbacks for the show-more button and for taps on the profile area of
     * private-conversation, public-message and conversation-message rows.
     */
    public interface ChatFragmentDelegate {
        void didTapShowMore();

        void didTapProfile(SPKUser user);
    }

    /**
     * Used without a null check by the show-more button and by every profile-area tap, so the host
     * must assign it before the view can be tapped.
     */
    public ChatFragmentDelegate delegate;

    /**
     * Made visible before each load or send and hidden again in every response and failure
     * callback.
     */
    LinearLayout progressView;

    /**
     * Visible in Public and UserMessages modes, the only modes where sendMessage sends anything,
     * and hidden in Private and Activity modes.
     */
    RelativeLayout layoutChatSection;
    ListView listView;
    EditText etMessage;
    /**
     * New-message indicator: handlePrivateMessageEvent shows it, and picking the Private tab hides
     * it.
     */
    LinearLayout layoutNewMessage;

    /**
     * Last mode passed to setupViewMode; it decides which list onItemClick reads, which send path
     * sendMessage takes, and which events trigger a reload.
     */
    ViewMode currentViewMode;
    /**
     * False from the start of every setupViewMode until that mode's data has arrived; onItemClick
     * and private sending return early while it is false, and it is never set to true in Activity
     * mode.
     */
    boolean isEnabled;
    /**
     * Local feed, newest first because both add methods insert at index 0; it is never fetched,
     * and it is created here so ActivityAdapter can read it before anything is added.
     */
    ArrayList<SPKActivity> activities = new ArrayList<>();
    /**
     * Replaced on every Public load and never left null after a response, so PublicAdapter's
     * getCount can call size directly.
     */
    ArrayList<PublicChatResponse.Message> publicMessages;
    /**
     * Replaced on every Private load and never left null after a response; onItemClick indexes it
     * by the tapped row position.
     */
    ArrayList<PrivateChatsResponse.Chats> privateChats;
    /**
     * Conversation loaded for privateChatID; sendMessage reads its two participants to pick the
     * recipient.
     */
    UserMessagesResponse.PrivateChat userMessages;
    /**
     * Taken from the fragment context in onViewCreated and shared by all four adapters to inflate
     * their rows.
     */
    LayoutInflater inflater;
    /**
     * Set by onItemClick before switching to UserMessages; it is sent with that request and
     * compared with the ids of incoming private-message events.
     */
    Integer privateChatID;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; the views are found and wired in onViewCreated.
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressView = (LinearLayout) view.findViewById(R.id.layout_progress_view);

        layoutChatSection = (RelativeLayout) view.findViewById(R.id.layout_chat_section);
        listView = (ListView) view.findViewById(R.id.listView);
        etMessage = (EditText) view.findViewById(R.id.et_message);
        layoutNewMessage = (LinearLayout) view.findViewById(R.id.layout_new_message);
        // Adapters inflate rows with this field, not with the inflater passed to onCreateView.
        inflater = LayoutInflater.from(getContext());

        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(this);

        view.findViewById(R.id.btn_show_more).setOnClickListener(this);
        view.findViewById(R.id.btn_send).setOnClickListener(this);

        listView.setOnItemClickListener(this);

        // Public is the starting mode and triggers the first fetch; it has to run after the
        // lookups above because setupViewMode touches progressView and layoutChatSection.
        setupViewMode(ViewMode.Public);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.btn_public:
                setupViewMode(ViewMode.Public);

                break;
            case R.id.btn_private:
                // Opening the conversation list hides the new-message indicator that
                // handlePrivateMessageEvent may have shown.
                showNewMessageIcon(false);
                setupViewMode(ViewMode.Private);

                break;
            case R.id.btn_activity:
                setupViewMode(ViewMode.Activity);

                break;
            default:

                break;
        }
    }

    /**
     * Every mode switch and every reload goes through here; callbacks may arrive after the user
     * has switched modes again, and each one sets its own adapter when it completes.
     */
    private void setupViewMode(ViewMode viewMode) {
        // Cleared before the load so that taps and private sends cannot act on the previous mode's
        // list while the new data is pending.
        isEnabled = false;
        currentViewMode = viewMode;

        showProgress();

        switch (viewMode) {
            case Public:
                layoutChatSection.setVisibility(View.VISIBLE);

                Call<PublicChatResponse> call = APIClient.getAPIService().getAllPublicMessages(null);
                call.enqueue(new Callback<PublicChatResponse>() {
                    @Override
                    public void onResponse(Response<PublicChatResponse> response, Retrofit retrofit) {
                        dismissProgress();

                        // An empty error string means success. A missing chat list becomes an
                        // empty one so that getCount works; on an error the text is shown and the
                        // list is emptied, which clears the old messages from view.
                        if (response.body().error.length() == 0) {
                            isEnabled = true;
                            publicMessages = response.body().result.chat;

                            if (publicMessages == null) {
                                publicMessages = new ArrayList<>();
                            }
                        } else {
                            helperUtils.showMessage(response.body().error);

                            publicMessages = new ArrayList<>();
                        }

                        // Set in both branches above; after a transport failure (onFailure) no
                        // adapter is set, so the list keeps whatever adapter it had.
                        listView.setAdapter(new PublicAdapter());
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        dismissProgress();

                        helperUtils.showMessage(t.getLocalizedMessage());
                    }
                });

                break;
            case Private:
                // Conversations are only listed here, not written to, so the chat section is
                // hidden.
                layoutChatSection.setVisibility(View.GONE);

                Call<PrivateChatsResponse> call2 = APIClient.getAPIService().getAllPrivateChats(null);
                call2.enqueue(new Callback<PrivateChatsResponse>() {
                    @Override
                    public void onResponse(Response<PrivateChatsResponse> response, Retrofit retrofit) {
                        dismissProgress();

                        // Same success test as the public case; on an error the list is emptied
                        // before the message is shown, so tapping a row cannot index stale data.
                        if (response.body().error.length() == 0) {
                            isEnabled = true;
                            privateChats = response.body().result.private_chats;

                            if (privateChats == null) {
                                privateChats = new ArrayList<>();
                            }
                        } else {
                            privateChats = new ArrayList<>();

                            helperUtils.showMessage(response.body().error);
                        }

                        // Every row's position matches an index in privateChats, which onItemClick
                        // relies on.
                        listView.setAdapter(new PrivateChatAdapter());
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        dismissProgress();

                        helperUtils.showMessage(t.getLocalizedMessage());
                    }
                });

                break;
            case Activity:
                // No request is needed: the overlay is hidden at once and the adapter reads the
                // local activities list, while isEnabled stays false so item taps here return
                // early.
                layoutChatSection.setVisibility(View.GONE);
                dismissProgress();

                listView.setAdapter(new ActivityAdapter());

                break;
            case UserMessages:
                layoutChatSection.setVisibility(View.VISIBLE);

                // Relies on privateChatID having been set by onItemClick before this mode was
                // chosen.
                Call<UserMessagesResponse> call3 = APIClient.getAPIService().getUserMessages(null, privateChatID);
                call3.enqueue(new Callback<UserMessagesResponse>() {
                    @Override
                    public void onResponse(Response<UserMessagesResponse> response, Retrofit retrofit) {
                        dismissProgress();

                        // An error answer has no result: its error is shown instead.
                        if (response.body().result == null) {
                            helperUtils.showMessage(response.body().error);
                            return;
                        }
                        userMessages = response.body().result.private_chat;

                        // When private_chat is absent, the previous adapter stays in place and
                        // isEnabled stays false, which also blocks private sends.
                        if (userMessages != null) {
                            isEnabled = true;
                            listView.setAdapter(new UserMessagesAdapter());
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        dismissProgress();

                        helperUtils.showMessage(t.getLocalizedMessage());
                    }
                });

                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The buttons are matched by view id because this fragment is the single click listener
        // for both of them.
        if (v.getId() == R.id.btn_show_more) {
            delegate.didTapShowMore();
        } else if (v.getId() == R.id.btn_send) {
            sendMessage();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores taps while a load is pending, so a position cannot index a list that is about to
        // be replaced.
        if (!isEnabled) {
            return;
        }

        // Only conversation rows react to taps; rows in the other modes use their profile-area
        // listeners instead.
        if (currentViewMode == ViewMode.Private) {
            // The position indexes privateChats directly, the same list the adapter draws from.
            // For example, tapping the third row reads index 2, stores that chat's id and loads
            // its messages.
            PrivateChatsResponse.Chats chats = privateChats.get(position);

            privateChatID = chats.id;

            setupViewMode(ViewMode.UserMessages);
        }
    }

    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    private void dismissProgress() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * Empty input does nothing, and in Private and Activity modes the text is not sent at all.
     */
    private void sendMessage() {
        String message = etMessage.getText().toString();

        if (message.length() > 0) {
            if (currentViewMode == ViewMode.Public) {
                sendPublicMessage(message);
            } else if (currentViewMode == ViewMode.UserMessages) {
                // Blocks sending until userMessages has loaded for the current conversation,
                // because the recipient is read from it below.
                if (!isEnabled) {
                    return;
                }

                SPKUser toUser;

                // The recipient is the other participant. For example, in a conversation from user
                // 7 to user 12 with saved user 12, from_user's id 7 differs from 12, so the
                // message goes to from_user, user 7.
                if (userMessages.from_user.user_id.intValue() == SPKUser.getSavedUser().user_id.intValue()) {
                    toUser = userMessages.to_user;
                } else {
                    toUser = userMessages.from_user;
                }

                sendPrivateMessage(message, toUser.user_id);
            }
        }
    }

    /**
     * On success the input is cleared and the current mode reloads so the new message appears; a
     * non-empty error string leaves the typed text in place.
     */
    private void sendPublicMessage(String message) {
        showProgress();

        Call<BaseResponse> call = APIClient.getAPIService().sendPublicMessage(null, message);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Response<BaseResponse> response, Retrofit retrofit) {
                dismissProgress();

                if (response.body().error.length() == 0) {
                    etMessage.setText("");

                    // Reloads by running setupViewMode again, which fetches the whole public list
                    // again rather than appending the sent message.
                    setupViewMode(currentViewMode);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                dismissProgress();

                helperUtils.showMessage(t.getLocalizedMessage());
            }
        });
    }

    private void sendPrivateMessage(String message, Integer toUserID) {
        showProgress();

        // The recipient id comes from sendMessage, and the text stays in etMessage until the
        // server answers without an error.
        Call<BaseResponse> call = APIClient.getAPIService().sendPrivateMessage(null, toUserID, message);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Response<BaseResponse> response, Retrofit retrofit) {
                dismissProgress();

                if (response.body().error.length() == 0) {
                    etMessage.setText("");

                    // Reloads the open conversation so the sent message is drawn by
                    // UserMessagesAdapter.
                    setupViewMode(currentViewMode);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                dismissProgress();

                helperUtils.showMessage(t.getLocalizedMessage());
            }
        });
    }

    /**
     * Adds a kiss entry to the top of the local feed. The list is redrawn only while Activity mode
     * is showing; otherwise the entry appears the next time that tab is picked.
     */
    public void addKissActivity(SPKUser fromUser, SPKUser toUser) {
        SPKActivity activity = new SPKActivity();

        activity.fromUser = fromUser;
        activity.toUser = toUser;
        // The row shows this text between the sender's and receiver's usernames.
        activity.activity = getResources().getString(R.string.Sends_a_Kiss_to);

        activities.add(0, activity);

        if (currentViewMode == ViewMode.Activity) {
            setupViewMode(currentViewMode);
        }
    }

    public void addGiftActivity(SPKGift gift, SPKUser fromUser, SPKUser toUser) {
        SPKActivity activity = new SPKActivity();

        activity.fromUser = fromUser;
        activity.toUser = toUser;
        // Built as the Sends string, a space, the gift title, a space and the to string, so a gift
        // titled Rose yields Sends, Rose, to joined by single spaces.
        String activityText = getResources().getString(R.string.Sends) + " ";
        activityText += gift.title + " " + getResources().getString(R.string.to);
        activity.activity = activityText;

        activities.add(0, activity);

        if (currentViewMode == ViewMode.Activity) {
            setupViewMode(currentViewMode);
        }
    }

    /**
     * The event data is not read; the public list is refetched only when Public mode is on screen.
     */
    public void handleTableChatEvent(JSONObject eventData) {
        if (currentViewMode == ViewMode.Public) {
            setupViewMode(currentViewMode);
        }
    }

    public void handlePrivateMessageEvent(JSONObject eventData) {
        // Events without a private_chat object are ignored.
        JSONObject privateChat = eventData.optJSONObject("private_chat");

        if (privateChat != null) {
            // optInt yields 0 when the id key is missing or not a number.
            Integer chatID = privateChat.optInt("id");

            // There are three cases. If the open conversation is the event's chat, it reloads. If
            // the conversation list is open, the list reloads and the indicator shows. Otherwise
            // only the indicator shows. For example, with privateChatID 5 in UserMessages mode, an
            // event with id 5 reloads the conversation, while id 9 falls through to the last
            // branch.
            if (currentViewMode == ViewMode.UserMessages && privateChatID.intValue() == chatID.intValue()) {
                setupViewMode(currentViewMode);
            } else if (currentViewMode == ViewMode.Private) {
                setupViewMode(currentViewMode);

                showNewMessageIcon(true);
            } else {
                showNewMessageIcon(true);
            }
        }
    }

    private void showNewMessageIcon(boolean show) {
        // GONE rather than INVISIBLE, so a hidden indicator takes up no space.
        int visibility = show ? View.VISIBLE : View.GONE;

        layoutNewMessage.setVisibility(visibility);
    }

    /**
     * Draws feed rows as sender, action text and receiver, coloured by each user's gender flag.
     */
    private class ActivityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return activities.size();
        }

        @Override
        public SPKActivity getItem(int position) {
            return activities.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the entries carry no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every text, colour and background below is set on every bind;
            // skipping one would let a reused row keep the previous item's look.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_activity_cell, parent, false);
            }

            SPKActivity activity = getItem(position);

            TextView tvFromUser = (TextView) convertView.findViewById(R.id.tv_from_user);
            TextView tvActivity = (TextView) convertView.findViewById(R.id.tv_activity);
            TextView tvToUser = (TextView) convertView.findViewById(R.id.tv_to_user);

            tvFromUser.setText(activity.fromUser.username);
            tvActivity.setText(activity.activity);
            tvToUser.setText(activity.toUser.username);

            // Male users' names are blue and all others red; the receiver's name uses the same
            // rule below.
            if (activity.fromUser.isMale()) {
                tvFromUser.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
            } else {
                tvFromUser.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            }

            if (activity.toUser.isMale()) {
                tvToUser.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
            } else {
                tvToUser.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            }

            // Rows alternate backgrounds: even positions such as 0 and 2 are white, and odd
            // positions such as 1 are light gray.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
            } else {
                convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_gray));
            }

            return convertView;
        }
    }

    /**
     * Draws one row per conversation, showing the other participant's name, avatar and the last
     * message's text.
     */
    private class PrivateChatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return privateChats.size();
        }

        @Override
        public PrivateChatsResponse.Chats getItem(int position) {
            return privateChats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_private_chats_cell, parent, false);
            }

            final PrivateChatsResponse.Chats chats = getItem(position);

            final SPKUser user;

            // Shows the participant who is not the saved user, using the same comparison
            // sendMessage uses to choose a recipient.
            if (chats.from_user.user_id.intValue() == SPKUser.getSavedUser().user_id.intValue()) {
                user = chats.to_user;
            } else {
                user = chats.from_user;
            }

            TextView tvUserName = (TextView) convertView.findViewById(R.id.tv_user_name);
            ImageView ivUserImage = (ImageView) convertView.findViewById(R.id.iv_user_image);
            TextView tvUserNameBig = (TextView) convertView.findViewById(R.id.tv_user_name_big);
            TextView tvMessage = (TextView) convertView.findViewById(R.id.tv_message);
            TextView tvUnreadCount = (TextView) convertView.findViewById(R.id.tv_unread_count);

            tvUserName.setText(user.username);
            // Falls back to the blank avatar drawable while loading or when no image is available,
            // as the third argument supplies.
            helperUtils.loadImage(ivUserImage, user.userimage, R.drawable.img_blank_avatar);
            tvUserNameBig.setText(user.username);
            tvMessage.setText(chats.last_message.message);
            tvUnreadCount.setText("0");

            if (user.isMale()) {
                tvUserName.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
                tvUserNameBig.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
            } else {
                tvUserName.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                tvUserNameBig.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            }

            if (position % 2 == 0) {
                convertView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
            } else {
                convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_gray));
            }

            // The listener is attached on every bind, so a recycled row opens the profile of the
            // user it now shows, not the one it was first built for.
            convertView.findViewById(R.id.layout_profile_area).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.didTapProfile(user);
                }
            });

            return convertView;
        }
    }

    /**
     * Draws public messages as chat bubbles, placing the saved user's own messages on the right
     * and everyone else's on the left.
     */
    private class PublicAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return publicMessages.size();
        }

        @Override
        public PublicChatResponse.Message getItem(int position) {
            return publicMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_message_cell, parent, false);
            }

            final PublicChatResponse.Message message = getItem(position);

            RelativeLayout profileArea = (RelativeLayout) convertView.findViewById(R.id.layout_profile_area);
            ImageView ivUserImage = (ImageView) convertView.findViewById(R.id.iv_user_image);
            TextView tvUserName = (TextView) convertView.findViewById(R.id.tv_user_name);
            TextView tvMessage = (TextView) convertView.findViewById(R.id.tv_message);

            helperUtils.loadImage(ivUserImage, message.user.userimage, R.drawable.img_blank_avatar);
            tvUserName.setText(message.user.username);
            tvMessage.setText(message.message);

            if (message.user.isMale()) {
                tvUserName.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
            } else {
                tvUserName.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            }

            // For other users, the profile area is aligned to the parent's left edge and the
            // message sits to its right. For own messages, both sides are mirrored. Passing 0
            // removes the opposite rule, which is required because a recycled row keeps the rules
            // from its previous bind.
            if (message.user.user_id.intValue() != SPKUser.getSavedUser().user_id.intValue()) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) profileArea.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                profileArea.setLayoutParams(params);

                RelativeLayout.LayoutParams messageParams = (RelativeLayout.LayoutParams) tvMessage.getLayoutParams();
                messageParams.addRule(RelativeLayout.LEFT_OF, 0);
                messageParams.addRule(RelativeLayout.RIGHT_OF, profileArea.getId());
                tvMessage.setLayoutParams(messageParams);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) profileArea.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                profileArea.setLayoutParams(params);

                RelativeLayout.LayoutParams messageParams = (RelativeLayout.LayoutParams) tvMessage.getLayoutParams();
                messageParams.addRule(RelativeLayout.LEFT_OF, profileArea.getId());
                messageParams.addRule(RelativeLayout.RIGHT_OF, 0);
                tvMessage.setLayoutParams(messageParams);
            }

            // Reattached on every bind so the tap reports the author of the message this row now
            // shows.
            profileArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.didTapProfile(message.user);
                }
            });

            return convertView;
        }
    }

    /**
     * Draws one conversation's messages using the two participants stored in userMessages, not
     * user data carried on each message.
     */
    private class UserMessagesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return userMessages.messages.size();
        }

        @Override
        public UserMessagesResponse.UserMessage getItem(int position) {
            return userMessages.messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_message_cell, parent, false);
            }

            final UserMessagesResponse.UserMessage message = getItem(position);

            final SPKUser messageUser;

            // The author is matched by id against from_user; any other author is treated as
            // to_user. For example, with from_user 7, to_user 12 and author_id 12, the row shows
            // user 12.
            if (userMessages.from_user.user_id.intValue() == message.author_id.intValue()) {
                messageUser = userMessages.from_user;
            } else {
                messageUser = userMessages.to_user;
            }

            RelativeLayout profileArea = (RelativeLayout) convertView.findViewById(R.id.layout_profile_area);
            ImageView ivUserImage = (ImageView) convertView.findViewById(R.id.iv_user_image);
            TextView tvUserName = (TextView) convertView.findViewById(R.id.tv_user_name);
            TextView tvMessage = (TextView) convertView.findViewById(R.id.tv_message);

            helperUtils.loadImage(ivUserImage, messageUser.userimage, R.drawable.img_blank_avatar);
            tvUserName.setText(messageUser.username);
            tvMessage.setText(message.message);

            if (messageUser.isMale()) {
                tvUserName.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
            } else {
                tvUserName.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            }

            // Uses the same left-and-right bubble placement as PublicAdapter, including clearing
            // the opposite rule with 0 for recycled rows.
            if (messageUser.user_id.intValue() != SPKUser.getSavedUser().user_id.intValue()) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) profileArea.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                profileArea.setLayoutParams(params);

                RelativeLayout.LayoutParams messageParams = (RelativeLayout.LayoutParams) tvMessage.getLayoutParams();
                messageParams.addRule(RelativeLayout.LEFT_OF, 0);
                messageParams.addRule(RelativeLayout.RIGHT_OF, profileArea.getId());
                tvMessage.setLayoutParams(messageParams);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) profileArea.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                profileArea.setLayoutParams(params);

                RelativeLayout.LayoutParams messageParams = (RelativeLayout.LayoutParams) tvMessage.getLayoutParams();
                messageParams.addRule(RelativeLayout.LEFT_OF, profileArea.getId());
                messageParams.addRule(RelativeLayout.RIGHT_OF, 0);
                tvMessage.setLayoutParams(messageParams);
            }

            // Reports the resolved participant, so the profile opened is the message author's.
            profileArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.didTapProfile(messageUser);
                }
            });

            return convertView;
        }
    }
}
