/*
 * Entry screen offering login through Facebook or by email. The email button swaps LoginFragment
 * into the host's fragment container. Facebook login runs a chain. The host OnboardingActivity
 * performs the SDK login and reports to resultHandler, which asks the Graph API for the user's
 * profile. The app server is then asked to register that Facebook account, and login follows on
 * success or when the id is already registered. A login reply with an auth token stores the tokens
 * and the user, starts StartActivity and finishes the host. Each server step shows the host's
 * progress indicator while it is running.
 */
package com.garravel.spinthebottle.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.activities.OnboardingActivity;
import com.garravel.spinthebottle.activities.StartActivity;
import com.garravel.spinthebottle.api.APIClient;
import com.garravel.spinthebottle.api.responses.LoginResponse;
import com.garravel.spinthebottle.fragments.base.BaseFragment;

import org.json.JSONObject;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class WelcomeFragment extends BaseFragment implements View.OnClickListener {

    private VideoView videoView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helperUtils.trackScreenName("Welcome Screen");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_welcome, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_login_facebook).setOnClickListener(this);
        view.findViewById(R.id.btn_login_email).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_login_facebook) {
            // The cast requires the host to be OnboardingActivity; under any other host this
            // button throws ClassCastException.
            OnboardingActivity delegate = (OnboardingActivity) baseActivity;
            delegate.loginFacebook(resultHandler);
        } else if(v.getId() == R.id.btn_login_email) {
            baseActivity.replaceFragment(R.id.fragment_container, new LoginFragment(), true);
        }
    }

    /**
     * Facebook Callback
     */

    FacebookCallback<LoginResult> resultHandler = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // The Me request uses the token the login just granted, and its callback runs once the
            // Graph API answers.
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                    requestFacebookSignup(jsonObject);
                }
            });
            Bundle bundle = new Bundle();
            // Only these profile fields are requested. requestFacebookSignup reads id, name and
            // gender from them.
            bundle.putString("fields", "id, name, email, first_name, last_name, gender");
            request.setParameters(bundle);
            request.executeAsync();
        }

        // A cancelled login does nothing and leaves the user on this screen.
        @Override
        public void onCancel() { }

        @Override
        public void onError(FacebookException error) {
            helperUtils.showMessage(error.getLocalizedMessage());
        }
    };

    private void requestFacebookSignup(JSONObject jsonObject) {
        // optString returns a default instead of throwing when a key is missing, so a partial
        // Graph response still reaches the server call.
        final String facebookID = jsonObject.optString("id");
        final String facebookToken = AccessToken.getCurrentAccessToken().getToken();
        final String name = jsonObject.optString("name");
        final String gender = jsonObject.optString("gender");

        // The progress indicator is hidden again in both callbacks, on success and on failure.
        baseActivity.showProgress();
        Call<LoginResponse> call = APIClient.getAPIService().registerUser(
                null, null, facebookID, facebookToken, name, gender, 25, "facebook");
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Response<LoginResponse> response, Retrofit retrofit) {
                baseActivity.hideProgress();
                // The already-exists error counts as success, because the account only needs to be
                // registered before login. For example, a returning Facebook user gets that error
                // and goes straight to requestFacebookLogin.
                if(response.body().error.equalsIgnoreCase("ERROR_FIELD_FACEBOOK_ID_EXISTS") || response.body().error.length() == 0) {
                    requestFacebookLogin(facebookID, facebookToken);
                } else {
                    helperUtils.showMessage(response.body().error);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                baseActivity.hideProgress();
                helperUtils.showMessage(t.getLocalizedMessage());
            }
        });
    }

    private void requestFacebookLogin(String facebookId, String facebookToken) {
        baseActivity.showProgress();
        Call<LoginResponse> call = APIClient.getAPIService().loginUser(
                null, null, facebookId, facebookToken, "facebook");
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Response<LoginResponse> response, Retrofit retrofit) {
                baseActivity.hideProgress();
                // The whole body is passed on. handleLoginResult decides success by whether an
                // auth token is present, not by the error string.
                handleLoginResult(response.body());
            }

            @Override
            public void onFailure(Throwable t) {
                baseActivity.hideProgress();
                helperUtils.showMessage(t.getLocalizedMessage());
            }
        });
    }

    /**
     * Facebook Login Result Handler
     */
    private void handleLoginResult(LoginResponse response) {
        // Without an auth token nothing is stored, and the user stays on this screen with the
        // server's error.
        if(response.result != null && response.result.auth_token != null) {
            // Both tokens are stored before StartActivity starts, so the next screen can already
            // read them.
            localStorage.put("AUTH_TOKEN", response.result.auth_token);
            localStorage.put("SOCKET_TOKEN", response.result.socket_token);
            response.result.user.saveToStorage();

            Intent intent = new Intent(baseActivity, StartActivity.class);
            startActivity(intent);
            // finish removes the onboarding activity, so Back from StartActivity does not return
            // to the welcome screen.
            baseActivity.finish();
        } else {
            helperUtils.showMessage(response.error);
        }
    }
}
