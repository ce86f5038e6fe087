/*
 * Shared reply shape of loginUser, registerUser, getMyInfo, getUserInfo, logout and updateProfile;
 * Result carries two tokens and an SPKUser.
 */
package com.garravel.spinthebottle.api.responses;

import com.garravel.spinthebottle.api.responses.base.BaseResponse;
import com.garravel.spinthebottle.models.SPKUser;

public class LoginResponse extends BaseResponse<LoginResponse.Result> {
    public class Result {
        public String auth_token;
        public String socket_token;
        public SPKUser user;
    }
}
