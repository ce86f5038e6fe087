/*
 * Tests another player's profile and what it offers. A seat at one's own table opens her profile
 * with gift, message and friend buttons. One's own seat only gives a toast. A chat avatar of a
 * player at another table offers an invite rather than a gift. Her side is checked through API
 * calls, and her socket events are gathered by listen. Failures are injected per path and must
 * show the server error.
 */
package com.garravel.spinthebottle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garravel.spinthebottle.fragments.MyFriendsFragment;
import com.garravel.spinthebottle.fragments.UserProfileFragment;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {
    static JsonObject firstOf(JsonObject player, String path, String list) {
        // Returns the first element of the named array in the reply to path, so that array must
        // not be empty.
        return post(player, path).getAsJsonArray(list).get(0).getAsJsonObject();
    }

    @Test
    public void seatOpensProfileAndMessageReachesThePlayer() throws Exception {
        JsonObject me = signIn("male");
        JsonObject her = atMyTable("female");
        View v = openProfile(her).getView();
        // Her profile shows her name, Female, age 25 and zero kisses.
        assertEquals(Arrays.asList(name(her), "Female", "25", "0"), Arrays.asList(text(v, R.id.tv_user_name),
                text(v, R.id.tv_user_gender), text(v, R.id.tv_user_age), text(v, R.id.tv_user_kisses)));
        // At the same table the gift button is visible and the invite button is hidden.
        assertEquals(View.VISIBLE, v.findViewById(R.id.btn_send_gift).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.btn_invite_table).getVisibility());
        v.findViewById(R.id.btn_message).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("hi her");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls her chat list on the server until the message has arrived.
        waitUntil(() -> post(her, "/api/private-chat/list").getAsJsonArray("private_chats").size() == 1);
        JsonObject chat = firstOf(her, "/api/private-chat/list", "private_chats");
        assertEquals("hi her", chat.getAsJsonObject("last_message").get("message").getAsString());
        assertEquals(id(me), chat.getAsJsonObject("last_message").get("author_id").getAsInt());
        // A failing send must show the server error after the same prompt steps.
        serverFails("/api/private-chat/send");
        v.findViewById(R.id.btn_message).performClick();
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("still?");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMessage(SERVER_ERROR);
        // Rotating with her profile on screen, reopening it and restarting the process have no
        // asserts: the test passes as long as none of them throws.
        rotate(); // with her profile on screen
        openProfile(her);
        restartProcess();
    }

    @Test
    public void ownSeatShowsItsYouInsteadOfAProfile() throws Exception {
        JsonObject me = signIn("male");
        // Clicking one's own seat shows the toast and opens no profile.
        seat(me).performClick();
        idleFor(300);
        assertEquals(activity.getString(R.string.Its_you_go_to_my_profile), ShadowToast.getTextOfLatestToast());
        assertNull(shown(UserProfileFragment.class));
    }

    @Test
    public void addFriendReachesThePlayerAndIsHiddenOnceFriends() throws Exception {
        JsonObject me = signIn("male");
        JsonObject her = atMyTable("female");
        // The first request, tapped while the friend request path fails, must not get through. The
        // second request reaches her list with the status "request".
        tapWhileServerFails("/api/friend/request", openProfile(her).getView().findViewById(R.id.btn_request_friend));
        openProfile(her).getView().findViewById(R.id.btn_request_friend).performClick();
        waitUntil(() -> post(her, "/api/friend/list").getAsJsonArray("friends").size() == 1);
        assertEquals("request", firstOf(her, "/api/friend/list", "friends").get("status").getAsString());
        // She accepts through the API. The friend list is then reloaded so the app learns of the
        // friendship.
        post(her, "/api/friend/response", "from_user_id", String.valueOf(id(me)), "status", "accept");
        loadFriendList();
        View v = openProfile(her).getView();
        // Once they are friends the request button is hidden.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.btn_request_friend).getVisibility());
    }

    /** My profile, then View friends: the friend list loads and is cached; back to the game. */
    static void loadFriendList() throws Exception {
        ProfileEditTest.openProfile();
        click(R.id.btn_view_friends);
        // a name shows at its seat too: wait for the list itself
        waitUntil(() -> top() instanceof MyFriendsFragment && ((ListView) in(R.id.listView)).getAdapter() != null);
        // Two back presses leave the friend list and then My profile.
        activity.onBackPressed();
        activity.onBackPressed();
    }

    /** The player's socket events, as the server sends them. */
    static List<String> listen(JsonObject player) throws Exception {
        // Opens a separate socket.io connection that subscribes with the player's socket token as
        // its channel. forceNew avoids sharing a connection, and reconnection is off.
        String token = player.get("socket_token").getAsString();
        IO.Options options = new IO.Options();
        options.query = "channel=" + token;
        options.forceNew = true;
        options.reconnection = false;
        Socket socket = IO.socket(server.socketUrl(), options);
        // The list is thread-safe because socket callbacks add to it while the test reads it.
        // optString yields an empty string for a payload without "event".
        List<String> events = new CopyOnWriteArrayList<>();
        socket.on(token, args -> events.add(((JSONObject) args[0]).optString("event")));
        socket.connect();
        // Returns only once connected, so events sent after the call are caught.
        waitUntil(socket::connected);
        return events;
    }

    @Test
    public void chatAvatarOfAPlayerAtAnotherTableOffersInviteNotGift() throws Exception {
        JsonObject me = signIn("male");
        JsonObject her = player("female");
        // Creating her own table puts her at a different table from the app's player.
        post(her, "/api/table/create", "title", "", "type", "public");
        // Her socket is listening before any action, so the invite event cannot be missed.
        List<String> events = listen(her);
        post(her, "/api/private-chat/send", "to_user_id", String.valueOf(id(me)), "message", "hi you");
        click(R.id.btn_private);
        waitUntil(() -> texts().contains("hi you"));
        ((ListView) view(R.id.listView)).getChildAt(0).findViewById(R.id.layout_profile_area).performClick();
        waitUntil(() -> shown(UserProfileFragment.class) != null);
        View v = shown(UserProfileFragment.class).getView();
        // At another table the gift button is hidden. Invite must deliver an InviteTableEvent to
        // her socket.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.btn_send_gift).getVisibility());
        v.findViewById(R.id.btn_invite_table).performClick();
        waitUntil(() -> events.contains("InviteTableEvent"));
    }
}
