package com.garravel.spinthebottle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
        assertEquals(me.getAsJsonObject("user").get("username").getAsString(), text(R.id.et_profile_name));
        assertTrue(((RadioButton) in(R.id.radio_male)).isChecked());
        assertEquals("25", text(R.id.et_profile_age));
        String name = "Romeo" + id(me);
        ((EditText) in(R.id.et_profile_name)).setText(name);
        in(R.id.radio_female).performClick();
        ((EditText) in(R.id.et_profile_age)).setText("91");
        in(R.id.btn_save).performClick();
        waitUntil(() -> name.equals(SPKUser.getSavedUser().username));
        JsonObject user = post(me, "/api/user/my-info").getAsJsonObject("user");
        assertEquals(name, user.get("username").getAsString());
        assertEquals("female", user.get("gender").getAsString());
        assertEquals(91, user.get("age").getAsInt());
        assertEquals(91, SPKUser.getSavedUser().age.intValue());
        assertEquals("female", SPKUser.getSavedUser().gender);
        in(R.id.btn_close).performClick();
        waitUntil(() -> top() instanceof GameFragment && texts().contains(name));
    }

    @Test
    public void anEmptyNameOrAnAgeOutside18To91IsShakenAndNothingIsSent() throws Exception {
        JsonObject me = signIn("female");
        openProfile();
        String[][] cases = {{"", "40"}, {"Juliet", "17"}, {"Juliet", "92"}};
        for (String[] c : cases) {
            EditText name = in(R.id.et_profile_name), age = in(R.id.et_profile_age);
            name.clearAnimation();
            age.clearAnimation();
            name.setText(c[0]);
            age.setText(c[1]);
            in(R.id.btn_save).performClick();
            assertEquals(c[0].isEmpty(), name.getAnimation() != null);
            assertEquals(!c[0].isEmpty(), age.getAnimation() != null);
        }
        idleFor(500);
        JsonObject user = post(me, "/api/user/my-info").getAsJsonObject("user");
        assertEquals(25, user.get("age").getAsInt());
        assertEquals(me.getAsJsonObject("user").get("username").getAsString(), user.get("username").getAsString());
    }

    @Test
    public void aPhotoPickedFromTheGalleryShowsFullThenIsUploadedAndShownFromItsUrl() throws Exception {
        JsonObject me = signIn("male");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
        openProfile();
        in(R.id.iv_profile_image_frame).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Bitmap picked = bitmap(in(R.id.iv_profile_image));
        assertEquals(300, picked.getWidth());

        in(R.id.btn_magnify).performClick();
        waitUntil(() -> fullImage() != null);
        assertSame(picked, bitmap(fullImage()));

        in(R.id.btn_save).performClick();
        waitUntil(() -> !SPKUser.getSavedUser().userimage.isEmpty());
        String url = post(me, "/api/user/my-info").getAsJsonObject("user").get("userimage").getAsString();
        assertEquals(url, SPKUser.getSavedUser().userimage);
        assertEquals(200, ImageIO.read(new URL(url)).getHeight());

        in(R.id.btn_close).performClick();
        waitUntil(() -> top() instanceof GameFragment);
        openProfile();
        waitUntil(() -> bitmap(in(R.id.iv_profile_image)) != null && bitmap(in(R.id.iv_profile_image)).getWidth() == 300);
    }

    private static void openProfile() throws Exception {
        click(R.id.btn_menu);
        click(R.id.btn_my_profile);
        waitUntil(() -> top() instanceof MyProfileFragment && top().isResumed());
    }

    private static String text(int id) {
        return ((EditText) in(id)).getText().toString();
    }

    private static ImageView fullImage() {
        for (Fragment f : top().getChildFragmentManager().getFragments()) {
            if (f instanceof FullImageFragment && f.getView() != null) return f.getView().findViewById(R.id.iv_full_image);
        }
        return null;
    }

    private static Bitmap bitmap(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }
}
