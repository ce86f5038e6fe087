/*
 * Robolectric tests for sending a gift from another player's profile. sendGift drives the screens:
 * it opens her profile, then the gift grid, then Send. giftsAt and post read the server's copy of
 * a player. The tests check four things: the heart balance in the saved user and on the server,
 * the gift drawn at her seat, the gift still being there after a kiss turn, and that too few
 * hearts opens BuyHeartsFragment and sends nothing. serverFails makes one path fail, and the error
 * message must then show while hearts stay unchanged.
 */
package com.garravel.spinthebottle;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.garravel.spinthebottle.fragments.BuyHeartsFragment;
import com.garravel.spinthebottle.fragments.GiftSendFragment;
import com.garravel.spinthebottle.models.SPKGift;
import com.garravel.spinthebottle.models.SPKUser;
import com.garravel.spinthebottle.utils.CommonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class GiftTest extends AppTest {
    /** From the player's seat: profile, Send gift, pick the gift by title, Send. */
    static void sendGift(JsonObject to, String title) throws Exception {
        openProfile(to).getView().findViewById(R.id.btn_send_gift).performClick();
        // Waits for the dialog and also for the grid to have child views, because getChildAt below
        // returns null until the grid has laid out its items.
        waitUntil(() -> shown(GiftSendFragment.class) != null
                && ((GridView) shown(GiftSendFragment.class).getView().findViewById(R.id.gridView)).getChildCount() > 0);
        View dialog = shown(GiftSendFragment.class).getView();
        GridView grid = dialog.findViewById(R.id.gridView);
        // Finds the grid position by matching the title against the catalogue held by CommonUtils.
        // This relies on the grid showing the catalogue in the same order. An unknown title walks
        // off the end of the list and get throws.
        int i = 0;
        while (!CommonUtils.getInstance().gifts.get(i).title.equals(title)) i++;
        // Selects position i, with the position also passed as the item id, before Send is
        // pressed.
        grid.performItemClick(grid.getChildAt(i), i, i);
        dialog.findViewById(R.id.btn_send).performClick();
    }

    /**
     * Reads her active gifts from the server's my-info reply rather than from the app's state.
     */
    static JsonArray giftsAt(JsonObject player) {
        return post(player, "/api/user/my-info").getAsJsonObject("user").getAsJsonArray("active_gifts");
    }

    @Test
    public void giftIsSentHeartsDeductedAndShownAtHerSeat() throws Exception {
        JsonObject me = signIn("male");
        JsonObject her = atMyTable("female");
        // With the gift list failing, opening Send gift must show the server error. The dialog is
        // then closed so the next sendGift opens a fresh one.
        serverFails("/api/gift/list");
        openProfile(her).getView().findViewById(R.id.btn_send_gift).performClick();
        waitForMessage(SERVER_ERROR);
        shown(GiftSendFragment.class).getView().findViewById(R.id.btn_close).performClick();
        // Clears the failing path so the send below reaches the server.
        server.failing = null;
        sendGift(her, "Rose");
        // After one Rose the saved user holds 8 hearts, and the server's count is checked to
        // match.
        waitUntil(() -> SPKUser.getSavedUser().hearts == 8);
        assertEquals(8, post(me, "/api/user/my-info").getAsJsonObject("user").get("hearts").getAsInt());
        assertEquals("Rose", giftsAt(her).get(0).getAsJsonObject().get("title").getAsString());
        ImageView shownGift = seat(her).findViewById(R.id.iv_gift_1_2);
        // Waits until the seat's gift image view holds something other than a ColorDrawable, that
        // is, until the gift picture has been set.
        waitUntil(() -> !(shownGift.getDrawable() instanceof ColorDrawable));
        // Lets pending main-thread work run before the seat's player model is read.
        idleFor(500);
        assertEquals("[Rose]", titles(seat(her).player.active_gifts));
        // A failing send must show the error and leave the balance at 8, so no hearts are taken
        // for a gift that was not sent.
        serverFails("/api/gift/send");
        sendGift(her, "Rose");
        waitForMessage(SERVER_ERROR);
        assertEquals(8, SPKUser.getSavedUser().hearts.intValue());
    }

    /**
     * Joins the titles with ", " inside brackets: one Rose gives "[Rose]", Rose then Kiss gives
     * "[Rose, Kiss]", and an empty list gives "[]".
     */
    static String titles(List<SPKGift> gifts) {
        StringBuilder s = new StringBuilder();
        for (SPKGift g : gifts) s.append(s.length() == 0 ? "" : ", ").append(g.title);
        return "[" + s + "]";
    }

    @Test
    public void giftStaysAtTheSeatThroughTheNextTurn() throws Exception {
        JsonObject him = player("male"), her = player("female");
        // He creates a public table and she joins it through the API. The app then signs in a new
        // male player, who sends her the Rose.
        String table = post(him, "/api/table/create", "title", "", "type", "public").getAsJsonObject("table").get("table_id").getAsString();
        post(her, "/api/table/join", "table_id", table);
        signIn("male");
        sendGift(her, "Rose");
        waitUntil(() -> titles(seat(her).player.active_gifts).equals("[Rose]"));
        // He spins and both answer the kiss prompt, with him accepting and her declining, so the
        // turn ends without any taps in the app.
        post(him, "/api/game/spin");
        waitUntil(() -> texts().contains(activity.getString(R.string.Wait_while_others_kissing)));
        post(him, "/api/game/kiss", "kiss", "1");
        post(her, "/api/game/kiss", "kiss", "0");
        waitUntil(() -> { // the table is redrawn 2 s after the turn's result
            // Advances the main looper 100 ms on each check so the delayed redraw can run. Her
            // kiss_count reaching 1 marks that the redraw has happened.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return seat(her).player.kiss_count == 1;
        });
        assertEquals("[Rose]", titles(seat(her).player.active_gifts));
    }

    @Test
    public void tooFewHeartsOpensBuyHeartsAndSendsNothing() throws Exception {
        signIn("male");
        JsonObject her = atMyTable("female");
        // The Crown is expected to spend every heart, bringing the saved balance to 0.
        sendGift(her, "Crown");
        waitUntil(() -> SPKUser.getSavedUser().hearts == 0);
        List<SPKGift> catalogue = CommonUtils.getInstance().gifts;
        sendGift(her, "Kiss");
        // The catalogue list is the same object after the Kiss attempt, so the gift list was not
        // reloaded.
        assertSame(catalogue, CommonUtils.getInstance().gifts);
        waitUntil(() -> ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BuyHeartsFragment);
        // On the server she still holds only the Crown.
        assertEquals(1, giftsAt(her).size());
    }
}
