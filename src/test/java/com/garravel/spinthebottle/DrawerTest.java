/*
 * Checks the game screen's side drawer: the menu toggle, each entry's screen with its close
 * button, and logout with and without a reachable server. Robolectric draws no frames, so every
 * wait on the drawer goes through settled, which advances the main looper and calls computeScroll
 * so the slide can finish. Logout is checked at the server, in local storage, in CommonUtils, and
 * by counting SocketService broadcasts around a message that would otherwise arrive.
 */
package com.garravel.spinthebottle;

import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.garravel.spinthebottle.activities.OnboardingActivity;
import com.garravel.spinthebottle.api.APIClient;
import com.garravel.spinthebottle.fragments.ChangeBottleFragment;
import com.garravel.spinthebottle.fragments.ChangeTableFragment;
import com.garravel.spinthebottle.fragments.GameFragment;
import com.garravel.spinthebottle.fragments.MostKissedFragment;
import com.garravel.spinthebottle.fragments.MyProfileFragment;
import com.garravel.spinthebottle.models.SPKUser;
import com.garravel.spinthebottle.services.SocketService;
import com.garravel.spinthebottle.utils.CommonUtils;
import com.garravel.spinthebottle.utils.LocalStorage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTest {
    @Test
    public void menuTogglesTheDrawerAndEachEntryOpensItsScreenThatClosesBackToTheGame() throws Exception {
        JsonObject me = signIn("female");
        DrawerLayout drawer = view(R.id.drawer_layout);
        post(me, "/api/hearts/add", "hearts", "5");
        click(R.id.btn_menu);
        // Menu also reloads the profile, so the saved user shows the 5 added hearts: 15 from a
        // starting 10.
        waitUntil(() -> settled() && drawer.isDrawerOpen(GravityCompat.START) && SPKUser.getSavedUser().hearts == 15);
        click(R.id.btn_menu);
        waitUntil(() -> settled() && !drawer.isDrawerOpen(GravityCompat.START));

        // Entries and screens are paired by index, and each round starts from the game with the
        // drawer closed.
        int[] entries = {R.id.btn_my_profile, R.id.btn_change_table, R.id.btn_change_bottle, R.id.btn_most_kissed};
        Class<?>[] screens = {MyProfileFragment.class, ChangeTableFragment.class, ChangeBottleFragment.class, MostKissedFragment.class};
        for (int i = 0; i < entries.length; i++) {
            Class<?> screen = screens[i];
            click(R.id.btn_menu);
            click(entries[i]);
            waitUntil(() -> screen.isInstance(top()) && top().isResumed() && settled() && !drawer.isDrawerOpen(GravityCompat.START));
            // Each screen's own close button returns to the game, and the table number must show
            // again before the next entry is tried.
            in(R.id.btn_close).performClick();
            waitUntil(() -> top() instanceof GameFragment && view(R.id.tv_table_number).isShown());
        }
    }

    /** Time passes and a frame is drawn (Robolectric draws none): the drawer's slide moves on. */
    private static boolean settled() {
        // Advances the main looper by 100 ms, then steps the drawer's scroller as a drawn frame
        // would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((DrawerLayout) view(R.id.drawer_layout)).computeScroll();
        // Always true, so it can lead an && chain and still run on every poll.
        return true;
    }

    /** The user swipes the drawer open. */
    private static void swipeOpen(DrawerLayout drawer) throws Exception {
        // Opens the drawer directly instead of through Menu, which avoids the profile reload.
        drawer.openDrawer(GravityCompat.START);
        waitUntil(() -> settled() && drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void logoutEndsTheSessionAtTheServerAndInTheAppAndShowsTheWelcomeScreen() throws Exception {
        JsonObject me = signIn("male");
        LocalStorage storage = LocalStorage.getInstance();
        // Waits until the app has registered its push token before the user acts.
        waitUntil(() -> storage.getFlagValue("TOKEN_REGISTERED"));
        // the user swipes the drawer open: Menu would also reload the profile, and its late answer
        // would store the user again after the logout
        DrawerLayout drawer = view(R.id.drawer_layout);
        swipeOpen(drawer);
        click(R.id.btn_my_profile);
        waitUntil(() -> top() instanceof MyProfileFragment && top().isResumed() && settled() && !drawer.isDrawerOpen(GravityCompat.START));
        // Viewing friends fills the FriendRequests preference, which the logout must then clear.
        in(R.id.btn_view_friends).performClick();
        waitUntil(() -> storage.getStringPreference("FriendRequests") != null);
        swipeOpen(drawer);
        click(R.id.btn_logout);
        waitUntil(() -> activity instanceof OnboardingActivity && view(R.id.btn_login_email) != null);
        // Counts socket broadcasts so far; her private message after the logout must add none.
        long events = socketEvents();
        JsonObject her = player("female");
        post(her, "/api/private-chat/send", "to_user_id", "" + id(me), "message", "still there?");
        idleFor(1000);
        assertEquals(events, socketEvents());
        // my-info with the old token now gives a null result.
        assertNull(post(me, "/api/user/my-info"));
        assertNull(storage.getStringPreference("AUTH_TOKEN"));
        assertNull(storage.getStringPreference("SOCKET_TOKEN"));
        assertNull(storage.getStringPreference("AUTH_USER"));
        assertNull(storage.getStringPreference("FriendRequests"));
        assertNull(CommonUtils.getInstance().friendRequests);
        assertTrue(view(R.id.btn_login_email).isShown());

        // the next user to log in on this device registers her own push token
        logIn(her);
        // The server does not answer the device token back, so it is read from the server's own
        // store.
        waitUntil(() -> deviceTokenAtServer(her) != null);
    }

    @Test
    public void logoutWithTheServerOutOfReachStillEndsTheSessionInTheApp() throws Exception {
        signIn("female");
        // Moves API calls to port 1 on the local host, where they are expected to fail, and keeps
        // the socket URL as it was.
        APIClient.setServer("http://127.0.0.1:1", APIClient.getSocketUrl());
        click(R.id.btn_menu);
        click(R.id.btn_logout);
        waitUntil(() -> activity instanceof OnboardingActivity && view(R.id.btn_login_email) != null);
        // Even though the server call fails, the app drops its token and its user.
        assertNull(LocalStorage.getInstance().getStringPreference("AUTH_TOKEN"));
        assertNull(LocalStorage.getInstance().getStringPreference("AUTH_USER"));
    }

    /** Socket events that the app's SocketService has passed on so far. */
    private static long socketEvents() {
        // Counts the application's broadcast intents with SOCKET_ACTION. The list only grows, so
        // two readings show whether an event arrived in between.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> SocketService.SOCKET_ACTION.equals(i.getAction())).count();
    }
}
