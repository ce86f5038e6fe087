/*
 * Checks the achievement cards end to end: a player's own list from the game screen's button, and
 * another player's list from her profile after she has sent a gift.
 */
package com.garravel.spinthebottle;

import android.view.View;
import android.widget.LinearLayout;

import com.garravel.spinthebottle.fragments.AchievementsFragment;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AchievementsTest extends AppTest {
    /** Each card shown: its description and its first tier's progress. */
    static List<String> cards() {
        List<String> cards = new ArrayList<>();
        // With no dialog shown, the list is empty, so the comparison simply fails until the dialog
        // appears.
        if (shown(AchievementsFragment.class) == null) return cards;
        LinearLayout list = shown(AchievementsFragment.class).getView().findViewById(R.id.layout_achievements);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            cards.add(text(card, R.id.tv_description) + " " + text(card, R.id.tv_left_1));
        }
        return cards;
    }

    @Test
    public void gameScreenButtonShowsMyAchievements() throws Exception {
        signIn("male");
        click(R.id.btn_achievements);
        List<String> mine = Arrays.asList("Kiss other players 0/100", "Send gifts to other players 0/100",
                "Treat players to drinks 0/100", "Get kisses from other players 0/100", "Spend hearts on gifts and bottles 0/100");
        // The cards fill in after the server answers, which is why the test waits rather than
        // checking once.
        waitUntil(() -> cards().equals(mine));
    }

    @Test
    public void profileShowsThePlayersAchievements() throws Exception {
        JsonObject me = signIn("male");
        JsonObject her = atMyTable("female");
        // Her profile belongs to another player, so the dialog takes the getUserInfo path; the
        // expected cards count one gift sent and 10 hearts spent by her.
        post(her, "/api/gift/send", "gift_id", "6", "to_user_id", String.valueOf(id(me)), "message", "");
        openProfile(her).getView().findViewById(R.id.btn_achievements).performClick();
        List<String> hers = Arrays.asList("Kiss other players 0/100", "Send gifts to other players 1/100",
                "Treat players to drinks 0/100", "Get kisses from other players 0/100", "Spend hearts on gifts and bottles 10/100");
        waitUntil(() -> cards().equals(hers));
    }
}
