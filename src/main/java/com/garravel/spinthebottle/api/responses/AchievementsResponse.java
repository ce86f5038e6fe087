/*
 * Typed reply for getAchievements: BaseResponse is parameterized with Result, whose achievements
 * list holds the parsed entries.
 */
package com.garravel.spinthebottle.api.responses;

import com.garravel.spinthebottle.api.responses.base.BaseResponse;
import com.garravel.spinthebottle.models.Achievement;

import java.util.ArrayList;

public class AchievementsResponse extends BaseResponse<AchievementsResponse.Result> {
    public class Result {
        public ArrayList<Achievement> achievements;
    }

}
