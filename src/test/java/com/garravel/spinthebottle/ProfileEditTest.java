/*
 * Tests editing one's own profile from the menu. Name, gender and age are saved at the server, in
 * the saved user and at the table. An empty name or an out-of-range age makes a field shake and
 * sends nothing. A photo picked through the chooser dialog shows at once and in full view, then is
 * uploaded and later reloaded from its URL. Native graphics mode lets the picked PNG decode into a
 * real bitmap.
 */
package com.garravel.spinthebottle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.garravel.spinthebottle.fragments.FullImageFragment;
import com.garravel.spinthebottle.fragments.GameFragment;
import com.garravel.spinthebottle.fragments.MyProfileFragment;
import com.garravel.spinthebottle.models.SPKUser;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native graphics: a picked photo is a real image, so its upload is a real PNG. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileEditTest extends AppTest {
    @Test
    public void nameGenderAndAgeAreSavedAtTheServerInTheAppAndOnTheTable() throws Exception {
        JsonObject me = signIn("male");
        openProfile();
        // The form opens filled with the player's name, male gender and age 25.
        assertEquals(name(me), text(R.id.et_profile_name));
        assertTrue(((RadioButton) view(R.id.radio_male)).isChecked());
        assertEquals("25", text(R.id.et_profile_age));
        // Appending the player id keeps the new name unique, so the table text check matches only
        // this player.
        String name = "Romeo" + id(me);
        type(R.id.et_profile_name, name);
        click(R.id.radio_female);
        type(R.id.et_profile_age, "91");
        click(R.id.btn_save);
        waitUntil(() -> name.equals(SPKUser.getSavedUser().username));
        JsonObject user = info(me);
        assertEquals(name, user.get("username").getAsString());
        assertEquals("female", user.get("gender").getAsString());
        assertEquals(91, user.get("age").getAsInt());
        assertEquals("female", SPKUser.getSavedUser().gender);
        assertEquals(91, SPKUser.getSavedUser().age.intValue());
        // With the update failing, the test waits for the message shown after a second save.
        serverFails("/api/user/update-profile");
        click(R.id.btn_save);
        waitForMessage("");
        in(R.id.btn_close).performClick();
        // Closing the profile returns to the game, where the new name now shows at the table.
        waitUntil(() -> top() instanceof GameFragment && texts().contains(name));
    }

    @Test
    public void anEmptyNameOrAnAgeOutside18To91IsShakenAndNothingIsSent() throws Exception {
        JsonObject me = signIn("female");
        openProfile();
        EditText name = view(R.id.et_profile_name), age = view(R.id.et_profile_age);
        // a long age is cut to two digits: 17
        for (String[] c : new String[][] {{"", "40"}, {"Juliet", "17000000000"}, {"Juliet", "92"}}) {
            // Clears any earlier shake so that each case's animation check stands alone.
            name.clearAnimation();
            age.clearAnimation();
            name.setText(c[0]);
            age.setText(c[1]);
            click(R.id.btn_save);
            assertEquals(c[0].isEmpty(), name.getAnimation() != null);
            assertEquals(!c[0].isEmpty(), age.getAnimation() != null);
        }
        // After time for any request, the server still holds age 25 and the original name.
        idleFor(500);
        assertEquals(25, info(me).get("age").getAsInt());
        assertEquals(name(me), info(me).get("username").getAsString());
    }

    @Test
    public void aPhotoPickedFromTheGalleryShowsFullThenIsUploadedAndShownFromItsUrl() throws Exception {
        JsonObject me = signIn("male");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // A 300 by 200 PNG in the app's cache dir, whose sizes identify it after the pick and
        // after the upload.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
        openProfile();
        click(R.id.iv_profile_image_frame);
        // The second item of the chooser dialog starts an activity for result. The file's URI is
        // returned to it as the picked data.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Bitmap picked = bitmap(view(R.id.iv_profile_image));
        assertEquals(300, picked.getWidth());
        click(R.id.btn_magnify);
        waitUntil(() -> shown(top(), FullImageFragment.class) != null);
        // The full view shows the very same bitmap object, not a fresh decode.
        assertSame(picked, bitmap(shown(top(), FullImageFragment.class).getView().findViewById(R.id.iv_full_image)));

        click(R.id.btn_save);
        waitUntil(() -> !SPKUser.getSavedUser().userimage.isEmpty());
        String url = info(me).get("userimage").getAsString();
        assertEquals(url, SPKUser.getSavedUser().userimage);
        // Fetching the stored URL gives back an image 200 high, so the upload kept the photo's
        // size.
        assertEquals(200, ImageIO.read(new URL(url)).getHeight());
        in(R.id.btn_close).performClick();
        waitUntil(() -> top() instanceof GameFragment);
        openProfile();
        // Reopening the profile loads the picture again, so the test waits until a bitmap 300 wide
        // is set.
        waitUntil(() -> bitmap(view(R.id.iv_profile_image)) != null && bitmap(view(R.id.iv_profile_image)).getWidth() == 300);
    }

    static void openProfile() throws Exception {
        click(R.id.btn_menu);
        click(R.id.btn_my_profile);
        // Waits until MyProfileFragment is on top and resumed before its views are used.
        waitUntil(() -> top() instanceof MyProfileFragment && top().isResumed());
    }

    private static String text(int id) {
        return ((EditText) view(id)).getText().toString();
    }

    private static Bitmap bitmap(ImageView view) {
        // Returns null unless the view holds a BitmapDrawable, which lets the waits above poll
        // before the image is set.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }
}
