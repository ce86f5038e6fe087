/*
 * Reply shared by table creation, joining and game actions: Result pairs the SPKTable with a
 * players list.
 */
package com.garravel.spinthebottle.api.responses;

import com.garravel.spinthebottle.api.responses.base.BaseResponse;
import com.garravel.spinthebottle.models.SPKTable;
import com.garravel.spinthebottle.models.SPKUser;

import java.util.ArrayList;

public class TableJoinResponse extends BaseResponse<TableJoinResponse.Result> {
    public class Result {
        public SPKTable table;
        public ArrayList<SPKUser> players;
    }
}
