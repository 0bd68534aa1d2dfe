/*
 * Builds, creates and starts SecurityService once, checks that starting it posted a foreground
 * notification, then destroys the service.
 */
package com.rd.automat.global;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.rd.automat.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

@RunWith(AppTestRunner.class)
public class SecurityServiceTest {

    @Test
    public void startsAsForegroundWatchdog() {
        ServiceController<SecurityService> controller = Robolectric.buildService(SecurityService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        controller.destroy();
    }
}
