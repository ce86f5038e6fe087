/*
 * Reply to addHearts; the count sits one level down, reached through Result.hearts and then
 * HeartsInfo.hearts beside hearts_left.
 */
package com.garravel.spinthebottle.api.responses;

import com.garravel.spinthebottle.api.responses.base.BaseResponse;

public class AddHeartsResponse  extends BaseResponse<AddHeartsResponse.Result> {
    public class HeartsInfo {
        public Integer hearts;
        public Integer hearts_left;
        public String message;
    }
    public class Result {
        public HeartsInfo hearts;
    }
}
