/*
 * Checks buying hearts. With a zero balance, changing the bottle opens BuyHeartsFragment. An
 * unpaid purchase shows "Purchase not completed" and leaves the server, the saved user and the
 * consumed flag untouched. A purchase marked paid raises both balances and sets its product's
 * consumed flag.
 */
package com.garravel.spinthebottle;

import com.garravel.spinthebottle.fragments.BuyHeartsFragment;
import com.garravel.spinthebottle.models.SPKUser;
import com.garravel.spinthebottle.utils.CommonUtils;
import com.garravel.spinthebottle.utils.LocalStorage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import billing.BillingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HeartsTest extends AppTest {
    @Test
    public void withoutHeartsABottleChangeOpensBuyHeartsWhereOnlyAPaidPurchaseAddsHearts() throws Exception {
        JsonObject me = signIn("female");
        // Sends gift 6 straight through the API to a new player so that the balance drops to 0
        // before the app is used.
        post(me, "/api/gift/send", "gift_id", "6", "to_user_id", "" + id(player("male")));
        BottleTest.openBottles();
        waitUntil(() -> SPKUser.getSavedUser().hearts == 0);
        // Picks the next bottle index modulo 6: current type 5 gives 0, so the choice always
        // differs from the current bottle.
        tap(R.id.gridView, (CommonUtils.getInstance().currentTable.bottle_type + 1) % 6);
        click(R.id.btn_change);
        waitUntil(() -> top() instanceof BuyHeartsFragment && top().isResumed());

        tap(R.id.listView, 0);
        assertEquals("Purchase not completed", ShadowToast.getTextOfLatestToast());
        // Gives any late request time to run before checking that nothing was credited.
        idleFor(500);
        assertEquals(0, info(me).get("hearts").getAsInt());
        assertEquals(0, SPKUser.getSavedUser().hearts.intValue());
        assertFalse(LocalStorage.getInstance().getFlagValue("is.consumed.prefs.hearts_10"));

        // Only the next purchase is marked paid, so row 2 is the one that credits hearts. The
        // balance goes from 0 to 120, and the hearts_100 consumed flag is set.
        BillingService.markNextPurchasePaid();
        tap(R.id.listView, 2);
        waitUntil(() -> SPKUser.getSavedUser().hearts == 120);
        assertEquals(120, info(me).get("hearts").getAsInt());
        assertTrue(LocalStorage.getInstance().getFlagValue("is.consumed.prefs.hearts_100"));
    }
}
