/*
 * Stand-in for the Facebook SDK's GraphRequest: the "me" request answers, on the main thread, the
 * requested fields of the account that the token belongs to (set by a test on LoginManager).
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONObject;

import java.util.Map;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Unlike the SDK, which sends the request to the Graph API and returns a
     * GraphRequestAsyncTask, this stub returns nothing and answers from the stub LoginManager's
     * accounts, leaving out any field that the account lacks.
     */
    public void executeAsync() {
        final JSONObject me = new JSONObject();
        Map<String, String> account = LoginManager.getAccount(accessToken.getUserId());
        String fields = parameters.getString("fields", "id,name");
        try {
            for (String field : fields.split(",")) {
                if (account != null && account.containsKey(field.trim())) {
                    me.put(field.trim(), account.get(field.trim()));
                }
            }
        } catch (Exception e) {
            throw new FacebookException(e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
