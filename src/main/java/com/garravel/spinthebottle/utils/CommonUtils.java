/*
 * Holds one process-wide instance, built by init from the application and shared by the screens.
 * It carries the current table, the player list, who spins, who is targeted, friend requests and
 * gifts. It also offers helpers for toasts, image loading, email checks and photo files. Player
 * lists are swapped for new copies on join and on leave, matched by numeric user id. stopGame
 * clears the table state but keeps friend requests and gifts.
 */
package com.garravel.spinthebottle.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.garravel.spinthebottle.api.responses.ListFriendsResponse;
import com.garravel.spinthebottle.models.SPKGift;
import com.garravel.spinthebottle.models.SPKTable;
import com.garravel.spinthebottle.models.SPKUser;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The game's shared state (table, players, turn, friends, gift catalogue) and small UI helpers.
 */
public class CommonUtils {
    /**
     * Null until init runs, so getInstance relies on the application having started first.
     */
    private static CommonUtils instance;
    private final Context context;

    public SPKTable currentTable;
    public ArrayList<SPKUser> currentPlayers;
    public SPKUser currentSpinner;
    public SPKUser currentTarget;
    /**
     * Loaded once from storage when the instance is built; logout clears both this field and the
     * stored copy.
     */
    public ListFriendsResponse friendRequests;
    public ArrayList<SPKGift> gifts;

    private CommonUtils(Context context) {
        this.context = context;
        friendRequests = ListFriendsResponse.getSavedResponse();
    }

    public static void init(Context context) {
        instance = new CommonUtils(context);
    }

    public static CommonUtils getInstance() {
        return instance;
    }

    public void trackScreenName(String name) {
        // Only writes the name to the log under the Screen tag.
        Log.i("Screen", name);
    }

    public void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public void shakeForError(View view) {
        TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setDuration(500);
        // Moves up to 10 px to the right and back, five cycles within 500 ms.
        shake.setInterpolator(new CycleInterpolator(5));
        view.startAnimation(shake);
    }

    public boolean validateEmail(String email) {
        // Matches the whole string against Android's email pattern; a null email throws, as
        // Pattern.matcher does on null.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public void loadImage(ImageView imageView, String url, int placeholderRes) {
        // Null or empty URLs skip Picasso and show the placeholder directly.
        if (url == null || url.length() == 0) {
            imageView.setImageResource(placeholderRes);
        } else {
            Picasso.with(context).load(url).placeholder(placeholderRes).into(imageView);
        }
    }

    /**
     * The player lists are replaced rather than changed in place: the socket thread updates them
     * while the screen may be reading the old one.
     */
    public void joinAndUpdate(SPKUser user) {
        if (user == null) return;
        ArrayList<SPKUser> players = copyOfPlayers();
        int index = indexOfPlayer(user);
        // Example: with players 3 and 7, joining 7 replaces that entry at its position, while
        // joining 9 appends it as the third.
        if (index == -1) {
            players.add(user);
        } else {
            players.set(index, user);
        }
        currentPlayers = players;
    }

    public void dropAndUpdate(SPKUser user) {
        // A user who is not in the list, or null, still publishes a fresh copy; a null list
        // becomes an empty one.
        ArrayList<SPKUser> players = copyOfPlayers();
        int index = indexOfPlayer(user);
        if (index != -1) {
            players.remove(index);
        }
        currentPlayers = players;
    }

    public void addGiftToPlayer(SPKGift gift, SPKUser user) {
        int index = indexOfPlayer(user);
        if (index == -1) return;
        // Unlike join and drop, this changes the shared player object inside the current list
        // itself.
        SPKUser player = currentPlayers.get(index);
        if (player.active_gifts == null) {
            player.active_gifts = new ArrayList<>();
        }
        player.active_gifts.add(gift);
    }

    public void stopGame() {
        // Only the table state is cleared; friend requests and gifts survive.
        currentTable = null;
        currentPlayers = null;
        currentSpinner = null;
        currentTarget = null;
    }

    public File createTempFileInsideExternalDir() throws IOException {
        // getExternalFilesDir returns null when external storage is unavailable, and
        // createTempFile then falls back to the default temporary directory.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The name is photo_, then random digits, then .jpg.
        return File.createTempFile("photo_", ".jpg", dir);
    }

    public String getRealPathFromURI(Uri uri, Context context) {
        // A file URI already holds the path; content URIs are looked up in the media store's data
        // column.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        // Null when the query gives no cursor or no row.
        return path;
    }

    private int indexOfPlayer(SPKUser user) {
        if (currentPlayers != null && user != null) {
            for (int i = 0; i < currentPlayers.size(); i++) {
                // Ids are compared unboxed, and the first match wins.
                if (currentPlayers.get(i).user_id.intValue() == user.user_id.intValue()) {
                    return i;
                }
            }
        }
        return -1;
    }

    private ArrayList<SPKUser> copyOfPlayers() {
        // A shallow copy: a new list holding the same user objects.
        return currentPlayers == null ? new ArrayList<SPKUser>() : new ArrayList<>(currentPlayers);
    }
}
