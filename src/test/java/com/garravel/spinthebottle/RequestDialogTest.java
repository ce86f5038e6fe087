/*
 * Drives the friend-request and table-invite dialogs. A second player acts through the server, and
 * the test waits until FriendRequestFragment or TableInviteFragment shows her name. It then taps
 * accept or refuse and checks the server's state and that the dialog has closed. It also checks
 * that the server-error message appears when the answering call is made to fail. friendRequest and
 * invite return the open dialog's view so that the caller can tap its buttons.
 */
package com.garravel.spinthebottle;

import android.view.View;

import com.garravel.spinthebottle.fragments.FriendRequestFragment;
import com.garravel.spinthebottle.fragments.TableInviteFragment;
import com.garravel.spinthebottle.utils.CommonUtils;
import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RequestDialogTest extends AppTest {
    static int tableOf(JsonObject player) {
        // Reads table_id from the user object in the my-info answer.
        return post(player, "/api/user/my-info").getAsJsonObject("user").get("table_id").getAsInt();
    }

    /** Another player asks the user to be friends: the dialog that opens, with the asker's name. */
    static View friendRequest(JsonObject me, JsonObject her) throws Exception {
        post(her, "/api/friend/request", "to_user_id", String.valueOf(id(me)));
        // The dialog opens only after the server's event reaches the app, so the test polls for it
        // instead of looking it up at once.
        waitUntil(() -> shown(FriendRequestFragment.class) != null);
        View dialog = shown(FriendRequestFragment.class).getView();
        assertEquals(name(her), text(dialog, R.id.tv_user_name));
        return dialog;
    }

    @Test
    public void friendRequestIsAccepted() throws Exception {
        JsonObject me = signIn("male");
        JsonObject her = player("female");
        friendRequest(me, her).findViewById(R.id.btn_accept).performClick();
        // Acceptance is checked from her side: her friend list must hold an entry whose status is
        // now accept.
        waitUntil(() -> post(her, "/api/friend/list").toString().contains("\"status\":\"accept\""));
        assertNull(shown(FriendRequestFragment.class));
        // A second request, from a new player, opens a fresh dialog for the failing case.
        View dialog = friendRequest(me, player("female"));
        serverFails("/api/friend/response");
        dialog.findViewById(R.id.btn_accept).performClick();
        // With the response call failing, tapping accept must end in the SERVER_ERROR message.
        waitForMessage(SERVER_ERROR);
    }

    @Test
    public void friendRequestIsRefused() throws Exception {
        JsonObject me = signIn("male");
        JsonObject her = atMyTable("female");
        ProfileTest.loadFriendList();
        friendRequest(me, her).findViewById(R.id.btn_refuse).performClick();
        // Refusal removes the request: her list must become empty, not keep a refused entry.
        waitUntil(() -> post(her, "/api/friend/list").getAsJsonArray("friends").size() == 0);
        assertNull(shown(FriendRequestFragment.class));
        // Lets pending work on the main looper run for 300 ms before her profile is opened.
        idleFor(300);
        // not friends: her profile offers Add friend
        assertEquals(View.VISIBLE, openProfile(her).getView().findViewById(R.id.btn_request_friend).getVisibility());
    }

    @Test
    public void aRequestOrInviteOnScreenWhenTheScreenTurnsLeavesTheGameShowing() throws Exception {
        JsonObject me = signIn("male");
        JsonObject her = player("female");
        // Passes if nothing throws while the screen turns with a friend request open and again
        // with an invite open, and if the invite dialog still opens with her name and table.
        friendRequest(me, her);
        rotate();
        int table = post(her, "/api/table/create", "title", "", "type", "public").getAsJsonObject("table").get("table_id").getAsInt();
        invite(me, her, table);
        rotate();
    }

    /** Another player at a table of her own invites the user: the dialog that opens. */
    static View invite(JsonObject me, JsonObject her, int table) throws Exception {
        post(her, "/api/table/invite", "to_user_id", String.valueOf(id(me)));
        waitUntil(() -> shown(TableInviteFragment.class) != null);
        View dialog = shown(TableInviteFragment.class).getView();
        assertEquals(name(her), text(dialog, R.id.tv_user_name));
        // The text names the table by its id, as "invited you to join table 7" for table 7.
        assertEquals("invited you to join table " + table, text(dialog, R.id.tv_table_info));
        return dialog;
    }

    @Test
    public void acceptedInviteSeatsTheUserAtTheInvitersTable() throws Exception {
        JsonObject me = signIn("male");
        JsonObject her = player("female");
        int table = post(her, "/api/table/create", "title", "", "type", "public").getAsJsonObject("table").get("table_id").getAsInt();
        invite(me, her, table).findViewById(R.id.btn_accept).performClick();
        // Both checks read the screen texts: the game view titled "Table N" and her name among the
        // players.
        waitUntil(() -> texts().contains("Table " + table) && texts().contains(name(her)));
        // The seat is confirmed at the server and in the app's own currentTable, so the two cannot
        // disagree unnoticed.
        assertEquals(table, tableOf(me));
        assertEquals(table, (int) CommonUtils.getInstance().currentTable.table_id);
        assertNull(shown(TableInviteFragment.class));
    }

    @Test
    public void refusedInviteClosesAndTheUserStays() throws Exception {
        JsonObject me = signIn("male");
        // The starting seat: neither the refusal nor the failed join may change it.
        int mine = tableOf(me);
        JsonObject her = player("female");
        int table = post(her, "/api/table/create", "title", "", "type", "public").getAsJsonObject("table").get("table_id").getAsInt();
        invite(me, her, table).findViewById(R.id.btn_refuse).performClick();
        waitUntil(() -> shown(TableInviteFragment.class) == null);
        assertEquals(mine, tableOf(me));
        // With join failing, accepting must show SERVER_ERROR and leave the seat as it was.
        serverFails("/api/table/join");
        invite(me, her, table).findViewById(R.id.btn_accept).performClick();
        waitForMessage(SERVER_ERROR);
        assertEquals(mine, tableOf(me));
    }
}
