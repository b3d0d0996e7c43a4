/*
 * Shows a dialog-only screen whose behaviour is chosen by a mode name in the launching intent.
 * onCreate reads the mode and runs init once. NORMAL checks SpeechService permissions, requesting
 * any that are missing before showing the about dialog; CHECK_PERMISSIONS_ONLY requests them if
 * needed and otherwise finishes; ABOUT_ONLY shows the about dialog at once. The permission result
 * shows a retry question on any denial, or continues as the mode requires.
 */
package com.quavotro.voiceassistant;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quavotro.lib.voiceassistant.R;

import java.util.Calendar;

public class VoiceAssistantActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_PERMISSIONS = 123;
    /**
     * Extra key whose value is a Mode name, as written by SpeechService.runStartActivity.
     */
    public static final String EXTRA_MODE = "com.quavotro.lib.voiceassistant.mode";

    public static enum Mode {
        NORMAL, CHECK_PERMISSIONS_ONLY, ABOUT_ONLY
    }

    /**
     * Stays NORMAL when the intent carries no mode.
     */
    private Mode mode;
    private AlertDialog dialogQuestion;
    private ProgressDialog dialogProgress;
    private AlertDialog dialog;
    private LocalPreferences pref;

    public VoiceAssistantActivity() {
        super();
        mode = Mode.NORMAL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pref = new LocalPreferences(this);

        loadFromIntent(getIntent());
        init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only updates the mode; init is not run again, so a new mode takes effect only at the
        // next permission result.
        loadFromIntent(intent);
    }

    private void loadFromIntent(Intent intent) {
        if (intent != null) {
            String extra = intent.getStringExtra(EXTRA_MODE);
            if (!TextUtils.isEmpty(extra)) {
                // Mode.valueOf throws IllegalArgumentException for a name that is not a Mode
                // constant; an empty or missing extra keeps the current mode.
                mode = Mode.valueOf(extra);
            }
        }
    }

    private void init() {
        switch (mode) {
            case NORMAL:
                runModeNormal();
                break;
            case CHECK_PERMISSIONS_ONLY:
                runModeCheckPermissionsOnly();
                break;
            case ABOUT_ONLY:
                showDialogAbout();
                break;
        }
    }

    private void runModeCheckPermissionsOnly() {
        if (!SpeechService.hasPermissions(this)) {
            requestPermissions();
        } else {
            finish();
        }
    }

    private void runModeNormal() {
        if (SpeechService.hasPermissions(this)) {
            showDialogAbout();
        }
        else {
            requestPermissions();
        }
    }

    private void requestPermissions() {
        requestPermissions(SpeechService.getPermissions(), REQUEST_CODE_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS: {
                // A single denial among the results shows the question dialog. Otherwise
                // CHECK_PERMISSIONS_ONLY just closes, and the other modes show the about dialog.
                if (isGrantResultsDenied(grantResults)) {
                    showDialogPermissionsDenied();
                }
                else {
                    if (mode == Mode.CHECK_PERMISSIONS_ONLY) {
                        finish();
                    }
                    else {
                        showDialogAbout();
                    }
                }
                break;
            }
        }
    }

    /**
     * Yes asks for the permissions again; No finishes the activity.
     */
    private void showDialogPermissionsDenied() {
        showDialogQuestion(getString(R.string.warning), getString(R.string.message_no_permissions, getString(R.string.app_name)), new Result() {
            @Override
            public void onResult(Type type, Object object) {
                if (type == Type.POSITIVE) {
                    requestPermissions();
                }
                else {
                    finish();
                }
            }
        });
    }

    private void showDialogQuestion(String title, String message, Result result) {
        // Built only on the first call and reused after that, so the title, message and result
        // given first stay in place on later calls. It is not cancelable, so only Yes or No close
        // it.
        if (dialogQuestion == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (result != null) {
                        result.onResult(Result.Type.POSITIVE, null);
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (result != null) {
                        result.onResult(Result.Type.NEGATIVE, null);
                    }
                }
            });
            dialogQuestion = builder.create();
        }
        dialogQuestion.show();
    }

    /**
     * An empty array has no denied entry, so it counts as not denied.
     */
    private static boolean isGrantResultsDenied(int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }
        return false;
    }

    private void showDialogAbout() {
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.info));
            builder.setCancelable(false);

            StringBuffer buffer = new StringBuffer();
            try {
                // Version name of this package; if the lookup fails, the buffer stays empty and
                // the message shows no version.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                buffer.append(pInfo.versionName);
            }
            catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }

            // The year comes from the device clock when the dialog is first built.
            final String copyright = "© " + Calendar.getInstance().get(Calendar.YEAR) + " ACMESOFT";
            builder.setMessage(getString(R.string.about, getString(R.string.app_name), buffer, copyright));
            // Since the dialog is not cancelable, OK is the only way out, and it finishes the
            // activity.
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            dialog = builder.create();
        }
        dialog.show();
    }

    /**
     * Dismisses and forgets both dialogs so none stays attached to the destroyed activity's
     * window.
     */
    private void hideDialogs() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (dialogQuestion != null) {
            dialogQuestion.dismiss();
            dialogQuestion = null;
        }
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        hideDialogs();
    }
}
