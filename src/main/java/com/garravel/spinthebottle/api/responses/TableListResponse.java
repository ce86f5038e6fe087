/*
 * Typed reply for listTables; Result holds the tables as SPKTable entries, with no players list.
 */
package com.garravel.spinthebottle.api.responses;

import com.garravel.spinthebottle.api.responses.base.BaseResponse;
import com.garravel.spinthebottle.models.SPKTable;

import java.util.ArrayList;

public class TableListResponse extends BaseResponse<TableListResponse.Result> {
    public class Result {
        public ArrayList<SPKTable> tables;
    }
}
