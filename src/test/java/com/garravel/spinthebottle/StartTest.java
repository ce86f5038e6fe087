/*
 * Launching with no saved login must reach OnboardingActivity with both its email and Facebook
 * login buttons; waitUntil gives up after ten seconds.
 */
package com.garravel.spinthebottle;

import com.garravel.spinthebottle.activities.OnboardingActivity;

import org.junit.Test;

import host.AppHost;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppHost {
    @Test
    public void withoutSavedLoginTheWelcomeScreenOpens() throws Exception {
        launch();
        waitUntil(() -> activity.findViewById(R.id.btn_login_email) != null);
        assertTrue(activity instanceof OnboardingActivity);
        assertTrue(activity.findViewById(R.id.btn_login_facebook).isShown());
    }
}
