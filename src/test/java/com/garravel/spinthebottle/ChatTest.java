/*
 * Drives the table chat, the private chat and the activity tabs of the game screen, and checks
 * each side against the test server. Other players' messages are posted straight to the server and
 * must show through the socket. The user's messages are typed and sent from the app, then read
 * back from the server's lists. loaded waits out the progress view before each send, because a
 * list load still in flight can drop or overtake it.
 */
package com.garravel.spinthebottle;

import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ChatTest extends AppTest {
    static boolean inputEmpty() {
        // The input clears after a send, so tests wait for this together with the new text.
        return ((EditText) view(R.id.et_message)).length() == 0;
    }

    /** Waits until the list's load has answered: a send before that may be dropped or overtaken. */
    static void loaded() throws Exception {
        waitUntil(() -> !view(R.id.layout_progress_view).isShown());
    }

    static String lastMessage(JsonObject player) {
        // The newest message of the player's first private conversation at the server. For a
        // player with only one conversation, that is the one with the user.
        return post(player, "/api/private-chat/list").getAsJsonArray("private_chats").get(0).getAsJsonObject()
                .getAsJsonObject("last_message").get("message").getAsString();
    }

    @Test
    public void publicMessageIsSentAndAnotherPlayersMessageShows() throws Exception {
        signIn("male");
        // She is seated after sign-in, so her join reaches the app as a live event.
        JsonObject her = atMyTable("female");
        click(R.id.btn_show_more);
        loaded();
        type(R.id.et_message, "hello table");
        click(R.id.btn_send);
        waitUntil(() -> texts().contains("hello table") && inputEmpty());
        // Her chat/get lists the new message first, so index 0 is the one just sent.
        assertEquals("hello table", post(her, "/api/chat/get").getAsJsonArray("chat").get(0).getAsJsonObject().get("message").getAsString());
        // my message reloads the list twice (the send and its TableChatEvent): let both land
        idleFor(300);
        loaded();
        // Her message reaches the app only through the socket; no tap reloads the list.
        post(her, "/api/chat/send", "message", "hi there");
        waitUntil(() -> texts().contains("hi there"));
    }

    @Test
    public void emptyInputSendsNothing() throws Exception {
        JsonObject me = signIn("male");
        loaded();
        // A tap on an empty input starts no load: the progress view stays hidden, and after 500 ms
        // the server still holds no message.
        click(R.id.btn_send);
        assertFalse(view(R.id.layout_progress_view).isShown());
        idleFor(500);
        assertEquals(0, post(me, "/api/chat/get").getAsJsonArray("chat").size());
    }

    /** Her private message raises the marker; the Private tab lists it and the user opens it. */
    static void openHerMessage(JsonObject me, JsonObject her) throws Exception {
        // Her message is sent to the user's id, and its socket event is what raises the
        // new-message marker.
        post(her, "/api/private-chat/send", "to_user_id", String.valueOf(id(me)), "message", "hi you");
        waitUntil(() -> view(R.id.layout_new_message).isShown());
        click(R.id.btn_show_more);
        click(R.id.btn_private);
        // Opening the Private tab lists her conversation and clears the marker.
        waitUntil(() -> texts().contains("hi you") && !view(R.id.layout_new_message).isShown());
        ListView list = view(R.id.listView);
        // Opens the first row, which is the user's only conversation.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitUntil(() -> view(R.id.et_message).isShown() && texts().contains("hi you"));
        // The opened conversation loads its messages, and waiting here keeps the next send from
        // being overtaken.
        loaded();
    }

    @Test
    public void privateMessageRaisesMarkerOpensAndIsAnswered() throws Exception {
        JsonObject me = signIn("male");
        JsonObject her = player("female");
        openHerMessage(me, her);
        type(R.id.et_message, "hello her");
        click(R.id.btn_send);
        waitUntil(() -> texts().contains("hello her") && inputEmpty());
        // Read at her end: the last message of her conversation is the user's reply.
        assertEquals("hello her", lastMessage(her));
    }

    @Test
    public void newPrivateMessageReloadsTheOpenConversation() throws Exception {
        JsonObject me = signIn("male");
        JsonObject her = player("female");
        openHerMessage(me, her);
        post(her, "/api/private-chat/send", "to_user_id", String.valueOf(id(me)), "message", "still there?");
        waitUntil(() -> texts().contains("still there?"));
        // An open conversation takes the new message without raising the marker.
        assertFalse(view(R.id.layout_new_message).isShown());
        // the session ends at the server: the reload shows its error
        post(me, "/api/user/logout");
        // After the server logout, her message makes the open conversation reload, and the reload
        // fails with ERROR_AUTH shown as a toast.
        post(her, "/api/private-chat/send", "to_user_id", String.valueOf(id(me)), "message", "gone?");
        waitForMessage("ERROR_AUTH");
    }

    @Test
    public void activityListsKissesAndGiftsNewestFirst() throws Exception {
        JsonObject him = player("male"), her = player("female");
        String table = post(him, "/api/table/create", "title", "", "type", "public").getAsJsonObject("table").get("table_id").getAsString();
        post(her, "/api/table/join", "table_id", table);
        // The user signs in after both are seated, and the wait below expects the note for others
        // kissing, so the user watches their round.
        signIn("male");
        post(him, "/api/game/spin");
        waitUntil(() -> texts().contains(activity.getString(R.string.Wait_while_others_kissing)));
        post(him, "/api/game/kiss", "kiss", "1");
        post(her, "/api/game/kiss", "kiss", "1");
        post(her, "/api/gift/send", "gift_id", "2", "to_user_id", String.valueOf(id(him)), "message", "");
        String h = name(him), s = name(her);
        // Nine cells, three per event (sender, action, receiver), newest first: her rose, then her
        // kiss, then his kiss.
        List<String> rows = Arrays.asList(s, "sends Rose to", h, s, "sends a kiss to", h, h, "sends a kiss to", s);
        click(R.id.btn_show_more);
        click(R.id.btn_activity);
        waitUntil(() -> texts().containsAll(rows));
        List<String> t = texts();
        // The nine texts starting one before "sends Rose to" must match in this order, which puts
        // the newest event first.
        assertEquals(rows, t.subList(t.indexOf("sends Rose to") - 1, t.indexOf("sends Rose to") + 8));
    }
}
