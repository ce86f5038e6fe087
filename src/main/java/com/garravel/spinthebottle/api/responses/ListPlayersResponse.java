/*
 * Typed reply for listPlayers; Result holds only the users list, without the table data
 * TableJoinResponse adds.
 */
package com.garravel.spinthebottle.api.responses;

import com.garravel.spinthebottle.api.responses.base.BaseResponse;
import com.garravel.spinthebottle.models.SPKUser;

import java.util.ArrayList;

public class ListPlayersResponse extends BaseResponse<ListPlayersResponse.Result> {
    public class Result {
        public ArrayList<SPKUser> users;
    }
}
