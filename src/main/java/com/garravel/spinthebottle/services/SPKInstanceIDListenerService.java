/*
 * When the instance-ID token refreshes, it marks the token as unregistered and starts
 * GCMRegisterService to send the new token.
 */
package com.garravel.spinthebottle.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.garravel.spinthebottle.utils.LocalStorage;

public class SPKInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        // Cleared before the service starts, so the flag stays false until the server accepts the
        // new token.
        LocalStorage.getInstance().put("TOKEN_REGISTERED", false);
        Intent intent = new Intent(this, GCMRegisterService.class);
        startService(intent);
    }
}
