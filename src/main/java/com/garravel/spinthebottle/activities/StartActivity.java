/*
 * Reads the saved token, starts services when logged in, hands off to one of two activities and
 * shows nothing itself.
 */
package com.garravel.spinthebottle.activities;

import android.content.Intent;
import android.os.Bundle;

import com.garravel.spinthebottle.activities.base.BaseActivity;
import com.garravel.spinthebottle.services.GCMRegisterService;
import com.garravel.spinthebottle.services.SocketService;
import com.garravel.spinthebottle.utils.LocalStorage;

/**
 * The launcher: the welcome screen without a saved login, else the game with its socket.
 */
public class StartActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalStorage localStorage = LocalStorage.getInstance();
        if (localStorage.getStringPreference("AUTH_TOKEN") == null) {
            startActivity(new Intent(this, OnboardingActivity.class));
        } else {
            startService(new Intent(this, SocketService.class));
            // An absent flag reads as false, so a fresh install, or a user after logout, starts
            // push registration.
            if (!localStorage.getFlagValue("TOKEN_REGISTERED")) {
                startService(new Intent(this, GCMRegisterService.class));
            }
            startActivity(new Intent(this, DashboardActivity.class));
        }
        // Finishing keeps this screenless activity out of the task, so back from the next screen
        // does not land on it.
        finish();
    }
}
