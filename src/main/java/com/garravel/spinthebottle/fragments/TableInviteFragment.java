/*
 * Shows a full-screen, frameless dialog telling the user that another player invited them to a
 * numbered table, with accept and refuse buttons. newInstance puts the inviter, table id and
 * secret key into fields. onSaveInstanceState and onCreate carry those fields across recreation,
 * with the inviter round-tripped as Gson JSON. onViewCreated fills in the inviter's name, colored
 * by gender, and a line naming the table. Accepting queues a join request with the table id and
 * secret key and closes the dialog at once. The asynchronous reply then replaces the shared
 * CommonUtils table state or shows an error.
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.api.APIClient;
import com.garravel.spinthebottle.api.responses.TableJoinResponse;
import com.garravel.spinthebottle.models.SPKUser;
import com.garravel.spinthebottle.utils.CommonUtils;
import com.google.gson.Gson;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class TableInviteFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Inviter whose name and gender are shown. It must be set by the time onViewCreated runs,
     * because its fields are read there without a null check.
     */
    SPKUser ownerInfo;
    Integer tableID;
    /**
     * Not shown anywhere; it is only sent along with the table id when the user accepts.
     */
    String secretKey;

    /**
     * Fields are assigned directly instead of through arguments, so only onSaveInstanceState keeps
     * them when the system recreates the fragment.
     */
    public static TableInviteFragment newInstance(SPKUser ownerInfo, Integer tableID, String secretKey) {
        TableInviteFragment fragment = new TableInviteFragment();
        fragment.ownerInfo = ownerInfo;
        fragment.tableID = tableID;
        fragment.secretKey = secretKey;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is read when the dialog is built, so it is set before onCreateDialog.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
        if (savedInstanceState != null) {
            ownerInfo = new Gson().fromJson(savedInstanceState.getString("ownerInfo"), SPKUser.class);
            // putSerializable and getSerializable carry the boxed Integer as it is, including
            // null, where getInt would give 0 for a missing value.
            tableID = (Integer) savedInstanceState.getSerializable("tableID");
            secretKey = savedInstanceState.getString("secretKey");
        }
    }

    /** The system recreates this dialog with the default constructor: what newInstance set is saved. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("ownerInfo", new Gson().toJson(ownerInfo));
        outState.putSerializable("tableID", tableID);
        outState.putString("secretKey", secretKey);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_table_invite, container, false);
        return root;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the window gets its content view, so it is done here,
        // before the view from onCreateView is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the inflated layout draw its own background instead
        // of the default dialog color.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_accept).setOnClickListener(this);
        view.findViewById(R.id.btn_refuse).setOnClickListener(this);
        TextView tvUserName = (TextView) view.findViewById(R.id.tv_user_name);
        TextView tvTableInfo = (TextView) view.findViewById(R.id.tv_table_info);

        tvUserName.setText(ownerInfo.username);
        if(ownerInfo.isMale()) {
            tvUserName.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
        } else {
            tvUserName.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
        }
        // For example, with tableID 42 the text is the localized phrase, one space, then 42.
        String str_invited = getResources().getString(R.string.invited_you_join_to) + " " + tableID;
        tvTableInfo.setText(str_invited);
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window size is set here because the dialog's window exists by onResume.
            // MATCH_PARENT in both directions makes the invitation cover the whole screen.
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_accept) {
            joinAndExit();
        } else if(v.getId() == R.id.btn_refuse) {
            // Refusing sends nothing to the server; it only closes the dialog.
            getDialog().dismiss();
        }
    }

    /**
     * Call Server
     */

    private void joinAndExit() {
        // enqueue runs the call in the background, so joinAndExit returns before the server
        // answers.
        Call<TableJoinResponse> call = APIClient.getAPIService().joinTable(null, tableID, secretKey);
        call.enqueue(new Callback<TableJoinResponse>() {
            @Override
            public void onResponse(Response<TableJoinResponse> response, Retrofit retrofit) {
                // An empty error string means success. Only then are the cached table and player
                // list replaced with the server's. A non-empty error is shown.
                if(response.body().error.length() == 0) {
                    CommonUtils.getInstance().currentTable = response.body().result.table;
                    CommonUtils.getInstance().currentPlayers = response.body().result.players;
                } else {
                    CommonUtils.getInstance().showMessage(response.body().error);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Network and parsing failures end up here, and their message is shown as it is.
                CommonUtils.getInstance().showMessage(t.getLocalizedMessage());
            }
        });
        // The dialog is closed right after queuing, without waiting for the reply. Both callbacks
        // only touch CommonUtils and never this fragment's views.
        getDialog().dismiss();
    }
}
