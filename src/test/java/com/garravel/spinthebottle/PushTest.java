/*
 * Checks push-token handling: after sign-in the app sets the TOKEN_REGISTERED flag, and the server
 * holds the token that InstanceID gives for the app's sender id. Starting
 * SPKInstanceIDListenerService, which reports a token refresh, must then write the flag false and
 * then true again.
 */
package com.garravel.spinthebottle;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garravel.spinthebottle.services.SPKInstanceIDListenerService;
import com.garravel.spinthebottle.utils.LocalStorage;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class PushTest extends AppTest {
    @Test
    public void theStartRegistersThePushTokenAndATokenRefreshClearsTheFlagAndRegistersAgain() throws Exception {
        JsonObject me = signIn("male");
        waitUntil(() -> LocalStorage.getInstance().getFlagValue("TOKEN_REGISTERED"));
        Application app = RuntimeEnvironment.getApplication();
        // Asked with the same sender id and scope, this must give back the token the app sent, or
        // the comparison with the server fails.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        assertEquals(token, deviceTokenAtServer(me));

        List<Boolean> flags = new ArrayList<>();
        // Records every write of the flag, in order. It must be registered on the spk_storage
        // preferences before the service starts, or the false write is missed.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> {
            if ("TOKEN_REGISTERED".equals(key)) flags.add(prefs.getBoolean(key, false));
        };
        app.getSharedPreferences("spk_storage", 0).registerOnSharedPreferenceChangeListener(listener);
        app.startService(new Intent(app, SPKInstanceIDListenerService.class));
        // The list must be exactly false then true: the flag is cleared before the new
        // registration, and any extra write breaks the equality.
        waitUntil(() -> flags.equals(Arrays.asList(false, true)));
    }
}
