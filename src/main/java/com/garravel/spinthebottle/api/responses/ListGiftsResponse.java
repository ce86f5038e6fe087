/*
 * Typed reply for listGifts, whose Result holds the gifts as a list of SPKGift.
 */
package com.garravel.spinthebottle.api.responses;

import com.garravel.spinthebottle.api.responses.base.BaseResponse;
import com.garravel.spinthebottle.models.SPKGift;

import java.util.ArrayList;

public class ListGiftsResponse extends BaseResponse<ListGiftsResponse.Result> {
    public class Result {
        public ArrayList<SPKGift> gifts;
    }
}
