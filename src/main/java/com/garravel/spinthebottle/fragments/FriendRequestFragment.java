/*
 * Shows one user's pending friend request as a full-screen, frameless dialog with accept and
 * refuse buttons. The user is handed in through newInstance, kept in a field, and carried across
 * recreation as Gson JSON in the saved-state bundle. Each button enqueues a responseFriend call
 * with the matching action string and dismisses the dialog at once, without waiting for the reply.
 * On a reply with an empty error, the callback updates the shared friendRequests cache held by
 * CommonUtils and saves it to storage. On failure it shows the throwable's message.
 */
package com.garravel.spinthebottle.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.api.APIClient;
import com.garravel.spinthebottle.api.responses.ListFriendsResponse;
import com.garravel.spinthebottle.api.responses.RequestFriendResponse;
import com.garravel.spinthebottle.models.SPKUser;
import com.garravel.spinthebottle.utils.CommonUtils;
import com.google.gson.Gson;

import java.util.Iterator;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class FriendRequestFragment extends DialogFragment implements View.OnClickListener {

    /**
     * The requesting user. It is set by newInstance or restored in onCreate, and onViewCreated and
     * both network calls read it, so it must be non-null by then.
     */
    SPKUser userInfo;

    public FriendRequestFragment() {
    }

    public static FriendRequestFragment newInstance(SPKUser userInfo) {
        FriendRequestFragment fragment = new FriendRequestFragment();
        fragment.userInfo = userInfo;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is read when the dialog is built, so it is set before onCreateDialog.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme);
        // A null bundle means first creation, so the value set by newInstance stays. Otherwise the
        // JSON written under the same "userInfo" key is parsed back.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment puts the returned view into the dialog
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_friend_request, container, false);
        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before the dialog gets its content view. The
        // transparent background replaces the window's default background, so the layout's own
        // drawing shows through.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.btn_accept).setOnClickListener(this);
        view.findViewById(R.id.btn_refuse).setOnClickListener(this);

        TextView tvUserName = (TextView) view.findViewById(R.id.tv_user_name);
        tvUserName.setText(userInfo.username);
        // The name is tinted blue when isMale returns true and red in every other case.
        if (userInfo.isMale()) {
            tvUserName.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
        } else {
            tvUserName.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not shown as a dialog. When it is shown, the
        // window is stretched to MATCH_PARENT in both directions so the dialog fills the screen.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from views other than the two buttons fall through and do nothing.
        if (v.getId() == R.id.btn_accept) {
            acceptAndExit();
        } else if (v.getId() == R.id.btn_refuse) {
            refuseAndExit();
        }
    }

    private void acceptAndExit() {
        // The request is enqueued asynchronously, so the callback may run after the dialog has
        // been dismissed. It touches only the shared cache and the message helper, not this
        // fragment's views.
        Call<RequestFriendResponse> call = APIClient.getAPIService().responseFriend(null, userInfo.user_id, "accept");
        call.enqueue(new Callback<RequestFriendResponse>() {
            @Override
            public void onResponse(Response<RequestFriendResponse> response, Retrofit retrofitInstance) {
                // Only an empty error string counts as success. The cache is updated only if it
                // has already been loaded; when friendRequests is null, the accepted friend is not
                // added.
                if (response.body().error.length() == 0) {
                    CommonUtils helperUtils = CommonUtils.getInstance();
                    if (helperUtils.friendRequests != null) {
                        helperUtils.friendRequests.result.friends.add(response.body().result.friend);
                        helperUtils.friendRequests.saveToStorage();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
               CommonUtils.getInstance().showMessage(t.getLocalizedMessage());
            }
        });

        // The dialog is dismissed right after enqueueing, so the user sees no progress or result
        // in this dialog.
        getDialog().dismiss();
    }

    private void refuseAndExit() {
        Call<RequestFriendResponse> call = APIClient.getAPIService().responseFriend(null, userInfo.user_id, "refuse");
        call.enqueue(new Callback<RequestFriendResponse>() {
            @Override
            public void onResponse(Response<RequestFriendResponse> response, Retrofit retrofitInstance) {
                if (response.body().error.length() == 0) {
                    CommonUtils helperUtils = CommonUtils.getInstance();
                    // A refused request is gone at the server: the requester leaves the cached
                    // list, so that Add friend shows on their profile again.
                    if (helperUtils.friendRequests != null) {
                        Iterator<ListFriendsResponse.FriendRequest> friends = helperUtils.friendRequests.result.friends.iterator();
                        while (friends.hasNext()) {
                            SPKUser friend = friends.next().user;
                            // The ids are compared through intValue, so equal numbers match even
                            // when they are distinct boxed objects. Entries with a null user are
                            // skipped, and every entry with that id is removed through the
                            // iterator, which avoids a ConcurrentModificationException.
                            if (friend != null && friend.user_id.intValue() == userInfo.user_id.intValue()) friends.remove();
                        }
                        helperUtils.friendRequests.saveToStorage();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A transport or parsing failure leaves the cache unchanged and only surfaces the
                // error message.
                CommonUtils.getInstance().showMessage(t.getLocalizedMessage());
            }
        });

        getDialog().dismiss();
    }
}
