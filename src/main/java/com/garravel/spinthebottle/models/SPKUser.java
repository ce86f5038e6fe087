/*
 * Holds a player's profile, gifts and achievements parsed from JSON, and keeps the signed-in user
 * between runs. saveToStorage writes the user as Gson JSON under the "AUTH_USER" key in
 * LocalStorage. getSavedUser reads that key back and falls back to an empty user when reading
 * throws.
 */
package com.garravel.spinthebottle.models;

import com.google.gson.Gson;
import com.garravel.spinthebottle.utils.LocalStorage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPKUser {
    public Integer user_id;
    public String username;
    public Integer age;
    public String gender;
    public String userimage;
    public Integer table_id;
    public Integer place;
    public Integer hearts;
    public Integer kiss_count;
    public Integer rank;
    public ArrayList<SPKGift> active_gifts;
    public ArrayList<Achievement> achievements;

    /**
     * Returns null for a null object. Both lists are always created, so a parsed user never has
     * null lists, even when the arrays are absent.
     */
    public static SPKUser optFromJson(JSONObject jsonObject) {
        SPKUser item = null;
        if(jsonObject != null) {
            item = new SPKUser();
            item.user_id = jsonObject.optInt("user_id");
            item.username = jsonObject.optString("username");
            item.age = jsonObject.optInt("age");
            item.gender = jsonObject.optString("gender");
            item.userimage = jsonObject.optString("userimage");
            item.place = jsonObject.optInt("place");
            item.table_id = jsonObject.optInt("table_id");
            item.hearts = jsonObject.optInt("hearts");
            item.kiss_count = jsonObject.optInt("kiss_count");
            item.rank = jsonObject.optInt("rank");
            item.active_gifts = new ArrayList<>();
            item.achievements = new ArrayList<>();
            JSONArray gifts = jsonObject.optJSONArray("active_gifts");
            // Because the null check sits in the loop condition, an absent array runs zero times;
            // an entry that is not an object adds a null gift, since SPKGift.optFromJSON returns
            // null for null.
            for (int i = 0; gifts != null && i < gifts.length(); i++) {
                item.active_gifts.add(SPKGift.optFromJSON(gifts.optJSONObject(i)));
            }
            JSONArray arr = jsonObject.optJSONArray("achievements");
            if(arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    try {
                        // getJSONObject throws on an entry that is not an object; that entry is
                        // logged and skipped, and the rest still load.
                        Achievement achievement = Achievement.optFromJSON(arr.getJSONObject(i));
                        item.achievements.add(achievement);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return item;
    }

    public void saveToStorage() {
        Gson gson = new Gson();
        String user = null;
        try {
            // A serialization failure leaves user null, so nothing is stored.
            user = gson.toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(user != null) {
            // Overwrites any user saved earlier under the same key.
            LocalStorage.getInstance().put("AUTH_USER", user);
        }
    }

    public static SPKUser getSavedUser() {
        Gson gson = new Gson();
        SPKUser user;
        try {
            String userStr = LocalStorage.getInstance().getStringPreference("AUTH_USER");
            // On any exception an empty SPKUser, with every field null, is returned instead of the
            // error being propagated.
            user = gson.fromJson(userStr, SPKUser.class);
        } catch (Exception e) {
            user = new SPKUser();
        }
        return user;
    }

    public boolean isMale() {
        // Case-insensitive and null-safe, because the literal is the receiver; any gender other
        // than "male", including null, reads as not male.
        return "male".equalsIgnoreCase(this.gender);
    }
}
