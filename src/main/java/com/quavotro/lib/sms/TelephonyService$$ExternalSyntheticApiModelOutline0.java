/*
 * Static helpers that construct a NotificationChannel from an id, name and importance, and an
 * ExifInterface from a FileDescriptor, which can throw IOException; two further methods have empty
 * bodies.
 */
package com.quavotro.lib.sms;

import android.app.NotificationChannel;
import android.media.ExifInterface;

import java.io.FileDescriptor;
import java.io.IOException;

public final /* synthetic */ class TelephonyService$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static /* synthetic */ void noOp() {
    }

    public static /* synthetic */ ExifInterface createExifInterface(FileDescriptor fileDescriptor) throws IOException {
        return new ExifInterface(fileDescriptor);
    }

    public static /* synthetic */ void noOp1() {
    }
}
