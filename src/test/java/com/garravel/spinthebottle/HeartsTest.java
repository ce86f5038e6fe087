package com.garravel.spinthebottle;

import android.widget.GridView;

import com.garravel.spinthebottle.fragments.BuyHeartsFragment;
import com.garravel.spinthebottle.fragments.ChangeBottleFragment;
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
        post(me, "/api/gift/send", "gift_id", "6", "to_user_id", "" + id(player("male")));
        click(R.id.btn_menu);
        waitUntil(() -> SPKUser.getSavedUser().hearts == 0);
        click(R.id.btn_change_bottle);
        waitUntil(() -> top() instanceof ChangeBottleFragment && top().isResumed());
        int next = (CommonUtils.getInstance().currentTable.bottle_type + 1) % 6;
        GridView grid = in(R.id.gridView);
        grid.performItemClick(grid.getAdapter().getView(next, null, grid), next, next);
        in(R.id.btn_change).performClick();
        waitUntil(() -> top() instanceof BuyHeartsFragment && top().isResumed());

        tapRow(0);
        assertEquals("Purchase not completed", ShadowToast.getTextOfLatestToast());
        idleFor(500);
        assertEquals(0, hearts(me));
        assertEquals(0, SPKUser.getSavedUser().hearts.intValue());
        assertFalse(LocalStorage.getInstance().getFlagValue("is.consumed.prefs.hearts_10"));

        BillingService.markNextPurchasePaid();
        tapRow(2);
        waitUntil(() -> SPKUser.getSavedUser().hearts == 120);
        assertEquals(120, hearts(me));
        assertTrue(LocalStorage.getInstance().getFlagValue("is.consumed.prefs.hearts_100"));
    }

    private static int hearts(JsonObject me) {
        return post(me, "/api/user/my-info").getAsJsonObject("user").get("hearts").getAsInt();
    }
}
