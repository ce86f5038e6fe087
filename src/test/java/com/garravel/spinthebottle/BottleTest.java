/*
 * Checks the Change bottle screen against the test server: players are made and seated through
 * direct API posts, then the app is signed in and driven by taps. The server's bottle for a table
 * is read back through bottleAtServer, and hearts are compared both at the server (my-info) and in
 * the saved user. openBottles must run after signIn, since it taps the game screen's menu and
 * waits until the bottle screen is resumed on top.
 */
package com.garravel.spinthebottle;

import android.content.res.TypedArray;
import android.widget.ImageView;
import android.widget.TextView;

import com.garravel.spinthebottle.fragments.ChangeBottleFragment;
import com.garravel.spinthebottle.fragments.GameFragment;
import com.garravel.spinthebottle.models.SPKUser;
import com.garravel.spinthebottle.utils.CommonUtils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BottleTest extends AppTest {
    @Test
    public void theCurrentBottleIsPreselectedAndAChangeCostsOneHeartAndShowsOnTheTable() throws Exception {
        // Both players are made before sign-in. She joins the private table with the same secret
        // key, so both genders already sit there when the app starts, which the bottle needs in
        // order to show.
        JsonObject me = player("male"), her = player("female");
        String table = "" + post(me, "/api/table/create", "type", "private", "secret_key", "ours")
                .getAsJsonObject("table").get("table_id").getAsInt();
        post(her, "/api/table/join", "table_id", table, "secret_key", "ours");
        signIn(me);
        waitUntil(() -> view(R.id.iv_bottle).isShown());
        int hearts = SPKUser.getSavedUser().hearts;
        // Read before the screen opens. The grid must preselect this index, and the tap below
        // chooses the one after it.
        int current = bottleAtServer(me);
        String[] names = activity.getResources().getStringArray(R.array.bottle_names);
        openBottles();
        assertEquals(names[current], ((TextView) view(R.id.tv_selected_bottle_name)).getText().toString());
        // Wraps to 0 past the last name: with 6 names, a current bottle 5 chooses 0.
        int next = (current + 1) % names.length;
        tap(R.id.gridView, next);
        click(R.id.btn_change);
        // The screen closes back to the game once the server accepts the change.
        waitUntil(() -> top() instanceof GameFragment);
        assertEquals(next, bottleAtServer(me));
        // A change costs one heart, counted both at the server and in the stored user.
        assertEquals(hearts - 1, info(me).get("hearts").getAsInt());
        assertEquals(hearts - 1, SPKUser.getSavedUser().hearts.intValue());
        TypedArray images = activity.getResources().obtainTypedArray(R.array.bottle_images);
        // The image is matched by its resource id at index next of bottle_images, the same order
        // as bottle_names.
        waitUntil(() -> shadowOf(((ImageView) view(R.id.iv_bottle)).getDrawable()).getCreatedFromResId()
                == images.getResourceId(next, -1) && view(R.id.iv_bottle).isShown());
    }

    @Test
    public void aChangeTheServerRefusesShowsItsErrorAndKeepsTheScreenAndTheHearts() throws Exception {
        JsonObject me = signIn("female");
        String him = "" + id(player("male"));
        post(me, "/api/hearts/add", "hearts", "1");
        openBottles();
        // The menu tap in openBottles reloads the profile, so the saved user reaches 11 only after
        // the added heart is in.
        waitUntil(() -> SPKUser.getSavedUser().hearts == 11);
        // the hearts go elsewhere: the saved 11 are out of date
        post(me, "/api/gift/send", "gift_id", "6", "to_user_id", him);
        post(me, "/api/gift/send", "gift_id", "1", "to_user_id", him);
        int current = CommonUtils.getInstance().currentTable.bottle_type;
        // Picks the bottle after the current one, wrapping at 6.
        tap(R.id.gridView, (current + 1) % 6);
        click(R.id.btn_change);
        // The server's error code shows as the toast text, unchanged.
        waitUntil(() -> "ERROR_NOT_ENOUGH_HEARTS".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(top() instanceof ChangeBottleFragment);
        // A refused change leaves the table's bottle and the saved hearts as they were, though the
        // saved 11 no longer match the server.
        assertEquals(current, CommonUtils.getInstance().currentTable.bottle_type.intValue());
        assertEquals(11, SPKUser.getSavedUser().hearts.intValue());
        // The same tap now gets HTTP 500 and must also keep the screen open.
        serverFails("/api/game/change-bottle");
        click(R.id.btn_change);
        waitForMessage(SERVER_ERROR);
        assertTrue(top() instanceof ChangeBottleFragment);
    }

    /** Opens Change bottle from the drawer (the menu button also reloads my profile). */
    static void openBottles() throws Exception {
        click(R.id.btn_menu);
        click(R.id.btn_change_bottle);
        waitUntil(() -> top() instanceof ChangeBottleFragment && top().isResumed());
    }

    private static int bottleAtServer(JsonObject me) {
        // Reads the bottle_type of the table that join-auto answers with, taken here as the
        // player's own table.
        return post(me, "/api/table/join-auto").getAsJsonObject("table").get("bottle_type").getAsInt();
    }
}
