/*
 * Lets a player sign in with email and password, with buttons to go back or to open account
 * creation. Input is checked locally before one login request is enqueued. The reply either shows
 * the server's error, or stores the auth and socket tokens and the user profile and then opens
 * StartActivity in place of the current activity.
 */
package com.garravel.spinthebottle.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.activities.StartActivity;
import com.garravel.spinthebottle.api.APIClient;
import com.garravel.spinthebottle.api.responses.LoginResponse;
import com.garravel.spinthebottle.fragments.base.BaseFragment;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class LoginFragment extends BaseFragment implements View.OnClickListener {

    EditText etEmail;
    EditText etPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helperUtils.trackScreenName("Login Screen");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_login).setOnClickListener(this);
        view.findViewById(R.id.btn_create_account).setOnClickListener(this);
        view.findViewById(R.id.btn_back).setOnClickListener(this);

        etEmail = (EditText)view.findViewById(R.id.et_email_address);
        etPassword = (EditText)view.findViewById(R.id.et_password);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            baseActivity.onBackPressed();
        } else if (v.getId() == R.id.btn_create_account) {
            baseActivity.replaceFragment(R.id.fragment_container, new SignupFragment(), true);
        } else if (v.getId() == R.id.btn_login) {
            checkAndRequestLogin();
        }
    }

    private void checkAndRequestLogin() {
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();

        // Checks run in order and stop at the first failure, shaking the field at fault: an empty
        // email, then an email that validateEmail rejects, then an empty password; a request is
        // made only when all three pass.
        if (email.length() == 0) {
            helperUtils.shakeForError(etEmail);
        } else if (!helperUtils.validateEmail(email)) {
            helperUtils.shakeForError(etEmail);
        } else if (password.length() == 0) {
            helperUtils.shakeForError(etPassword);
        } else {
            Call<LoginResponse> call = APIClient.getAPIService().loginUser(email, password, null, null, "emailpass");
            // The progress indicator is shown before enqueueing and hidden in both callbacks, so
            // it clears on success, server error and network failure alike.
            baseActivity.showProgress();
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Response<LoginResponse> response, Retrofit retrofit) {
                    baseActivity.hideProgress();
                    handleLoginResult(response.body());
                }

                @Override
                public void onFailure(Throwable t) {
                    baseActivity.hideProgress();
                    helperUtils.showMessage(t.getLocalizedMessage());
                }
            });
        }
    }

    private void handleLoginResult(LoginResponse response) {
        // A non-empty error string means the login was refused; otherwise both tokens and the
        // returned user are stored before the next screen opens.
        if (response.error.length() > 0) {
            helperUtils.showMessage(response.error);
        } else {
            localStorage.put("AUTH_TOKEN", response.result.auth_token);
            localStorage.put("SOCKET_TOKEN", response.result.socket_token);
            response.result.user.saveToStorage();

            Intent intent = new Intent(baseActivity, StartActivity.class);
            startActivity(intent);
            // Finishing the hosting activity leaves StartActivity as the screen the player returns
            // to, rather than the login form.
            baseActivity.finish();
        }
    }
}
