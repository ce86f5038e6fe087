/*
 * Shows a full-screen profile dialog for one user and offers actions on them: private message,
 * friend request, table invite, gift, full-size photo and achievements. The user given to
 * newInstance survives recreation as Gson JSON. onViewCreated binds the views, styles them by
 * gender and decides which buttons are visible from shared CommonUtils state: the current table's
 * players and the cached friend requests. Gift and achievements are handed to the delegate. The
 * other actions queue Retrofit calls whose replies update CommonUtils or show an error through it.
 */
package com.garravel.spinthebottle.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.api.APIClient;
import com.garravel.spinthebottle.api.responses.ListFriendsResponse;
import com.garravel.spinthebottle.api.responses.RequestFriendResponse;
import com.garravel.spinthebottle.api.responses.base.BaseResponse;
import com.garravel.spinthebottle.models.SPKUser;
import com.garravel.spinthebottle.utils.CommonUtils;
import com.google.gson.Gson;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class UserProfileFragment extends DialogFragment implements View.OnClickListener {

    /**
     * The host implements this interface to take over flows the dialog does not run itself. Each
     * method is called right after the dialog is dismissed.
     */
    public interface UserProfileFragmentDelegate {
        void onSelectSendGift(SPKUser user);
        void onSelectAchievements(SPKUser player);
    }
    public SPKUser userInfo;
    /**
     * Not saved in onSaveInstanceState, so after recreation it stays null until the host sets it
     * again.
     */
    public UserProfileFragmentDelegate delegate;

    ImageView ivProfileAvatar;
    ImageView ivProfileImage;
    TextView tvUserName;
    TextView tvUserGender;
    TextView tvUserAge;
    TextView tvUserKisses;

    TextView btnMessage;
    TextView btnRequestFriend;
    TextView btnSendGift;
    TextView btnInvite;

    /**
     * userInfo must not be null, because onViewCreated reads its fields without checks.
     */
    public static UserProfileFragment newInstance(SPKUser userInfo) {
        UserProfileFragment fragment = new UserProfileFragment();
        fragment.userInfo = userInfo;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate also runs when the system recreates the fragment, so the screen name is logged
        // again then.
        CommonUtils.getInstance().trackScreenName("User Profile Screen");
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
        if (savedInstanceState != null) {
            userInfo = new Gson().fromJson(savedInstanceState.getString("userInfo"), SPKUser.class);
        }
    }

    /** The system recreates this dialog with the default constructor: what newInstance set is saved. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("userInfo", new Gson().toJson(userInfo));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_user_profile, container, false);
        return root;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ivProfileAvatar = (ImageView) view.findViewById(R.id.iv_profile_avatar);
        ivProfileImage = (ImageView) view.findViewById(R.id.iv_profile_image);
        tvUserName = (TextView)view.findViewById(R.id.tv_user_name);
        tvUserGender = (TextView)view.findViewById(R.id.tv_user_gender);
        tvUserAge = (TextView)view.findViewById(R.id.tv_user_age);
        tvUserKisses = (TextView)view.findViewById(R.id.tv_user_kisses);
        btnMessage = (TextView) view.findViewById(R.id.btn_message);
        btnRequestFriend = (TextView) view.findViewById(R.id.btn_request_friend);
        btnSendGift = (TextView) view.findViewById(R.id.btn_send_gift);
        btnInvite = (TextView) view.findViewById(R.id.btn_invite_table);

        view.findViewById(R.id.btn_close).setOnClickListener(this);
        btnMessage.setOnClickListener(this);
        btnRequestFriend.setOnClickListener(this);
        btnSendGift.setOnClickListener(this);
        btnInvite.setOnClickListener(this);
        view.findViewById(R.id.btn_magnify).setOnClickListener(this);
        view.findViewById(R.id.btn_achievements).setOnClickListener(this);

        tvUserName.setText(userInfo.username);
        // String.valueOf turns the numbers into text first. A plain number passed to setText would
        // be taken as a string resource id.
        tvUserAge.setText(String.valueOf(userInfo.age));
        tvUserKisses.setText(String.valueOf(userInfo.kiss_count));

        // A single isMale() check decides every gender-dependent item. Male gets the blue color,
        // the male avatar and the "him" wording; any other value gets the red color and the female
        // set.
        if(userInfo.isMale()) {
            ivProfileAvatar.setImageResource(R.drawable.img_profile_avatar_male);
            btnMessage.setText(R.string.Message_him);
            tvUserGender.setText(R.string.Male);
            tvUserName.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
            tvUserGender.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
            tvUserAge.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
            tvUserKisses.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
        } else {
            ivProfileAvatar.setImageResource(R.drawable.img_profile_avatar_female);
            btnMessage.setText(R.string.Message_her);
            tvUserGender.setText(R.string.Female);
            tvUserName.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            tvUserGender.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            tvUserAge.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            tvUserKisses.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
        }

        CommonUtils helperUtils = CommonUtils.getInstance();

        helperUtils.loadImage(ivProfileImage, userInfo.userimage, R.drawable.img_blank_avatar);

        // show/hide `Send Gift' & `Invite' button
        boolean isOnTable = false;
        // Gift is offered only to players at the current table, and invite only to everyone else.
        // Ids are compared with intValue() so two distinct Integer objects holding the same number
        // match. In a process that the system restored, currentPlayers is null until the table
        // loads, and no one counts as at the table.
        if(helperUtils.currentPlayers != null) for(SPKUser player : helperUtils.currentPlayers) {
            if(player.user_id.intValue() == userInfo.user_id.intValue()) {
                isOnTable = true;
                break;
            }
        }
        if(isOnTable) {
            btnSendGift.setVisibility(View.VISIBLE);
            btnInvite.setVisibility(View.INVISIBLE);
        } else {
            btnSendGift.setVisibility(View.INVISIBLE);
            btnInvite.setVisibility(View.VISIBLE);
        }

        // show/hide `Add Friend' button
        btnRequestFriend.setVisibility(View.VISIBLE);
        // When no friend requests are cached, the button stays visible. Requests without a user
        // are skipped.
        if(helperUtils.friendRequests != null) {
            for(ListFriendsResponse.FriendRequest request : helperUtils.friendRequests.result.friends) {
                if(request.user != null) {
                    if(request.user.user_id.intValue() == userInfo.user_id.intValue()) {
                        btnRequestFriend.setVisibility(View.INVISIBLE);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_close) {
            getDialog().dismiss();
        } else if(v.getId() == btnMessage.getId()) {
            promptMessageDialog();
        } else if(v.getId() == btnRequestFriend.getId()) {
            requestFriendAndExit();
        } else if(v.getId() == btnInvite.getId()) {
            inviteToTable();
        } else if(v.getId() == btnSendGift.getId()) {
            // The dialog is dismissed before the delegate is called, so the next flow starts with
            // this dialog already closing.
            getDialog().dismiss();
            delegate.onSelectSendGift(userInfo);
        } else if(v.getId() == R.id.btn_magnify) {
            showFullImage();
        } else if(v.getId() == R.id.btn_achievements) {
            getDialog().dismiss();
            delegate.onSelectAchievements(userInfo);
        }
    }

    /**
     * Show full profile Image
     */
    private void showFullImage() {
        FullImageFragment fragment = FullImageFragment.newInstance(userInfo.userimage);
        // The child fragment manager nests the image dialog under this one.
        fragment.show(getChildFragmentManager(), "");
    }

    /**
     * Call Server
     */

    private void promptMessageDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        // The field is final so that the Send listener can read whatever the user typed.
        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(input);
        alert.setPositiveButton(R.string.Send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String message = input.getText().toString();
                // Empty input sends nothing. Text made only of spaces is still sent, because it is
                // not trimmed.
                if(message.length() > 0) {
                    sendMessage(message);
                }
            }
        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // cancel closes only this input dialog; the profile dialog stays open.
                dialog.cancel();
            }
        }).show();
    }

    private void sendMessage(String message) {
        Call<BaseResponse> call = APIClient.getAPIService().sendPrivateMessage(null, userInfo.user_id, message);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Response<BaseResponse> response, Retrofit retrofit) {
                // An empty error string means success, so only a non-empty error is shown.
                if(response.body().error.length() != 0) {
                    CommonUtils.getInstance().showMessage(response.body().error);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                CommonUtils.getInstance().showMessage(t.getLocalizedMessage());
            }
        });
    }

    private void requestFriendAndExit() {
        Call<RequestFriendResponse> call = APIClient.getAPIService().requestFriend(null, userInfo.user_id);
        call.enqueue(new Callback<RequestFriendResponse>() {
            @Override
            public void onResponse(Response<RequestFriendResponse> response, Retrofit retrofit) {
                // On success, the new friend entry is added to the cached list and saved. When
                // this user's profile opens again, the friend button is hidden. If no list is
                // cached, nothing is recorded.
                if(response.body().error.length() == 0) {
                    CommonUtils helperUtils = CommonUtils.getInstance();
                    if(helperUtils.friendRequests != null) {
                        helperUtils.friendRequests.result.friends.add(response.body().result.friend);
                        helperUtils.friendRequests.saveToStorage();
                    }
                } else {
                    CommonUtils.getInstance().showMessage(response.body().error);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                CommonUtils.getInstance().showMessage(t.getLocalizedMessage());
            }
        });
        // The dialog closes right away. The callbacks only use CommonUtils, so they still run
        // after it is gone.
        getDialog().dismiss();
    }

    private void inviteToTable() {
        // Unlike the friend request, inviting leaves the dialog open.
        Call<BaseResponse> call = APIClient.getAPIService().inviteToTable(null, userInfo.user_id);
        call.enqueue(new Callback<BaseResponse>() {
            // Any server reply is ignored, even one that carries an error. Only transport failures
            // are shown.
            @Override
            public void onResponse(Response<BaseResponse> response, Retrofit retrofit) {
            }

            @Override
            public void onFailure(Throwable t) {
                CommonUtils.getInstance().showMessage(t.getLocalizedMessage());
            }
        });
    }
}
