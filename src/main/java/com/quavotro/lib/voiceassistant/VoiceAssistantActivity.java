/*
 * Drives a speech-permission check and an about dialog, choosing the flow from a mode name in the
 * launching intent. onCreate parses the mode, then init dispatches. NORMAL requests SpeechService
 * permissions when they are missing on M and later, and otherwise shows the about dialog.
 * CHECK_PERMISSIONS_ONLY finishes once the permissions are held. ABOUT_ONLY shows the about dialog
 * at once. The permission result leads to a yes/no retry dialog on any denial, and otherwise to
 * finishing or the about dialog depending on mode; both dialogs are built lazily, cached in fields
 * and dismissed in onDestroy.
 */
package com.quavotro.lib.voiceassistant;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quavotro.lib.speech.service.SpeechService;

import java.util.Calendar;

/**
 * There are three modes that can be selected through parameters
 * {@link Mode#NORMAL}, {@link Mode#CHECK_PERMISSIONS_ONLY} and {@link Mode#ABOUT_ONLY}.
 * Setting mode is done by setting {@link #EXTRA_MODE} in the calling intent.
 */
public class VoiceAssistantActivity extends AppCompatActivity {

    /**
     * Matched in onRequestPermissionsResult so that only results for this activity's own request
     * are handled.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 123;

    public enum Mode {
        /**
         * Check permissions, request if denied and display about dialog.
         */
        NORMAL,

        /**
         * Check permissions and request if denied, finish this activity once they are granted.
         */
        CHECK_PERMISSIONS_ONLY,

        /**
         * Display about dialog and finish this activity after OK is clicked.
         */
        ABOUT_ONLY
    }

    public static final String EXTRA_MODE = "com.quavotro.lib.voiceassistant.mode";
    /**
     * Stays NORMAL unless the intent carries a non-empty mode name.
     */
    private Mode mode = Mode.NORMAL;
    private LocalPreferences pref;
    /**
     * Cached so that repeated show calls reuse one instance; hideDialogs clears them.
     */
    private AlertDialog dialog, dialogQuestion;
    private ProgressDialog dialogProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pref = new LocalPreferences(this);

        // The mode must be parsed before init, because init branches on it.
        loadFromIntent(getIntent());
        init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the mode is updated here; init is not rerun, so the new mode takes effect only
        // where later code reads the field, such as the permission result.
        loadFromIntent(intent);
    }

    private void loadFromIntent(Intent intent) {
        if (intent != null) {
            String value = intent.getStringExtra(EXTRA_MODE);
            if (!TextUtils.isEmpty(value)) {
                // valueOf matches the exact constant name, so "ABOUT_ONLY" works but "about_only"
                // or any unknown text throws IllegalArgumentException.
                mode = Mode.valueOf(value);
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
        // Runtime permission requests exist only from M on, so older versions have nothing to ask
        // for and finish at once, as when the permissions are already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!SpeechService.hasPermissions(this)) {
                requestPermissions();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    private void runModeNormal() {
        // Below M, permissions are granted at install, so the about dialog shows directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (SpeechService.hasPermissions(this)) {
                showDialogAbout();
            } else {
                requestPermissions();
            }
        } else {
            showDialogAbout();
        }
    }

    private void requestPermissions() {
        // Repeats the version check because the framework's requestPermissions exists only from M
        // on, and this method is also reached from the denial dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(SpeechService.getPermissions(), REQUEST_CODE_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // A single denied entry is enough to treat the whole request as refused, for example
            // results {GRANTED, DENIED} give the retry dialog.
            if (isGrantResultsDenied(grantResults)) {
                showDialogPermissionsDenied();
            } else if (mode == Mode.CHECK_PERMISSIONS_ONLY) {
                finish();
            } else {
                showDialogAbout();
            }
        }
    }

    private void showDialogPermissionsDenied() {
        showDialogQuestion(getString(R.string.warning),
                getString(R.string.message_no_permissions, getString(R.string.app_name)),
                new Result() {
                    @Override
                    public void onResult(@NonNull Type type, @Nullable Object data) {
                        if (type == Type.POSITIVE) {
                            requestPermissions();
                        } else {
                            finish();
                        }
                    }
                });
    }

    private void showDialogQuestion(String title, String message, final Result result) {
        // Title, message and result are only used when the dialog is first built; later calls
        // reshow the cached dialog with its original callback.
        if (dialogQuestion == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so the user must pick yes or no and the flow always continues
            // through result.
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
     * Returns true on the first PERMISSION_DENIED entry; an empty array yields false.
     */
    private static boolean isGrantResultsDenied(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }

        return false;
    }

    private void showDialogAbout() {
        // Built once; later calls reshow the same dialog, keeping the version and year from the
        // first build.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.info));
            builder.setCancelable(false);
            StringBuffer buffer = new StringBuffer();
            try {
                // If the package lookup fails, the buffer stays empty and the version part of the
                // message is left blank.
                buffer.append(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // The year is read from the device clock each time the dialog is built.
            String company = "© " + Calendar.getInstance().get(Calendar.YEAR) + " " + "EXAMPLE CORP";
            builder.setMessage(getString(R.string.about, getString(R.string.app_name),
                    buffer, company));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK always ends the activity, in both the NORMAL and ABOUT_ONLY flows.
                    finish();
                }
            });

            dialog = builder.create();
        }

        dialog.show();
    }

    /**
     * Setting the fields to null makes the next show call rebuild the dialogs instead of reusing
     * dismissed ones.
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

        // Dismissing here keeps the dialogs from outliving the activity window they are attached
        // to.
        hideDialogs();

    }
}
