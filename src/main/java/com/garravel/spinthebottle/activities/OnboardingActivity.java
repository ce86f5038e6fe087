/*
 * Shows the welcome screen and offers a Facebook login that asks for the public profile and the
 * email address, reporting the outcome to the caller's callback.
 */
package com.garravel.spinthebottle.activities;

import android.os.Bundle;

import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.activities.base.BaseActivity;
import com.garravel.spinthebottle.fragments.WelcomeFragment;

import java.util.Arrays;

public class OnboardingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        // On recreation, the fragment manager restores the welcome fragment itself; adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            replaceFragment(R.id.fragment_container, new WelcomeFragment(), false);
        }
    }

    public void loginFacebook(FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callback);
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }
}
