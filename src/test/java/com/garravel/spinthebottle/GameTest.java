/*
 * Plays the game screen against the test server. The user is signed in, and the other players are
 * seated and moved through API posts whose effects return over the socket. The @Before hook
 * records every media source the app opens in soundsPlayed, so the sound test can count plays.
 * Seats are found by the player's id through seatShown and kissesAt, and table reads the current
 * table id from CommonUtils.
 */
package com.garravel.spinthebottle;

import android.app.Service;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.garravel.spinthebottle.services.SocketService;
import com.garravel.spinthebottle.utils.CommonUtils;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The table, spin and kiss, live table events and the sound switch. */
public class GameTest extends AppTest {
    /**
     * One entry per media source the app opens. JUnit makes a new instance for each test, so the
     * list starts empty every time.
     */
    final List<Object> soundsPlayed = new ArrayList<>();

    @Before
    public void countSounds() {
        // JUnit runs the base class's @Before first, so this provider replaces it. It still
        // returns media info, so create gives a player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            soundsPlayed.add(source);
            return new ShadowMediaPlayer.MediaInfo(250, 0);
        });
    }

    static String table() {
        return String.valueOf(CommonUtils.getInstance().currentTable.table_id);
    }

    /** The kiss count shown at the player's seat, null if not seated. */
    static String kissesAt(JsonObject player) {
        // Null while the player has no seat shown, so tests can wait for a seat to appear or
        // vanish.
        View seat = seatShown(player);
        return seat == null ? null : text(seat, R.id.tv_player_kiss_count);
    }

    static boolean shown(int id) {
        return view(id).isShown();
    }

    @Test
    public void theTableShowsItsNumberSeatsAndBottleOnceBothGendersSit() throws Exception {
        JsonObject me = signIn("male");
        // Alone at the table, the user sees the waiting note and no bottle.
        assertTrue(texts().contains("Table " + table()));
        assertEquals("0", kissesAt(me));
        assertTrue(texts().contains(activity.getString(R.string.Waiting_for_opposite_gender)));
        assertFalse(shown(R.id.iv_bottle));

        JsonObject her = atMyTable("female");
        // Her seat with 0 kisses and the spin note mean both genders now sit, so the bottle shows
        // and the waiting note goes.
        waitUntil(() -> "0".equals(kissesAt(her)) && shown(R.id.tv_spin_note));
        assertTrue(shown(R.id.iv_bottle));
        assertFalse(shown(R.id.tv_waiting));
    }

    @Test
    public void theSpinnerSpinsAndBothKiss() throws Exception {
        JsonObject me = signIn("male");
        JsonObject her = atMyTable("female");
        waitUntil(() -> shown(R.id.tv_spin_note));

        ((View) view(R.id.iv_bottle).getParent()).performClick();
        waitUntil(() -> shown(R.id.btn_kiss));
        // With only her across the table, the spin's target must be her id.
        assertEquals(id(her), CommonUtils.getInstance().currentTarget.user_id.intValue());
        click(R.id.btn_kiss);
        // The user's own kiss shows the right kiss image; hers, below, shows the left one.
        waitUntil(() -> shown(R.id.iv_kiss_right));
        post(her, "/api/game/kiss", "kiss", "1");
        waitUntil(() -> shown(R.id.iv_kiss_left));
        // Both kissed, so each seat's count goes from 0 to 1.
        waitUntil(() -> "1".equals(kissesAt(her)) && "1".equals(kissesAt(me)));

        // the next turn is hers: she spins to me and I refuse
        waitUntil(() -> !shown(R.id.tv_will_kiss) && shown(R.id.iv_bottle));
        post(her, "/api/game/spin");
        waitUntil(() -> shown(R.id.btn_refuse));
        // A refusal gives her no kiss: she kissed, so the user's count goes to 2 and hers stays at
        // 1.
        click(R.id.btn_refuse);
        post(her, "/api/game/kiss", "kiss", "1");
        waitUntil(() -> "2".equals(kissesAt(me)));
        assertEquals("1", kissesAt(her));
    }

    @Test
    public void aSpinTheServerRefusesIsNotYourTurn() throws Exception {
        JsonObject me = signIn("female");
        JsonObject him = atMyTable("male");
        waitUntil(() -> shown(R.id.tv_spin_note));

        // a server error is not your turn, and the next tap asks again
        for (int tap = 0; tap < 2; tap++) {
            // Set on every pass, because serverFails also resets the toasts, so the wait sees a
            // new message and not the previous one.
            serverFails("/api/game/spin");
            ((View) view(R.id.iv_bottle).getParent()).performClick();
            waitForMessage(activity.getString(R.string.Not_your_turn));
        }
        // the server has the spin already when the tap reaches it (its event may come before or after the answer)
        serverFails(null);
        post(me, "/api/game/spin");
        ((View) view(R.id.iv_bottle).getParent()).performClick();
        waitForMessage(activity.getString(R.string.Not_your_turn));
    }

    @Test
    public void otherPlayersJoiningChangingTheBottleAndLeavingShowWithoutATap() throws Exception {
        JsonObject me = signIn("male");
        JsonObject her = atMyTable("female");
        waitUntil(() -> kissesAt(her) != null && shown(R.id.iv_bottle));

        post(her, "/api/game/change-bottle", "bottle_type", "3");
        TypedArray bottles = activity.getResources().obtainTypedArray(R.array.bottle_images);
        // Resource id at index 3 of bottle_images, matching the bottle_type 3 she set.
        int bottle = bottles.getResourceId(3, 0);
        waitUntil(() -> shadowOf(((ImageView) view(R.id.iv_bottle)).getDrawable()).getCreatedFromResId() == bottle);

        // a socket service started again while its socket still connects takes each event once
        ServiceController<? extends Service> socket = services.stream().filter(s -> s.get() instanceof SocketService).findFirst().get();
        socket.destroy();
        services.remove(socket);
        // The old service is destroyed and one new service gets two start commands (ids 1 and 2);
        // the idle lets its socket connect.
        services.add(Robolectric.buildService(SocketService.class).create().startCommand(0, 1).startCommand(0, 2));
        idleFor(1000);
        post(her, "/api/gift/send", "gift_id", "1", "to_user_id", "" + id(me));
        waitUntil(() -> seat(me).player.active_gifts != null && !seat(me).player.active_gifts.isEmpty());
        idleFor(500);
        // After a further 500 ms the gift is still counted once, not twice.
        assertEquals(1, seat(me).player.active_gifts.size());

        // Creating a table elsewhere takes her away from this one, so her seat goes and the
        // waiting note returns.
        post(her, "/api/table/create", "title", "elsewhere", "type", "public");
        waitUntil(() -> kissesAt(her) == null && shown(R.id.tv_waiting));
        assertTrue(texts().contains(activity.getString(R.string.Waiting_for_opposite_gender)));
    }

    @Test
    public void soundPlaysOnlyWhenSwitchedOnAndTheChoiceIsKept() throws Exception {
        signIn("male");
        JsonObject her = atMyTable("female");
        CheckBox sound = view(R.id.btn_sound);
        // The switch starts on, so her first message must play a sound.
        assertTrue(sound.isChecked());
        // each message reloads the chat list: one load at a time, or an older answer may land last
        ChatTest.loaded();
        post(her, "/api/chat/send", "message", "hello");
        waitUntil(() -> soundsPlayed.size() > 0);
        ChatTest.loaded();

        sound.performClick();
        // Taken after switching off: no further message may add to this count.
        int played = soundsPlayed.size();
        post(her, "/api/chat/send", "message", "again");
        // Two rows in the list mean her second message has arrived.
        waitUntil(() -> ((ListView) view(R.id.listView)).getAdapter().getCount() == 2);
        // Gives a sound that would follow the message time to be recorded.
        idleFor(200);
        assertEquals(played, soundsPlayed.size());

        // Launching again must restore the stored choice, so the switch starts off.
        launch();
        waitUntil(() -> view(R.id.btn_sound) != null);
        assertFalse(((CheckBox) view(R.id.btn_sound)).isChecked());
    }
}
