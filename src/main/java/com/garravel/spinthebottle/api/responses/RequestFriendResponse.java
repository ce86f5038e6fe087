/*
 * Reply for friend requests and answers, reusing ListFriendsResponse.FriendRequest for the single
 * affected record.
 */
package com.garravel.spinthebottle.api.responses;

import com.garravel.spinthebottle.api.responses.base.BaseResponse;

public class RequestFriendResponse extends BaseResponse<RequestFriendResponse.Result> {
    public class Result {
        public ListFriendsResponse.FriendRequest friend;
    }
}
