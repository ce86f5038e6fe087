/*
 * Tests the most-kissed ranking. Two players kiss once at a private table set up through the API,
 * and she uploads a small image. The app then opens the ranking from the menu, and the test checks
 * the order by kiss count and the footer showing the player's own name, rank and count. Tapping
 * her row opens her profile and full-size photo, and tapping his own row gives a toast. A failing
 * stats request must show the server error.
 */
package com.garravel.spinthebottle;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garravel.spinthebottle.fragments.FullImageFragment;
import com.garravel.spinthebottle.fragments.MostKissedFragment;
import com.garravel.spinthebottle.fragments.UserProfileFragment;
import com.garravel.spinthebottle.models.SPKUser;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MostKissedTest extends AppTest {
    @Test
    public void kissersAreRankedWithMyOwnFooterAndARowOpensThePlayersProfileOrTheItsYouMessage() throws Exception {
        JsonObject me = player("male"), her = player("female");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 37 by 23 PNG, sent as base64, so that the width of 37 later identifies her
        // picture.
        ImageIO.write(new BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB), "png", png);
        post(her, "/api/user/update-profile", "image_file", Base64.getEncoder().encodeToString(png.toByteArray()));
        // she and I kiss at a table of our own
        String table = "" + post(me, "/api/table/create", "type", "private", "secret_key", "us")
                .getAsJsonObject("table").get("table_id").getAsInt();
        // She joins the private table with the same secret key that it was created with.
        post(her, "/api/table/join", "table_id", table, "secret_key", "us");
        // One spin and two accepted kisses give each of them a kiss_count of 1.
        post(me, "/api/game/spin");
        post(her, "/api/game/kiss", "kiss", "1");
        post(me, "/api/game/kiss", "kiss", "1");
        signIn(me);

        click(R.id.btn_menu);
        // Opening the menu refreshes the saved user, and the wait holds until his count reads 1.
        waitUntil(() -> SPKUser.getSavedUser().kiss_count == 1);
        click(R.id.btn_most_kissed);
        waitUntil(() -> top() instanceof MostKissedFragment && ((ListView) in(R.id.listView)).getAdapter() != null);
        ListView list = in(R.id.listView);
        int mine = -1, hers = -1;
        // Checks that kiss counts never rise down the list and records both players' rows. If a
        // player is missing, the index stays -1 and the later tap cannot hit that row.
        for (int i = 0; i < list.getCount(); i++) {
            SPKUser user = (SPKUser) list.getItemAtPosition(i);
            if (i > 0) assertTrue(user.kiss_count <= ((SPKUser) list.getItemAtPosition(i - 1)).kiss_count);
            if (user.user_id == id(me)) mine = i;
            if (user.user_id == id(her)) hers = i;
        }
        ViewGroup screen = (ViewGroup) top().getView();
        // The footer with his own stats is the last child of the fragment's root view.
        View footer = screen.getChildAt(screen.getChildCount() - 1);
        assertEquals(info(me).get("username").getAsString(), text(footer, R.id.tv_user_name));
        assertEquals(info(me).get("rank").getAsString(), text(footer, R.id.tv_user_rank));
        assertEquals("1", text(footer, R.id.tv_kiss_count));

        // Her row opens a UserProfileFragment shown from the top fragment, and its magnify button
        // opens her picture.
        tap(R.id.listView, hers);
        waitUntil(() -> shown(top(), UserProfileFragment.class) != null);
        UserProfileFragment profile = shown(top(), UserProfileFragment.class);
        assertEquals(name(her), text(profile.getView(), R.id.tv_user_name));
        profile.getView().findViewById(R.id.btn_magnify).performClick();
        waitUntil(() -> shown(profile, FullImageFragment.class) != null && ((ImageView) shown(profile, FullImageFragment.class)
                .getView().findViewById(R.id.iv_full_image)).getDrawable() instanceof BitmapDrawable);
        ImageView full = shown(profile, FullImageFragment.class).getView().findViewById(R.id.iv_full_image);
        // A width of 37 proves that the full view shows her uploaded image.
        assertEquals(37, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());

        // His own row gives a toast instead of a profile.
        tap(R.id.listView, mine);
        assertEquals("That is you. Open My profile from the menu.", ShadowToast.getTextOfLatestToast());
        // Reopening the ranking with the stats path failing must show the server error.
        serverFails("/api/stats/most-kissed");
        click(R.id.btn_menu);
        click(R.id.btn_most_kissed);
        waitForMessage(SERVER_ERROR);
    }
}
