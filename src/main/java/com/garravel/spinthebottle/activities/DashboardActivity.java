/*
 * Hosts the game fragment as the base of one container and lays each drawer screen over it with
 * add, so the game keeps its view underneath and back removes the overlay. When the back stack
 * empties again, the game reloads its table, but only if the game fragment is resumed. Logout
 * posts to the server and, whether the call succeeds or fails, wipes the saved login and push
 * flag. It then stops the socket service, clears the shared game state and restarts through
 * StartActivity, which finds no token and shows onboarding.
 */
package com.garravel.spinthebottle.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.activities.base.BaseActivity;
import com.garravel.spinthebottle.api.APIClient;
import com.garravel.spinthebottle.api.responses.LoginResponse;
import com.garravel.spinthebottle.fragments.ChangeBottleFragment;
import com.garravel.spinthebottle.fragments.ChangeTableFragment;
import com.garravel.spinthebottle.fragments.GameFragment;
import com.garravel.spinthebottle.fragments.MostKissedFragment;
import com.garravel.spinthebottle.fragments.MyProfileFragment;
import com.garravel.spinthebottle.services.SocketService;
import com.garravel.spinthebottle.utils.CommonUtils;
import com.garravel.spinthebottle.utils.LocalStorage;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * The game screen with its drawer: My profile, Change table, Change bottle, Most kissed, Logout.
 */
public class DashboardActivity extends BaseActivity implements View.OnClickListener {
    DrawerLayout drawerLayout;
    /**
     * Kept so that updateTable can reach the same instance that was placed at the base of the
     * container.
     */
    GameFragment gameFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        int[] entries = {R.id.btn_my_profile, R.id.btn_change_table, R.id.btn_change_bottle, R.id.btn_most_kissed, R.id.btn_logout};
        for (int id : entries) {
            findViewById(id).setOnClickListener(this);
        }
        gameFragment = new GameFragment();
        // Replacing without the back stack makes the game the root, so back with no overlay
        // finishes the activity rather than removing the game.
        replaceFragment(R.id.fragment_container, gameFragment, false);
        // a screen closed over the game may have changed the table
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Zero entries means the last overlay was just popped and the game is on top
                // again; pushes also fire this listener but leave the count above zero.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    updateTable();
                }
            }
        });
    }

    public void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public void updateTable() {
        // Skips the refresh while the game fragment is not resumed, so its table views are only
        // touched while it is running.
        if (gameFragment.isResumed()) {
            gameFragment.updateTable();
        }
    }

    @Override
    public void onClick(View v) {
        // Closes the drawer before every action, logout included, so the chosen screen is not left
        // under it.
        drawerLayout.closeDrawer(GravityCompat.START);
        if (v.getId() == R.id.btn_my_profile) {
            // Each tap adds a fresh fragment on the back stack over the game; back pops it and,
            // once none is left, the listener calls updateTable.
            addFragment(R.id.fragment_container, new MyProfileFragment(), true);
        } else if (v.getId() == R.id.btn_change_table) {
            addFragment(R.id.fragment_container, new ChangeTableFragment(), true);
        } else if (v.getId() == R.id.btn_change_bottle) {
            addFragment(R.id.fragment_container, new ChangeBottleFragment(), true);
        } else if (v.getId() == R.id.btn_most_kissed) {
            addFragment(R.id.fragment_container, new MostKissedFragment(), true);
        } else if (v.getId() == R.id.btn_logout) {
            logout();
        }
    }

    private void logout() {
        // The non-cancelable dialog blocks the screen until finishLogout hides it.
        showProgress();
        // the stored token goes with the call, so it is cleared once the server has answered
        Call<LoginResponse> call = APIClient.getAPIService().logout(null);
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Response<LoginResponse> response, Retrofit retrofit) {
                // Both outcomes end the same way, so a device without a connection still logs out
                // locally.
                finishLogout();
            }

            @Override
            public void onFailure(Throwable t) {
                finishLogout();
            }
        });
    }

    private void finishLogout() {
        hideProgress();
        LocalStorage localStorage = LocalStorage.getInstance();
        // Clearing AUTH_TOKEN makes StartActivity route to onboarding next time and stops
        // APIClient's interceptor from attaching a token.
        localStorage.put("AUTH_TOKEN", null);
        localStorage.put("SOCKET_TOKEN", null);
        localStorage.put("AUTH_USER", null);
        // the next user on this device registers its own push token and loads its own friends
        localStorage.put("TOKEN_REGISTERED", false);
        localStorage.put("FriendRequests", null);
        // The in-memory copy is cleared too, since CommonUtils read the stored one only once, when
        // it was built.
        CommonUtils.getInstance().friendRequests = null;
        // The socket is stopped here because StartActivity only starts it again when a token is
        // saved.
        stopService(new Intent(this, SocketService.class));
        CommonUtils.getInstance().stopGame();
        startActivity(new Intent(this, StartActivity.class));
        // Finishing removes the dashboard, so back from onboarding cannot return to the logged-out
        // game.
        finish();
    }
}
