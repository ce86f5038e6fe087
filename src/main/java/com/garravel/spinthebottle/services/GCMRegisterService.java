/*
 * Runs on IntentService's worker thread. It gets the instance-ID token for the app's sender id and
 * sends it to the API as an "android" device token in a synchronous call. It sets the
 * "TOKEN_REGISTERED" flag to true only when the reply's error string is empty.
 */
package com.garravel.spinthebottle.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.api.APIClient;
import com.garravel.spinthebottle.api.responses.base.BaseResponse;
import com.garravel.spinthebottle.utils.LocalStorage;

import java.io.IOException;

import retrofit.Call;
import retrofit.Response;

public class GCMRegisterService extends IntentService {

    private static final String TAG = "GCMRegisterService";

    public GCMRegisterService() {
        super("GCMRegisterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            // getToken blocks on the network, which onHandleIntent allows because it runs off the
            // main thread.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            Call<BaseResponse> call = APIClient.getAPIService().updateDeviceToken(null, token, "android");
            // execute runs the request on this thread; an IOException from it or from getToken
            // skips the flag update.
            Response<BaseResponse> response = call.execute();
            BaseResponse res = response.body();
            if (res.error.length() == 0) {
                LocalStorage.getInstance().put("TOKEN_REGISTERED", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
