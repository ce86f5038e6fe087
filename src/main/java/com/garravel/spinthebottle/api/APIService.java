/*
 * Declares the game's HTTP API as a Retrofit interface: Retrofit builds the implementation, and
 * each method returns a Call that sends a form-encoded POST once executed or enqueued, then parses
 * the body into the named response type. Each parameter becomes a form field under the name in its
 * @Field annotation, not its Java name. Most methods send an auth_token field, the same name
 * LoginResponse.Result carries. The endpoints cover account, chat, gifts, friends, hearts, stats,
 * tables and in-game actions.
 */
package com.garravel.spinthebottle.api;

import com.garravel.spinthebottle.api.responses.AchievementsResponse;
import com.garravel.spinthebottle.api.responses.AddHeartsResponse;
import com.garravel.spinthebottle.api.responses.ListFriendsResponse;
import com.garravel.spinthebottle.api.responses.ListGiftsResponse;
import com.garravel.spinthebottle.api.responses.ListPlayersResponse;
import com.garravel.spinthebottle.api.responses.LoginResponse;
import com.garravel.spinthebottle.api.responses.MostKissedResponse;
import com.garravel.spinthebottle.api.responses.PrivateChatsResponse;
import com.garravel.spinthebottle.api.responses.PublicChatResponse;
import com.garravel.spinthebottle.api.responses.RequestFriendResponse;
import com.garravel.spinthebottle.api.responses.TableJoinResponse;
import com.garravel.spinthebottle.api.responses.TableListResponse;
import com.garravel.spinthebottle.api.responses.UserMessagesResponse;
import com.garravel.spinthebottle.api.responses.base.BaseResponse;

import retrofit.Call;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface APIService {

    /**
     * The reply has no typed payload, so the raw BaseResponse is used instead of a subclass;
     * token_type is sent exactly as given.
     */
    @FormUrlEncoded
    @POST("/api/user/update-token")
    Call<BaseResponse> updateDeviceToken(
            @Field("auth_token") String accessToken,
            @Field("device_token") String deviceToken,
            @Field("token_type") String token_type
    );

    /**
     * Email, password, Facebook id and token all share one signature with type; Retrofit leaves
     * out any form field whose argument is null, so a caller can pass null for values it lacks.
     */
    @FormUrlEncoded
    @POST("/api/user/login")
    Call<LoginResponse> loginUser(
            @Field("email") String email,
            @Field("password") String password,
            @Field("facebook_id") String facebookId,
            @Field("facebook_token") String facebookToken,
            @Field("type") String type
    );

    /**
     * Parsed into LoginResponse, the same shape a login returns.
     */
    @FormUrlEncoded
    @POST("/api/user/my-info")
    Call<LoginResponse> getMyInfo(
            @Field("auth_token") String auth_token
    );

    /**
     * Same LoginResponse shape as getMyInfo, but for the user whose id is sent as user_id.
     */
    @FormUrlEncoded
    @POST("/api/user/user-info")
    Call<LoginResponse> getUserInfo(
            @Field("auth_token") String auth_token,
            @Field("user_id") Integer user_id
    );

    @FormUrlEncoded
    @POST("/api/user/logout")
    Call<LoginResponse> logout(
            @Field("auth_token") String auth_token
    );

    /**
     * Takes the same credential fields as loginUser plus profile fields; age is an Integer, so a
     * null age is left out of the form.
     */
    @FormUrlEncoded
    @POST("/api/user/register")
    Call<LoginResponse> registerUser(
            @Field("email") String email,
            @Field("password") String password,
            @Field("facebook_id") String facebookId,
            @Field("facebook_token") String facebookToken,
            @Field("username") String username,
            @Field("gender") String gender,
            @Field("age") Integer age,
            @Field("type") String type
    );

    /**
     * image_file travels as a plain String form value, because a form URL encoded request cannot
     * carry a file part.
     */
    @FormUrlEncoded
    @POST("/api/user/update-profile")
    Call<LoginResponse> updateProfile(
            @Field("username") String username,
            @Field("gender") String gender,
            @Field("age") Integer age,
            @Field("image_file") String image_file
    );

    /**
     * Adds a message to the public chat that getAllPublicMessages reads back; the reply is a bare
     * BaseResponse.
     */
    @FormUrlEncoded
    @POST("/api/chat/send")
    Call<BaseResponse> sendPublicMessage(
            @Field("auth_token") String auth_token,
            @Field("message") String message
    );

    @FormUrlEncoded
    @POST("/api/chat/get")
    Call<PublicChatResponse> getAllPublicMessages(
            @Field("auth_token") String auth_token
    );

    @FormUrlEncoded
    @POST("/api/user/achievements")
    Call<AchievementsResponse> getAchievements(
            @Field("auth_token") String auth_token
    );

    @FormUrlEncoded
    @POST("/api/private-chat/list")
    Call<PrivateChatsResponse> getAllPrivateChats(
            @Field("auth_token") String auth_token
    );

    /**
     * A thread is fetched by private_chat_id, while sendPrivateMessage below addresses the
     * recipient by to_user_id instead.
     */
    @FormUrlEncoded
    @POST("/api/private-chat/get")
    Call<UserMessagesResponse> getUserMessages(
            @Field("auth_token") String auth_token,
            @Field("private_chat_id") Integer private_chat_id
    );

    /**
     * The Java parameter is private_chat_message, but the server receives it under the field name
     * message.
     */
    @FormUrlEncoded
    @POST("/api/private-chat/send")
    Call<BaseResponse> sendPrivateMessage(
            @Field("auth_token") String auth_token,
            @Field("to_user_id") Integer to_user_id,
            @Field("message") String private_chat_message
    );

    /**
     * The Java name language maps to the form field lang.
     */
    @FormUrlEncoded
    @POST("/api/gift/list")
    Call<ListGiftsResponse> listGifts(
            @Field("auth_token") String auth_token,
            @Field("lang") String language
    );

    /**
     * The gift and its recipient are identified by gift_id and to_user_id; the reply is a bare
     * BaseResponse.
     */
    @FormUrlEncoded
    @POST("/api/gift/send")
    Call<BaseResponse> sendGift(
            @Field("auth_token") String auth_token,
            @Field("gift_id") Integer gift_id,
            @Field("to_user_id") Integer to_user_id,
            @Field("message") String message
    );

    @FormUrlEncoded
    @POST("/api/friend/list")
    Call<ListFriendsResponse> listFriends(
            @Field("auth_token") String auth_token
    );

    /**
     * requestFriend and responseFriend both return RequestFriendResponse holding one FriendRequest
     * record; responseFriend names the request by from_user_id and sends status as a free-form
     * String.
     */
    @FormUrlEncoded
    @POST("/api/friend/request")
    Call<RequestFriendResponse> requestFriend(
            @Field("auth_token") String auth_token,
            @Field("to_user_id") Integer to_user_id
    );

    @FormUrlEncoded
    @POST("/api/friend/response")
    Call<RequestFriendResponse> responseFriend(
            @Field("auth_token") String auth_token,
            @Field("from_user_id") Integer from_user_id,
            @Field("status") String status
    );

    /**
     * Uses the field friend_user_id rather than the to_user_id used by requestFriend.
     */
    @FormUrlEncoded
    @POST("/api/friend/remove")
    Call<BaseResponse> removeFriend(
            @Field("auth_token") String auth_token,
            @Field("friend_user_id") Integer friend_user_id
    );

    /**
     * hearts is the count sent; the reply's HeartsInfo reports hearts and hearts_left.
     */
    @FormUrlEncoded
    @POST("/api/hearts/add")
    Call<AddHeartsResponse> addHearts(
            @Field("auth_token") String auth_token,
            @Field("hearts") Integer hearts,
            @Field("message") String message
    );

    @FormUrlEncoded
    @POST("/api/stats/most-kissed")
    Call<MostKissedResponse> mostKissed(
            @Field("auth_token") String auth_token
    );

    /**
     * createTable, joinTable, autoJoinTable, spinBottle and changeBottle all return
     * TableJoinResponse, so every reply can be handled with the same table-and-players shape.
     */
    @FormUrlEncoded
    @POST("/api/table/create")
    Call<TableJoinResponse> createTable(
            @Field("auth_token") String auth_token,
            @Field("title") String title,
            @Field("type") String type,
            @Field("secret_key") String secret_key
    );

    @FormUrlEncoded
    @POST("/api/table/list")
    Call<TableListResponse> listTables(
            @Field("auth_token") String auth_token
    );

    /**
     * secret_key is sent as in createTable, and Retrofit omits it when null.
     */
    @FormUrlEncoded
    @POST("/api/table/join")
    Call<TableJoinResponse> joinTable(
            @Field("auth_token") String auth_token,
            @Field("table_id") Integer table_id,
            @Field("secret_key") String secret_key
    );

    @FormUrlEncoded
    @POST("/api/table/invite")
    Call<BaseResponse> inviteToTable(
            @Field("auth_token") String auth_token,
            @Field("to_user_id") Integer to_user_id
    );

    /**
     * Sends no table_id; the reply has the same shape as joinTable.
     */
    @FormUrlEncoded
    @POST("/api/table/join-auto")
    Call<TableJoinResponse> autoJoinTable(
            @Field("auth_token") String auth_token
    );

    @FormUrlEncoded
    @POST("/api/game/spin")
    Call<TableJoinResponse> spinBottle(
            @Field("auth_token") String auth_token
    );

    @FormUrlEncoded
    @POST("/api/game/change-bottle")
    Call<TableJoinResponse> changeBottle(
        @Field("auth_token") String auth_token,
        @Field("bottle_type") Integer bottle_type
    );

    /**
     * kiss is sent as a String field, not a boolean.
     */
    @FormUrlEncoded
    @POST("/api/game/kiss")
    Call<BaseResponse> sendKiss(
            @Field("auth_token") String auth_token,
            @Field("kiss") String kiss
    );

    /**
     * Returns the players as a flat user list, unlike TableJoinResponse, which pairs them with the
     * table.
     */
    @FormUrlEncoded
    @POST("/api/game/players")
    Call<ListPlayersResponse> listPlayers(
            @Field("auth_token") String auth_token
    );
}
