/*
 * Exercises the table list that the menu's change-table button opens. It covers lock icons on
 * private tables and joining a public table or a private one by tapping its row. It also covers
 * join-random, creating a table whose type follows its key's length, and the errors shown when the
 * list call fails or the session has ended. Each outcome is checked at the server through seatOf
 * and tableOf, and on screen through shows, which wants GameFragment on top with the title "Table
 * N". Rows are always found by table id, never by a fixed position.
 */
package com.garravel.spinthebottle;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garravel.spinthebottle.fragments.ChangeTableFragment;
import com.garravel.spinthebottle.fragments.GameFragment;
import com.garravel.spinthebottle.models.SPKTable;
import com.garravel.spinthebottle.utils.CommonUtils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TablesTest extends AppTest {
    @Test
    public void theListLocksPrivateTablesAndTappingAPublicOneSeatsTheUserThere() throws Exception {
        JsonObject me = signIn("male"), host = player("female");
        // Two tables made by other players, one public and one private with the key sesame; idOf
        // reads each new id from the create answer.
        int open = idOf(post(host, "/api/table/create", "type", "public"));
        int shut = idOf(post(player("male"), "/api/table/create", "type", "private", "secret_key", "sesame"));
        openTables();
        assertEquals(View.INVISIBLE, row(open).findViewById(R.id.iv_lock_icon).getVisibility());
        assertEquals(View.VISIBLE, row(shut).findViewById(R.id.iv_lock_icon).getVisibility());
        // The row is looked up by id because the list's order comes from the server's answer.
        tap(R.id.listView, position(open));
        waitUntil(() -> shows(open));
        assertEquals(open, seatOf(me));
        assertEquals(open, CommonUtils.getInstance().currentTable.table_id.intValue());
        assertTrue(texts().contains(name(host)));
    }

    @Test
    public void aPrivateTableJoinsOnlyWithItsKeyAnEmptyKeySendsNothingAWrongOneStays() throws Exception {
        JsonObject me = signIn("female");
        int before = seatOf(me);
        int shut = idOf(post(player("male"), "/api/table/create", "type", "private", "secret_key", "sesame"));
        openTables();
        tap(R.id.listView, position(shut));
        // The key dialog is kept so that, after an empty answer, the test can check that no newer
        // dialog has replaced it.
        AlertDialog keyDialog = ShadowAlertDialog.getLatestAlertDialog();
        answer("");
        assertSame(keyDialog, ShadowDialog.getLatestDialog()); // no progress: nothing sent
        tap(R.id.listView, position(shut));
        answer("wrong");
        // After a wrong key, wait for the latest dialog to close; the list must still be on top
        // and the seat must not change, at the server or in the app.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(top() instanceof ChangeTableFragment);
        assertEquals(before, seatOf(me));
        assertEquals(before, CommonUtils.getInstance().currentTable.table_id.intValue());
        // Each attempt taps the row again, because answering closes the key dialog.
        tap(R.id.listView, position(shut));
        answer("sesame");
        waitUntil(() -> shows(shut));
        assertEquals(shut, seatOf(me));
    }

    @Test
    public void joinRandomTakesAnotherPublicTable() throws Exception {
        JsonObject me = signIn("male");
        int before = seatOf(me);
        post(player("female"), "/api/table/create", "type", "public");
        openTables();
        click(R.id.btn_join_random);
        // Waits until the seat differs from the start and the game screen shows that new table.
        waitUntil(() -> seatOf(me) != before && shows(seatOf(me)));
        assertEquals("public", tableOf(me).get("type").getAsString());
        // The list call now fails, so opening the list again must show SERVER_ERROR.
        serverFails("/api/table/list");
        click(R.id.btn_menu);
        click(R.id.btn_change_table);
        waitForMessage(SERVER_ERROR);
        // the session ends at the server: the list shows its error
        server.failing = null;
        post(me, "/api/user/logout");
        click(R.id.btn_menu);
        click(R.id.btn_change_table);
        waitForMessage("ERROR_AUTH");
    }

    @Test
    public void aCreatedTableIsPrivateOnlyWithAKeyOfMoreThanFourCharacters() throws Exception {
        JsonObject me = signIn("female");
        // "abcde" has five characters and must give a private table; "abcd", with four, must give
        // a public one.
        assertEquals("private", create(me, "abcde"));
        assertEquals("public", create(me, "abcd"));
    }

    /** Creates a table through the app with that key; answers its type at the server. */
    private static String create(JsonObject me, String key) throws Exception {
        // The old seat lets the wait tell when the create has moved the user.
        int before = seatOf(me);
        openTables();
        click(R.id.btn_create_table);
        answer(key);
        waitUntil(() -> seatOf(me) != before && shows(seatOf(me)));
        return tableOf(me).get("type").getAsString();
    }

    private static void openTables() throws Exception {
        click(R.id.btn_menu);
        click(R.id.btn_change_table);
        // The adapter is awaited too, because position and row read from it and would fail while
        // it is still null.
        waitUntil(() -> top() instanceof ChangeTableFragment && ((ListView) in(R.id.listView)).getAdapter() != null);
    }

    /** Types the key into the dialog on screen and confirms. */
    private static void answer(String key) {
        // The dialog's custom view is its EditText, so the key is typed there and then the
        // positive button is clicked, as a user would do.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(key);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static int position(int tableId) {
        ListView list = in(R.id.listView);
        // Items are SPKTable; table_id is an Integer and is unboxed for the comparison with the
        // int id.
        for (int i = 0; i < list.getCount(); i++) {
            if (((SPKTable) list.getItemAtPosition(i)).table_id == tableId) return i;
        }
        // A table missing from the list fails the test with its id instead of returning -1.
        throw new AssertionError("table " + tableId + " not listed");
    }

    private static View row(int tableId) {
        ListView list = in(R.id.listView);
        // Builds a fresh row view from the adapter, so a row that is not on screen can still be
        // checked.
        return list.getAdapter().getView(position(tableId), null, list);
    }

    private static boolean shows(int tableId) {
        // True only when the game screen is on top and its table number reads "Table N", as "Table
        // 12" for id 12.
        return top() instanceof GameFragment
                && ((TextView) view(R.id.tv_table_number)).getText().toString().equals("Table " + tableId);
    }

    private static int idOf(JsonObject joined) {
        return joined.getAsJsonObject("table").get("table_id").getAsInt();
    }

    private static int seatOf(JsonObject player) {
        return info(player).get("table_id").getAsInt();
    }

    /** The player's table at the server (join-auto answers a seated player's own table). */
    private static JsonObject tableOf(JsonObject player) {
        return post(player, "/api/table/join-auto").getAsJsonObject("table");
    }
}
