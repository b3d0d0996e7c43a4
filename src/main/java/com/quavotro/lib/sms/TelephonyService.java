/*
 * A bound Android service that keeps running only while the app holds the SMS role. onStartCommand
 * checks the role and either returns START_STICKY or sends ERROR_NO_PERMISSIONS to every
 * registered SMSListener and stops itself. Clients in the same process get the instance through
 * LocalBinder and add listeners with setListener. A private preferences file stores the
 * per-message first-run flags read by isFirstRun. A static helper registers a contacts observer
 * that reports each change to a SmsServiceResult callback.
 */
package com.quavotro.lib.sms;

import android.app.NotificationManager;
import android.app.Service;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;

import com.quavotro.lib.security.android.Permissions;
import com.quavotro.lib.utils.android.UtilSystemAndroid;

import java.util.ArrayList;

public class TelephonyService extends Service {
    //    ----------<  CONSTANTS >-----------    //
    public static final String EXTRA_PHONE_NUMBER = "com.quavotro.lib.sms.extra.PHONE_NUMBER";

    public static final String EXTRA_NO_PERMISSIONS = "com.quavotro.lib.sms.extra.NO_PERMISSIONS";

    public static final String EXTRA_NOTIFICATION_ID = "com.quavotro.lib.sms.extra.NOTIFICATION_ID";

    public static final int ID_NOTIFICATION_NEW_SMS = 20;

    public static final int ID_NOTIFICATION_NO_PERMISSIONS = 21;

    public static final int ID_NOTIFICATION_SYSTEM = 22;

    /**
     * Key prefix for first-run flags; message id 7 is stored under "pifr7".
     */
    private static final String PREF_ID_FIRST_RUN_PREFIX = "pifr";

    public static final int ACTION_ID_NONE = 0;

    public static final int ACTION_ID_SEND_SMS = 1;

    public static final int ACTION_ID_READ_CONTACTS = 2;

    public static final int LIMIT_SMS = 100;

    public static final int MAX_LEN_CHARS = 160;
    public static final int ERROR_INVALID_PHONE_NUMBER = 400;
    public static final int ERROR_INVALID_MESSAGE = 401;
    public static final int ERROR_IS_NOT_DEFAULT_SMS_APP = 402;
    public static final int ERROR_NO_PERMISSIONS = 403;
    public static final int ERROR_SEND_SMS = 404;
    public static final int ERROR_READ_LIST_SMS_FROM_SYSTEM = 405;
//    ----------<  END   >-----------    //

    public static boolean isStarted;
    protected boolean canSetAsDefaultSmsApp = true;
    protected Permissions permissions;
    private SharedPreferences pref;

    private TelephonyService.LocalBinder binder = new LocalBinder();
    private NotificationManager mNotificationManager;
    /**
     * Fetched only on Android Q and later. On older versions it stays null and is passed to the
     * role check as it is.
     */
    private RoleManager roleManager;
    private long smsId;
    private String mPhoneNumber;
    private String mMessage;

    private int actionId = ACTION_ID_NONE;
    private ArrayList<SMSListener> listeners = new ArrayList<SMSListener>();

    public TelephonyService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // getClass() returns the runtime class, so a subclass gets its own preferences file.
        pref = getSharedPreferences(getPackageName() + "." + this.getClass().getSimpleName(), MODE_PRIVATE);

        log("onCreate");

        permissions = new Permissions(this);

        initRole();
    }

    private void initRole() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && roleManager == null) {
            roleManager = (RoleManager) getSystemService(Context.ROLE_SERVICE);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // keep running only while the app holds the SMS role
        if (UtilSystemAndroid.isRoleSMS(this, roleManager)) {
            log("onStartCommand");
            isStarted = true;
            // START_STICKY asks the system to recreate the service after it is killed. isStarted
            // stays true until onDestroy.
            return START_STICKY;
        } else {
            // Listeners receive ERROR_NO_PERMISSIONS with a null number before the service stops.
            runListenersSmsError(ERROR_NO_PERMISSIONS, null);

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public void setListener(SMSListener listener) {
        // Listeners are compared with equals, so adding the same one twice has no effect.
        if (!listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(SMSListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After unbinding, onBind on this instance returns null.
        binder = null;
        return super.onUnbind(intent);
    }

    /**
     * Returns true the first time it is called for a messageId in this preferences file and false
     * after that, saving the flag synchronously with commit. For example, isFirstRun(3) gives
     * true, then false on every later call, even after a restart. Negative ids throw; zero is
     * accepted.
     */
    public boolean isFirstRun(int messageId) {
        if (messageId < 0) {
            throw new IllegalArgumentException("id must be greater than 0");
        }

        String id = PREF_ID_FIRST_RUN_PREFIX + messageId;

        boolean isFirstRun = pref.getBoolean(id, true);

        if (isFirstRun) {
            pref.edit().putBoolean(id, false).commit();
        }

        return isFirstRun;
    }

    private void runListenersSmsError(int code, String phoneNumber) {
        // The loop runs over the live list, so a listener that adds or removes listeners inside
        // onSmsError causes ConcurrentModificationException.
        for (SMSListener listener : listeners) {
            listener.onSmsError(code, phoneNumber);
        }
    }

    public static void registerContactsObserver(final Context context, final ContentObserverImpl observer) {
        // notifyForDescendants is true, so changes to any URI below Contacts.CONTENT_URI also fire
        // the observer.
        context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
    }

    protected void unregisterContactsObserver(final ContentObserverImpl observer) {
        getContentResolver().unregisterContentObserver(observer);
    }

    public void cancelNotificationNoPermissions() {
        cancelNotification(ID_NOTIFICATION_NO_PERMISSIONS);
    }

    /**
     * The NotificationManager is fetched on first use and reused afterwards.
     */
    public void cancelNotification(int notificationId) {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        mNotificationManager.cancel(notificationId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        isStarted = false;

        log("onDestroy");
    }

    private void log(String message) {
        Log.d(getClass().getSimpleName(), message);
    }

    private static class ContentObserverImpl extends ContentObserver {

        private SmsServiceResult result;

        public ContentObserverImpl(SmsServiceResult result) {
            // new Handler() binds to the calling thread's Looper, so the observer must be built on
            // a thread that has one, and onChange runs there.
            super(new Handler());

            this.result = result;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Every change reports success, whatever the value of selfChange.
            if (result != null) {
                result.onResult(true);
            }
        }
    }

    public interface SmsServiceResult {

        public void onResult(boolean success);
    }

    public class LocalBinder extends Binder {

        /**
         * Gives clients in the same process direct access to the running service instance.
         */
        public TelephonyService getService() {
            return TelephonyService.this;
        }
    }
}
