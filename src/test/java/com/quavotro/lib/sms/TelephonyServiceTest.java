/*
 * Drives TelephonyService under Robolectric through onStartCommand with and without the SMS role
 * held, checking the start mode, the listener calls and whether the service stops itself, and
 * checks that isFirstRun remembers each id.
 */
package com.quavotro.lib.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.role.RoleManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TelephonyServiceTest {

    @Test
    public void withTheSmsRoleItKeepsRunning() {
        RoleManager roleManager = RuntimeEnvironment.getApplication().getSystemService(RoleManager.class);
        // Grants the SMS role through the RoleManager shadow before the service is built, so the
        // role check in onStartCommand passes.
        shadowOf(roleManager).addHeldRole(RoleManager.ROLE_SMS);
        ServiceController<TelephonyService> controller = Robolectric.buildService(TelephonyService.class).create();

        // START_STICKY asks the system to restart the service if it is killed.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(new Intent(), 0, 1));
        // isStarted is read through the class, so it is shared by every instance.
        assertTrue(TelephonyService.isStarted);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        // Destroys the service this test created.
        controller.destroy();
    }

    @Test
    public void withoutTheSmsRoleEachListenerIsToldOnceAndTheServiceStops() {
        TelephonyService service = Robolectric.buildService(TelephonyService.class).create().get();
        List<String> errors = new ArrayList<>();
        SMSListener kept = (code, phoneNumber) -> errors.add("kept " + code + " " + phoneNumber);
        SMSListener removed = (code, phoneNumber) -> errors.add("removed " + code);
        service.setListener(kept);
        // Adding the same listener twice must still give a single call, so a duplicate is not
        // added again.
        service.setListener(kept);
        service.setListener(removed);
        // A removed listener receives nothing.
        service.removeListener(removed);

        service.onStartCommand(new Intent(), 0, 1);

        // Without the role, the one remaining listener gets ERROR_NO_PERMISSIONS once, with a null
        // phone number.
        assertEquals(Collections.singletonList("kept " + TelephonyService.ERROR_NO_PERMISSIONS + " null"), errors);
        // After reporting, the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void isFirstRunIsTrueOncePerIdAcrossInstances() {
        TelephonyService service = Robolectric.buildService(TelephonyService.class).create().get();
        // True only on the first call for id 7.
        assertTrue(service.isFirstRun(7));
        assertFalse(service.isFirstRun(7));

        TelephonyService next = Robolectric.buildService(TelephonyService.class).create().get();
        // A new instance still remembers id 7, so the record is not held per instance.
        assertFalse(next.isFirstRun(7));
        assertTrue(next.isFirstRun(0));
        // Id 0 is valid, while a negative id throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> next.isFirstRun(-1));
    }
}
