/*
 * Typed reply for getAllPrivateChats: Result lists Chats, each with its id, both participants and
 * a LastMessage preview. LastMessage names its author only by author_id, not by an SPKUser.
 */
package com.garravel.spinthebottle.api.responses;

import com.garravel.spinthebottle.api.responses.base.BaseResponse;
import com.garravel.spinthebottle.models.SPKUser;

import java.util.ArrayList;

public class PrivateChatsResponse extends BaseResponse<PrivateChatsResponse.Result> {
    public class Result {
        public ArrayList<Chats> private_chats;
    }

    public class Chats {
        public Integer id;
        public SPKUser from_user;
        public SPKUser to_user;
        public LastMessage last_message;
    }

    public class LastMessage {
        public Integer id;
        public Integer author_id;
        public String message;
    }
}
