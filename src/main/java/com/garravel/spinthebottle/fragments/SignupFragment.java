/*
 * Registers a new account with email and password, then logs in at once with the same credentials.
 * checkAndRequestSignup validates the form and sends the registration. On success,
 * requestLoginWith sends the login, and handleLoginResult stores the auth token, socket token and
 * user, then starts StartActivity and finishes the current activity. The progress indicator is
 * shown once before registration and hidden only when the chain ends.
 */
package com.garravel.spinthebottle.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.activities.StartActivity;
import com.garravel.spinthebottle.api.APIClient;
import com.garravel.spinthebottle.api.responses.LoginResponse;
import com.garravel.spinthebottle.fragments.base.BaseFragment;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class SignupFragment extends BaseFragment implements View.OnClickListener {

    EditText etUserName;
    EditText etAge;
    EditText etEmail;
    EditText etPassword;
    RadioGroup genderGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helperUtils.trackScreenName("Signup Screen");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signup, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.btn_signup).setOnClickListener(this);
        view.findViewById(R.id.btn_back).setOnClickListener(this);

        etEmail = (EditText)view.findViewById(R.id.et_email_address);
        etPassword = (EditText)view.findViewById(R.id.et_password);
        genderGroup = (RadioGroup)view.findViewById(R.id.radio_gender);
        etUserName = (EditText)view.findViewById(R.id.et_user_name);
        etAge = (EditText)view.findViewById(R.id.et_age);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            baseActivity.onBackPressed();
        } else if (v.getId() == R.id.btn_signup) {
            checkAndRequestSignup();
        }
    }

    private void checkAndRequestSignup() {
        final String email = etEmail.getText().toString();
        final String password = etPassword.getText().toString();
        final String userName = etUserName.getText().toString();
        String gender = "female";
        if (genderGroup.getCheckedRadioButtonId() == R.id.radio_male) {
            gender = "male";
        }
        String ageString = etAge.getText().toString();
        Integer userAge = 0;
        if (ageString.length() != 0) {
            userAge = Integer.parseInt(ageString);
        }
        // Checks run in order and only the first failing field shakes: user name, email present,
        // email valid, password present, then an age from 18 to 91 inclusive; an empty age becomes
        // 0 and so fails.
        if (userName.length() == 0) {
            helperUtils.shakeForError(etUserName);
        } else if (email.length() == 0) {
            helperUtils.shakeForError(etEmail);
        } else if (!helperUtils.validateEmail(email)) {
            helperUtils.shakeForError(etEmail);
        } else if (password.length() == 0) {
            helperUtils.shakeForError(etPassword);
        } else if (userAge > 91 || userAge < 18) {
            helperUtils.shakeForError(etAge);
        } else {
            Call<LoginResponse> call = APIClient.getAPIService().registerUser(email, password, null, null, userName, gender, userAge, "emailpass");
            // Progress stays visible through the registration and the login that follows; it is
            // hidden on a registration error, on a failure, or when the login answers.
            baseActivity.showProgress();
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Response<LoginResponse> response, Retrofit retrofit) {
                    if (response.body().error.length() == 0) {
                        // email and password are final, so this callback can log in with them as
                        // the new account.
                        requestLoginWith(email, password);
                    } else {
                        baseActivity.hideProgress();
                        helperUtils.showMessage(response.body().error);
                    }
                }

                @Override
                public void onFailure(Throwable t)
                {
                    baseActivity.hideProgress();
                    helperUtils.showMessage(t.getLocalizedMessage());
                }
            });
        }
    }

    private void requestLoginWith(String email, String password) {
        Call<LoginResponse> call = APIClient.getAPIService().loginUser(email, password, null, null, "emailpass");
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Response<LoginResponse> response, Retrofit retrofit) {
                baseActivity.hideProgress();
                handleLoginResult(response.body());
            }

            @Override
            public void onFailure(Throwable t)
            {
                baseActivity.hideProgress();
                helperUtils.showMessage(t.getLocalizedMessage());
            }
        });
    }

    private void handleLoginResult(LoginResponse response) {
        // Without an auth token nothing is stored, the screen stays, and the server's error is shown.
        if (response.result != null && response.result.auth_token != null) {
            // Both tokens are stored under fixed keys before the user is saved and the start
            // screen opens.
            localStorage.put("AUTH_TOKEN", response.result.auth_token);
            localStorage.put("SOCKET_TOKEN", response.result.socket_token);
            response.result.user.saveToStorage();

            Intent intent = new Intent(baseActivity, StartActivity.class);
            startActivity(intent);
            // Finishing the activity means pressing back from StartActivity does not return to
            // this signup screen.
            baseActivity.finish();
        } else {
            helperUtils.showMessage(response.error);
        }
    }
}
