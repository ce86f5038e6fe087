package com.garravel.spinthebottle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garravel.spinthebottle.fragments.UserProfileFragment;
import com.garravel.spinthebottle.models.SPKUser;
import com.garravel.spinthebottle.utils.CommonUtils;
import com.garravel.spinthebottle.utils.LocalStorage;
import com.garravel.spinthebottle.views.PlayerView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;

/** Players made at the stand-in server, the signed-in start, and the user's taps. */
public abstract class AppTest extends AppHost {
    private static final AtomicInteger count = new AtomicInteger();

    /** A new player at the server: its login answer (auth_token, socket_token, user) and its email. */
    public static JsonObject player(String gender) throws Exception {
        startServer();
        String email = "player" + count.incrementAndGet() + System.nanoTime() + "@example.com";
        post(null, "/api/user/register", "email", email, "password", "secret", "username", gender + count.get(),
                "gender", gender, "age", "25", "type", "emailpass");
        JsonObject login = post(null, "/api/user/login", "email", email, "password", "secret", "type", "emailpass");
        login.addProperty("email", email);
        return login;
    }

    /** The server's result for a call made as that player (null: no one). */
    public static JsonObject post(JsonObject player, String path, String... form) {
        String[] fields = form;
        if (player != null) {
            fields = java.util.Arrays.copyOf(form, form.length + 2);
            fields[form.length] = "auth_token";
            fields[form.length + 1] = player.get("auth_token").getAsString();
        }
        JsonObject answer = new JsonParser().parse(server.post(path, fields)).getAsJsonObject();
        return answer.getAsJsonObject("result");
    }

    public static int id(JsonObject player) {
        return player.getAsJsonObject("user").get("user_id").getAsInt();
    }

    /** Saves a login as the app does, starts the app and waits for the game screen's table and socket. */
    public static JsonObject signIn(String gender) throws Exception {
        return signIn(player(gender));
    }

    /** The same for a player made beforehand (with what it has done at the server). */
    public static JsonObject signIn(JsonObject me) throws Exception {
        LocalStorage.getInstance().put("AUTH_TOKEN", me.get("auth_token").getAsString());
        LocalStorage.getInstance().put("SOCKET_TOKEN", me.get("socket_token").getAsString());
        new Gson().fromJson(me.get("user"), SPKUser.class).saveToStorage();
        launch();
        waitUntil(() -> view(R.id.tv_table_number) != null && view(R.id.tv_table_number).isShown()
                && server.connected(me.get("socket_token").getAsString()));
        return me;
    }

    /** What the app shows when the server answers a call with HTTP 500. */
    public static final String SERVER_ERROR = "HTTP 500 Internal Server Error";

    /** From now on the server answers this path with HTTP 500. */
    public static void serverFails(String path) {
        server.failing = path;
        ShadowToast.reset();
    }

    /** A tap on the control while the server fails this path shows the error; then the path works again. */
    public static void tapWhileServerFails(String path, View control) throws Exception {
        serverFails(path);
        control.performClick();
        waitForMessage(SERVER_ERROR);
        server.failing = null;
    }

    /** Runs the app until it shows this message. */
    public static void waitForMessage(String text) throws Exception {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The screen turns: the system recreates the game's activity, which shows the table again. */
    public static void rotate() throws Exception {
        controller.recreate();
        activity = controller.get();
        waitUntil(() -> view(R.id.tv_table_number).isShown());
    }

    /** The system ends the app's process behind the screen, then restores the activity from its saved state. */
    public static void restartProcess() throws Exception {
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        CommonUtils.init(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state);
        activity = controller.get();
        waitUntil(() -> view(R.id.tv_table_number).isShown());
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    public static void click(int id) {
        view(id).performClick();
    }

    public static void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** The user logs in with the player's email and password from the welcome screen. */
    public static void logIn(JsonObject player) throws Exception {
        click(R.id.btn_login_email);
        idleFor(100);
        type(R.id.et_email_address, player.get("email").getAsString());
        type(R.id.et_password, "secret");
        click(R.id.btn_login);
    }

    /** Sounds can play: under Robolectric MediaPlayer.create gives null without media info. */
    @org.junit.Before
    public void playableSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(250, 0));
    }

    /** The screen on top of the game's container: a drawer entry's screen, else the game. */
    public static Fragment top() {
        return ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
    }

    /** A view of the screen on top. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T in(int id) {
        return (T) top().getView().findViewById(id);
    }

    /** The user taps item pos of the top screen's list (or grid). */
    public static void tap(int list, int pos) {
        android.widget.AbsListView items = in(list);
        items.performItemClick(items.getAdapter().getView(pos, null, items), pos, pos);
    }

    /** The dialog screen of that type that parent shows, else null. */
    public static <T extends Fragment> T shown(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isResumed()) return type.cast(f);
        }
        return null;
    }

    /** The player as the server has it now. */
    public static JsonObject info(JsonObject player) {
        return post(player, "/api/user/my-info").getAsJsonObject("user");
    }

    /** The dialog of this type that the game screen shows, or null. */
    public static <T extends Fragment> T shown(Class<T> type) {
        return shown(top(), type);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String name(JsonObject player) {
        return player.getAsJsonObject("user").get("username").getAsString();
    }

    /** A new player seated at the user's table. */
    public static JsonObject atMyTable(String gender) throws Exception {
        JsonObject p = player(gender);
        post(p, "/api/table/join", "table_id", String.valueOf(CommonUtils.getInstance().currentTable.table_id));
        return p;
    }

    /** The player's seat on the game screen, or null while it is not shown. */
    public static PlayerView seatShown(JsonObject player) {
        ViewGroup table = view(R.id.table_view);
        for (int i = 0; i < table.getChildCount(); i++) {
            View v = table.getChildAt(i);
            if (v instanceof PlayerView && v.isShown() && ((PlayerView) v).player.user_id == id(player)) return (PlayerView) v;
        }
        return null;
    }

    /** The player's seat on the game screen, once shown. */
    public static PlayerView seat(JsonObject player) throws Exception {
        waitUntil(() -> seatShown(player) != null);
        return seatShown(player);
    }

    /** Taps the player's seat and returns the profile it opens. */
    public static UserProfileFragment openProfile(JsonObject player) throws Exception {
        seat(player).performClick();
        waitUntil(() -> shown(UserProfileFragment.class) != null);
        return shown(UserProfileFragment.class);
    }

    /** The stand-in server keeps the device token without answering it back: read from its store. */
    public static String deviceTokenAtServer(JsonObject player) throws Exception {
        Object user = ((Map<?, ?>) field(field(server, "game"), "users")).get(id(player));
        return (String) field(user, "deviceToken");
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
