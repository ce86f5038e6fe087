/*
 * Typed reply for getUserMessages: Result wraps one PrivateChat with its id, both users and the
 * full message list. UserMessage matches LastMessage in PrivateChatsResponse field for field, yet
 * is a separate class.
 */
package com.garravel.spinthebottle.api.responses;

import com.garravel.spinthebottle.api.responses.base.BaseResponse;
import com.garravel.spinthebottle.models.SPKUser;

import java.util.ArrayList;

public class UserMessagesResponse extends BaseResponse<UserMessagesResponse.Result> {
    public class Result {
        public PrivateChat private_chat;
    }

    public class PrivateChat {
        public Integer id;
        public SPKUser from_user;
        public SPKUser to_user;
        public ArrayList<UserMessage> messages;
    }
    public class UserMessage {
        public Integer id;
        public Integer author_id;
        public String message;
    }
}
