/*
 * Builds friendships at the server before sign-in: two incoming requests to the user and one
 * outgoing request from the user. It then opens the user's friends list from the profile. rows
 * turns each adapter row into text, so the list's order and header can be compared as a whole, and
 * atServer reads the same friendships back from the server. Each action is first tapped while the
 * server fails its path, which must show the error, and then tapped again to go through.
 */
package com.garravel.spinthebottle;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garravel.spinthebottle.fragments.MyFriendsFragment;
import com.garravel.spinthebottle.fragments.UserProfileFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class FriendsTest extends AppTest {
    @Test
    public void friendsComeFirstThenRequestsUnderAHeaderAndAcceptRefuseRemoveReachTheServer() throws Exception {
        JsonObject me = player("male"), b = player("female"), c = player("female"), d = player("female");
        post(b, "/api/friend/request", "to_user_id", "" + id(me));
        post(c, "/api/friend/request", "to_user_id", "" + id(me));
        post(me, "/api/friend/request", "to_user_id", "" + id(d));
        signIn(me);
        ProfileEditTest.openProfile();
        tapWhileServerFails("/api/friend/list", view(R.id.btn_view_friends));
        click(R.id.btn_view_friends);
        waitUntil(() -> top() instanceof MyFriendsFragment && ((ListView) in(R.id.listView)).getAdapter() != null);
        // With no friends yet, the header comes first and both incoming requests sit under it; the
        // user's own request to d is not listed.
        assertEquals(Arrays.asList("-", name(b) + "?", name(c) + "?"), rows());

        // Row 1 is b's request.
        tapWhileServerFails("/api/friend/response", row(1).findViewById(R.id.btn_accept));
        row(1).findViewById(R.id.btn_accept).performClick();
        // Once accepted, b moves above the header as a friend.
        waitUntil(() -> rows().equals(Arrays.asList(name(b), "-", name(c) + "?")));
        assertEquals("accept", atServer(me, b));
        // Tapping a friend's row opens her profile as a child dialog of the friends screen.
        tap(R.id.listView, 0);
        waitUntil(() -> shown(top(), UserProfileFragment.class) != null);
        View profile = shown(top(), UserProfileFragment.class).getView();
        assertEquals(name(b), ((TextView) profile.findViewById(R.id.tv_user_name)).getText().toString());
        profile.findViewById(R.id.btn_close).performClick();

        // Row 2 is c's request. Refusing it leaves no requests, so the header goes too.
        row(2).findViewById(R.id.btn_refuse).performClick();
        waitUntil(() -> rows().equals(Arrays.asList(name(b))));
        // A refused request leaves no friendship at the server.
        assertNull(atServer(me, c));
        // On a friend's row, the refuse button removes the friend.
        tapWhileServerFails("/api/friend/remove", row(0).findViewById(R.id.btn_refuse));
        row(0).findViewById(R.id.btn_refuse).performClick();
        waitUntil(() -> rows().isEmpty());
        assertNull(atServer(me, b));
        // The user's own request to d stays "request" through all of this.
        assertEquals("request", atServer(me, d));
    }

    /** The list's rows: a name ("?" after it when it can be accepted), "-" for the header. */
    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((ListView) in(R.id.listView)).getCount(); i++) {
            View row = row(i);
            // A visible accept button marks a request that can still be accepted.
            boolean accept = row.findViewById(R.id.btn_accept).getVisibility() == View.VISIBLE;
            rows.add(row.findViewById(R.id.layout_section_header).getVisibility() == View.VISIBLE ? "-"
                    : ((TextView) row.findViewById(R.id.tv_user_name)).getText() + (accept ? "?" : ""));
        }
        return rows;
    }

    private static View row(int i) {
        ListView list = in(R.id.listView);
        // Builds a fresh view from the adapter at index i instead of taking the ListView's child,
        // so rows that are not laid out can be read too.
        return list.getAdapter().getView(i, null, list);
    }

    /** The friendship's status at the server, null without one. */
    private static String atServer(JsonObject me, JsonObject other) {
        // Scans the user's list at the server for the other player's id; no match gives null.
        for (JsonElement f : post(me, "/api/friend/list").getAsJsonArray("friends")) {
            JsonObject friend = f.getAsJsonObject();
            if (friend.getAsJsonObject("user").get("user_id").getAsInt() == id(other)) return friend.get("status").getAsString();
        }
        return null;
    }
}
