/*
 * Static helpers for Android system state: starting a service in the foreground with a
 * notification channel, cancelling notifications, opening an app's settings page, and checking the
 * SMS role, notification-policy access and a package's version code or name. Version checks pick
 * between older and newer APIs. Package lookups return -1 or null for a missing package instead of
 * throwing.
 */
package com.quavotro.lib.utils.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;

import com.quavotro.lib.sms.TelephonyService$$ExternalSyntheticApiModelOutline0;
import com.quavotro.lib.speech.tts.Speaker;

public class UtilSystemAndroid {

    public static boolean isInstalledGoogleTTS(Context context) {
        return Speaker.isAppInstalled(context, Speaker.PACKAGE_NAME_GOOGLE_TTS);
    }

    public static void initService(Service service, int id, String channelId, String channelName, int icon) {
        // Type 0 makes the other overload use the two-argument startForeground on every version.
        initService(service, id, channelId, channelName, icon, 0);
    }

    /**
     * From O on: creates the channel and starts the service in the foreground with a notification
     * carrying the icon, of the given type from Q on where it is not 0.
     */
    public static void initService(Service service, int id, String channelId, String channelName, int icon, int foregroundServiceType) {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel needs API 26. Low importance posts without sound. Creating a channel whose id
        // already exists keeps it and only updates its name, so this can run on each start.
        notificationManager.createNotificationChannel(TelephonyService$$ExternalSyntheticApiModelOutline0.createNotificationChannel(
                channelId, channelName, NotificationManager.IMPORTANCE_LOW));

        // The channel name also serves as the notification's title.
        Notification notification = new Notification.Builder(service, channelId)
                .setSmallIcon(icon)
                .setContentTitle(channelName)
                .build();

        // The three-argument startForeground exists from Q on. Older versions, or type 0, use the
        // plain call.
        if (foregroundServiceType != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(id, notification, foregroundServiceType);
        } else {
            service.startForeground(id, notification);
        }
    }

    public static void cancelNotification(Context context, int id, String channelId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by id alone, which matches this app's notifications posted without a tag.
        notificationManager.cancel(id);
    }

    public static void showSettingsAppDetails(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        // NEW_TASK lets this start from a non-Activity context such as a service or the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * From Q on, whether roleManager says the app holds the SMS role (false without one); before,
     * whether the app is the default SMS app.
     */
    public static boolean isRoleSMS(Context context, RoleManager roleManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_SMS);
        }
        // Calling equals on the app's own package name keeps a null default-package result from
        // throwing; a null result gives false.
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    public static boolean isNotificationPolicyAccessGranted(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // True once the user has granted this app Do Not Disturb access in system settings.
        return notificationManager.isNotificationPolicyAccessGranted();
    }

    /**
     * -1 when the package is not installed.
     */
    public static long getAppVersionCode(Context context, String packageName) {
        PackageInfo packageInfo = getPackageInfo(context, packageName);
        if (packageInfo == null) {
            return -1;
        }
        // From P on, the long code holds versionCodeMajor in its upper 32 bits; before P, the int
        // versionCode widens to long.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    /**
     * null when the package is not installed.
     */
    public static String getAppVersionName(Context context, String packageName) {
        PackageInfo packageInfo = getPackageInfo(context, packageName);
        return packageInfo == null ? null : packageInfo.versionName;
    }

    /**
     * Flags 0 fetch only the basic fields, which is all the version code and name need.
     * NameNotFoundException becomes null, and the callers turn that into -1 or null.
     */
    private static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
