/*
 * Runs the app in two steps that share only the application context: first the launcher screen,
 * then a speech round trip through SpeechService's AIDL binder. Output goes only to standard out
 * and nothing is asserted, so a run fails only when a step throws.
 */
package com.quavotro.lib.voiceassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.quavotro.lib.speech.remote.aidl.ISpeechService;
import com.quavotro.lib.speech.remote.core.RemoteUtils;
import com.quavotro.lib.speech.service.SpeechService;
import com.quavotro.lib.speech.tts.Speaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Locale;

/**
 * The app's start on this machine, not a test: Robolectric plays Android, this class the host's
 * part. It starts the manifest's launcher activity in the mode -Dmode names (NORMAL when none) and
 * prints what the screen shows; then it binds SpeechService as a client app does, acts as the
 * device's TTS engine, speaks -Dsay and prints each event the client's ResultReceiver gets.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Both inputs are system properties, and a missing say gives an empty text.
        showLauncherScreen(context, System.getProperty("mode"));
        speak(context, System.getProperty("say", ""));
    }

    private static void showLauncherScreen(Application context, String mode) throws Exception {
        // Resolves the manifest's MAIN/LAUNCHER activity in this package. With none declared,
        // resolveActivity gives null and the next line throws.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ActivityInfo launcher = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(launcher.packageName, launcher.name);
        if (mode != null && !mode.isEmpty()) {
            intent.putExtra(VoiceAssistantActivity.EXTRA_MODE, mode);
        }
        // setup() runs the activity through create, start and resume, so any dialog or permission
        // request made there is in place for the checks below.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), intent).setup().get();
        System.out.println("screen " + launcher.name + " (" + (mode == null ? "no mode" : mode) + ")");

        // Only the latest dialog is read, and only while it is still showing. The message's line
        // breaks become " / " to keep the output on one line.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog title: " + text(dialog, androidx.appcompat.R.id.alertTitle));
            System.out.println("  dialog message: " + text(dialog, android.R.id.message).replace("\n", " / "));
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("  requests permissions: " + Arrays.toString(request.requestedPermissions));
        }
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A view missing from the dialog gives an empty string instead of a NullPointerException.
        return view == null ? "" : view.getText().toString();
    }

    private static void speak(Application context, String text) throws Exception {
        // the device's TTS engine: Google's installed, the default language available
        PackageInfo googleTts = new PackageInfo();
        googleTts.packageName = Speaker.PACKAGE_NAME_GOOGLE_TTS;
        shadowOf(context.getPackageManager()).installPackage(googleTts);
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());

        // With a null Handler, ResultReceiver calls onReceiveResult on the sending thread right
        // away.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                int id = data.getInt(RemoteUtils.EXTRA_METHOD_ID);
                // Names the event by searching RemoteMethod for its id; an id with no match prints
                // nothing.
                for (RemoteUtils.RemoteMethod method : RemoteUtils.RemoteMethod.values()) {
                    if (method.getId() == id) {
                        System.out.println("  event " + method + " " + data.getString(RemoteUtils.EXTRA_DATA));
                    }
                }
            }
        };
        // The client's receiver travels in the bind intent itself, the same intent that onBind is
        // handed below.
        Intent bind = new Intent().setComponent(new ComponentName(context, SpeechService.class))
                .putExtra("com.quavotro.intent.extra.result_receiver_speaker", receiver);
        ServiceController<SpeechService> controller = Robolectric.buildService(SpeechService.class, bind).create();
        // onBind is called directly instead of through bindService. Because client and service
        // share a process, Stub.asInterface hands back the local binder object rather than a
        // proxy.
        IBinder binder = controller.get().onBind(bind);
        ISpeechService speech = ISpeechService.Stub.asInterface(binder);
        System.out.println("bound " + SpeechService.class.getName() + ", saying \"" + text + "\"");

        speech.startSpeaker(false);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never initializes on its own, so success is reported by hand before
        // talking.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        speech.talk(text, false);
        shadowOf(Looper.getMainLooper()).idle();
        // getLastSpokenText stays null if the engine was never asked to speak.
        if (shadowOf(tts).getLastSpokenText() != null) {
            System.out.println("  engine spoke: " + shadowOf(tts).getLastSpokenText());
        }
        speech.stopSpeaker();
        // Unbinds before destroying, in the order Android tears down a bound service.
        controller.get().onUnbind(bind);
        controller.destroy();
    }
}
