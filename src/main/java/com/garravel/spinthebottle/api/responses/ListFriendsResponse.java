/*
 * Typed reply for listFriends that can also be cached: saveToStorage writes the whole object as
 * JSON under the key FriendRequests, and getSavedResponse reads that key back into a new instance.
 * Each FriendRequest pairs a user with status and direction strings.
 */
package com.garravel.spinthebottle.api.responses;

import com.google.gson.Gson;
import com.garravel.spinthebottle.api.responses.base.BaseResponse;
import com.garravel.spinthebottle.models.SPKUser;
import com.garravel.spinthebottle.utils.LocalStorage;

import java.util.ArrayList;

public class ListFriendsResponse extends BaseResponse<ListFriendsResponse.Result> {
    public class Result {
        public ArrayList<FriendRequest> friends;
    }

    public class FriendRequest {
        public Integer id;
        public String status;
        public SPKUser user;
        public String direction;
    }

    public void saveToStorage() {
        Gson gson = new Gson();

        String json = null;
        try {
            // If Gson throws, the trace is printed and json stays null, so nothing is stored and
            // any earlier cached value remains.
            json = gson.toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(json != null)
        {
            LocalStorage.getInstance().put("FriendRequests", json);
        }
    }

    public static ListFriendsResponse getSavedResponse() {
        Gson gson = new Gson();

        String json = null;
        ListFriendsResponse friendsResponse = null;

        // Any exception from reading or parsing is swallowed, so callers get null instead of an
        // error and must check for it.
        try {
            json = LocalStorage.getInstance().getStringPreference("FriendRequests");
            friendsResponse = gson.fromJson(json, ListFriendsResponse.class);
        } catch (Exception e)
        {

        }

        return friendsResponse;
    }
}
