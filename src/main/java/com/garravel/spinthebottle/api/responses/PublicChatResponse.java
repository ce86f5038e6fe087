/*
 * Typed reply for getAllPublicMessages: Result.chat lists Message entries, each with its sending
 * SPKUser and created_at kept as a raw String, not a parsed date.
 */
package com.garravel.spinthebottle.api.responses;

import com.garravel.spinthebottle.api.responses.base.BaseResponse;
import com.garravel.spinthebottle.models.SPKUser;

import java.util.ArrayList;

public class PublicChatResponse extends BaseResponse<PublicChatResponse.Result> {
    public class Result {
        public ArrayList<Message> chat;
    }

    public class Message {
        public Integer id;
        public String created_at;
        public SPKUser user;
        public String message;
    }
}
