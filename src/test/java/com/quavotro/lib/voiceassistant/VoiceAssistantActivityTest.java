/*
 * Drives VoiceAssistantActivity in each launch mode through Robolectric and checks what it shows
 * and when it finishes. ABOUT_ONLY shows an About dialog whose OK button finishes the activity.
 * NORMAL requests storage permission and offers to ask again after a denial, and
 * CHECK_PERMISSIONS_ONLY finishes once the permission is granted. The helpers start the activity
 * with a mode extra, fetch the showing dialog and click its buttons.
 */
package com.quavotro.lib.voiceassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantActivityTest {

    /**
     * The only permission each mode is expected to request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Passes the mode by its enum name and runs setup(), so onCreate through onResume have run
     * before the test looks.
     */
    private static VoiceAssistantActivity start(VoiceAssistantActivity.Mode mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoiceAssistantActivity.class)
                .putExtra(VoiceAssistantActivity.EXTRA_MODE, mode.name());
        return Robolectric.buildActivity(VoiceAssistantActivity.class, intent).setup().get();
    }

    private static AlertDialog shownDialog() {
        // Fails the test unless the latest dialog is still showing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button handlers may post work, so the main looper is idled before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aboutOnlyShowsTheAboutDialogAndOkFinishes() {
        VoiceAssistantActivity activity = start(VoiceAssistantActivity.Mode.ABOUT_ONLY);
        AlertDialog dialog = shownDialog();

        assertEquals("About", text(dialog, androidx.appcompat.R.id.alertTitle));
        String message = text(dialog, android.R.id.message);
        assertTrue(message, message.startsWith("Voice Assistant\nVersion 2.0.25\n"));
        assertTrue(message, message.contains("© " + Calendar.getInstance().get(Calendar.YEAR)));
        assertFalse(activity.isFinishing());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void normalRequestsThePermissionAndAsksAgainAfterADenial() {
        VoiceAssistantActivity activity = start(VoiceAssistantActivity.Mode.NORMAL);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, first.requestedPermissions);

        // A denial shows a Warning dialog rather than finishing.
        activity.onRequestPermissionsResult(first.requestCode, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog question = shownDialog();
        assertEquals("Warning", text(question, androidx.appcompat.R.id.alertTitle));
        assertTrue(text(question, android.R.id.message).startsWith("Voice Assistant "));

        // The positive button asks again, making a new request object for the same permission
        // while the activity stays open.
        click(question, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest second = shadow.getLastRequestedPermission();
        assertNotSame(first, second);
        assertArrayEquals(PERMISSIONS, second.requestedPermissions);
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(second.requestCode, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED});
        // After the second denial, the negative button finishes the activity.
        click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkPermissionsOnlyFinishesOnceGrantedOrAtOnceIfAlreadyGranted() {
        VoiceAssistantActivity activity = start(VoiceAssistantActivity.Mode.CHECK_PERMISSIONS_ONLY);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertFalse(activity.isFinishing());

        // Granting the requested permission finishes this mode at once.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());

        // With the permission granted beforehand, the activity finishes during setup without
        // waiting for a request result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        assertTrue(start(VoiceAssistantActivity.Mode.CHECK_PERMISSIONS_ONLY).isFinishing());
    }
}
