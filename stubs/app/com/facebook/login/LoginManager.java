/*
 * Stand-in for the Facebook SDK's LoginManager (Facebook sign-in can't be had here). A login is
 * cancelled unless a test has set an account with setTestAccount; with one, it succeeds with a
 * token made on the device, and GraphRequest's "me" answers that account.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static final Map<String, Map<String, String>> accounts = new HashMap<>();
    private static String testAccountId;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    /** Only tests call this: the account that the next logins sign in as (null: none). */
    public static void setTestAccount(String id, String name, String gender) {
        testAccountId = id;
        if (id != null) {
            Map<String, String> account = new HashMap<>();
            account.put("id", id);
            account.put("name", name);
            account.put("gender", gender);
            accounts.put(id, account);
        }
    }

    public static Map<String, String> getAccount(String id) {
        return accounts.get(id);
    }

    public void registerCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> loginCallback = callback;
        final String accountId = testAccountId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accountId == null) {
                    loginCallback.onCancel();
                    return;
                }
                AccessToken.setCurrentAccessToken(new AccessToken(UUID.randomUUID().toString(), accountId));
                loginCallback.onSuccess(new LoginResult());
            }
        });
    }
}
