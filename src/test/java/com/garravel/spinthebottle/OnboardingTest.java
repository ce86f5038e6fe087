/*
 * Tests the start screens: a saved login, email login, sign-up and Facebook login. Each form is
 * filled through the views, and a wrong field must shake and send nothing, with no dialog and no
 * stored AUTH_TOKEN. A success reaches DashboardActivity and its table number. Server errors are
 * injected at register and then at login. The Facebook account is set per test and cleared after
 * each test.
 */
package com.garravel.spinthebottle;

import android.view.View;

import com.facebook.login.LoginManager;
import com.garravel.spinthebottle.activities.DashboardActivity;
import com.garravel.spinthebottle.activities.OnboardingActivity;
import com.garravel.spinthebottle.models.SPKUser;
import com.garravel.spinthebottle.services.GCMRegisterService;
import com.garravel.spinthebottle.services.SocketService;
import com.garravel.spinthebottle.utils.CommonUtils;
import com.garravel.spinthebottle.utils.LocalStorage;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start, email login, sign-up and Facebook login. */
public class OnboardingTest extends AppTest {

    @After
    public void noFacebookAccount() {
        // Clears the Facebook test account so that a later test's launch finds none.
        LoginManager.setTestAccount(null, null, null);
    }

    /**
     * Maps each entry of services to the class of the object it holds, so tests can ask whether a
     * given service started.
     */
    private static List<Class<?>> runningServices() {
        List<Class<?>> running = new ArrayList<>();
        services.forEach(service -> running.add(service.get().getClass()));
        return running;
    }

    private static void assertShakenAndNothingSent(int fieldId) {
        View field = view(fieldId);
        // The shake shows as an animation on the field. It is cleared so the next check starts
        // without one.
        assertNotNull(field.getAnimation());
        field.clearAnimation();
        // No dialog and no stored token show that no request was made.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(LocalStorage.getInstance().getStringPreference("AUTH_TOKEN"));
    }

    /** A server error at registration, then at the login that follows it, shows after the tap. */
    private static void serverErrorsAtRegisterThenLoginShow(int button) throws Exception {
        // Register fails first. On the next tap register succeeds and login fails, so each step's
        // error is shown in turn.
        for (String path : new String[] {"/api/user/register", "/api/user/login"}) {
            serverFails(path);
            click(button);
            waitForMessage(SERVER_ERROR);
        }
    }

    private static void waitForGameScreen() throws Exception {
        // Both conditions are needed: the activity must be the dashboard and its table number must
        // be visible.
        waitUntil(() -> activity instanceof DashboardActivity && view(R.id.tv_table_number).isShown());
    }

    @Test
    public void withSavedLoginTheGameOpensWithItsSocketAndPushRegistration() throws Exception {
        signIn("male");
        assertTrue(activity instanceof DashboardActivity);
        assertTrue(runningServices().contains(SocketService.class));
        assertTrue(runningServices().contains(GCMRegisterService.class));
    }

    @Test
    public void emailLoginStoresTheLoginAndReachesTheGame() throws Exception {
        JsonObject me = player("female");
        launch();
        // logIn is handed the player created by the API, who has not yet signed in through the
        // app.
        logIn(me);
        waitForGameScreen();
        LocalStorage storage = LocalStorage.getInstance();
        assertEquals(me.get("auth_token").getAsString(), storage.getStringPreference("AUTH_TOKEN"));
        // Only AUTH_TOKEN is compared with a value. The socket token just has to be stored.
        assertNotNull(storage.getStringPreference("SOCKET_TOKEN"));
        assertEquals(id(me), SPKUser.getSavedUser().user_id.intValue());
    }

    @Test
    public void emailLoginChecksItsFieldsInOrderAndShowsTheServersError() throws Exception {
        launch();
        click(R.id.btn_login_email);
        // Lets the email form appear before its buttons are clicked.
        idleFor(100);
        // Validation order: an empty email, then a malformed email, then a missing password. Each
        // fails on its own field.
        click(R.id.btn_login);
        assertShakenAndNothingSent(R.id.et_email_address);
        type(R.id.et_email_address, "not-an-email");
        click(R.id.btn_login);
        assertShakenAndNothingSent(R.id.et_email_address);
        type(R.id.et_email_address, "nobody@example.com");
        click(R.id.btn_login);
        assertShakenAndNothingSent(R.id.et_password);

        type(R.id.et_password, "wrong");
        click(R.id.btn_login);
        // A wrong password produces the server's error code as the toast text.
        waitUntil(() -> "ERROR_LOGIN_FAILED".equals(ShadowToast.getTextOfLatestToast()));
        serverFails("/api/user/login");
        click(R.id.btn_login);
        waitForMessage(SERVER_ERROR);
        // After a failed login the app stays on the start screen.
        assertTrue(activity instanceof OnboardingActivity);
    }

    @Test
    public void signUpRegistersLogsInAndSeatsThePlayer() throws Exception {
        launch();
        click(R.id.btn_login_email);
        idleFor(100);
        click(R.id.btn_create_account);
        idleFor(100);
        type(R.id.et_user_name, "Anna");
        // nanoTime keeps the address unique between runs, so registration does not hit an existing
        // email.
        type(R.id.et_email_address, "anna" + System.nanoTime() + "@example.com");
        type(R.id.et_password, "secret");
        type(R.id.et_age, "30");
        click(R.id.radio_female);
        click(R.id.btn_signup);
        waitForGameScreen();
        waitUntil(() -> texts().contains("Anna"));
        // The welcome screen is gone once the seated player's name and the current table's number
        // appear.
        assertTrue(texts().contains("Table " + CommonUtils.getInstance().currentTable.table_id));
        assertEquals("female", SPKUser.getSavedUser().gender);
    }

    @Test
    public void signUpChecksItsFieldsInOrderAndShowsTheServersError() throws Exception {
        // An existing player's email, which passes every local check and is refused only by the
        // server.
        JsonObject taken = player("male");
        launch();
        click(R.id.btn_login_email);
        idleFor(100);
        click(R.id.btn_create_account);
        idleFor(100);
        click(R.id.btn_signup);
        assertShakenAndNothingSent(R.id.et_user_name);
        type(R.id.et_user_name, "Bob");
        type(R.id.et_email_address, "bob");
        click(R.id.btn_signup);
        assertShakenAndNothingSent(R.id.et_email_address);
        type(R.id.et_email_address, taken.get("email").getAsString());
        click(R.id.btn_signup);
        assertShakenAndNothingSent(R.id.et_password);
        type(R.id.et_password, "secret");
        type(R.id.et_age, "17000000000"); // cut to two digits: 17
        click(R.id.btn_signup);
        // An age of 17 is below the range, so only the age shakes.
        assertShakenAndNothingSent(R.id.et_age);
        type(R.id.et_age, "92");
        click(R.id.btn_signup);
        // 92 is above the range, so the age field shakes again.
        assertShakenAndNothingSent(R.id.et_age);

        // 91 passes locally, which shows the upper bound is inclusive. The taken email then draws
        // ERROR_FIELD_EMAIL_EXISTS from the server.
        type(R.id.et_age, "91");
        click(R.id.btn_signup);
        waitUntil(() -> "ERROR_FIELD_EMAIL_EXISTS".equals(ShadowToast.getTextOfLatestToast()));
        // With a new email, both injected errors must show and still no token may be stored.
        type(R.id.et_email_address, "bob" + System.nanoTime() + "@example.com");
        serverErrorsAtRegisterThenLoginShow(R.id.btn_signup);
        assertNull(LocalStorage.getInstance().getStringPreference("AUTH_TOKEN"));
    }

    @Test
    public void facebookLoginIsCancelledWithoutAnAccount() throws Exception {
        launch();
        // With no test account the login is cancelled: no dialog, no token and no change of
        // screen.
        click(R.id.btn_login_facebook);
        idleFor(300);
        assertTrue(activity instanceof OnboardingActivity);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(LocalStorage.getInstance().getStringPreference("AUTH_TOKEN"));
    }

    @Test
    public void facebookLoginRegistersThenLogsInAgainAndAgain() throws Exception {
        // A unique Facebook id, so the first login registers a new player named Carla.
        String facebookId = "fb" + System.nanoTime();
        LoginManager.setTestAccount(facebookId, "Carla", "female");
        launch();
        click(R.id.btn_login_facebook);
        waitForGameScreen();
        int userId = SPKUser.getSavedUser().user_id;
        assertEquals("Carla", SPKUser.getSavedUser().username);

        // the second time the id exists already: that still counts as a registration
        LocalStorage.getInstance().put("AUTH_TOKEN", null);
        // Clearing the token before launch forces the Facebook flow again. The same user_id shows
        // that the existing account was reused.
        launch();
        click(R.id.btn_login_facebook);
        waitForGameScreen();
        assertEquals(userId, SPKUser.getSavedUser().user_id.intValue());

        // a server error at either step is shown on the welcome screen
        LocalStorage.getInstance().put("AUTH_TOKEN", null);
        launch();
        // Each injected failure must show on the start screen, which stays open afterwards.
        serverErrorsAtRegisterThenLoginShow(R.id.btn_login_facebook);
        assertTrue(activity instanceof OnboardingActivity);
    }
}
