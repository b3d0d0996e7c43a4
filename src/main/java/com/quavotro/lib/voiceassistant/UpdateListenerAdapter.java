/*
 * Empty implementation of UpdateListener: each callback here does nothing, so a subclass can
 * override only the events it cares about and inherit silence for the rest.
 */
package com.quavotro.lib.voiceassistant;

import androidx.annotation.NonNull;

import com.quavotro.installer.core.UpdateListener;

/**
 * Not abstract, so it can also be instantiated directly as a listener that ignores all events.
 */
public class UpdateListenerAdapter implements UpdateListener {

    @Override
    public void onSimpleHttpStarted() {
        // do nothing
    }

    @Override
    public void onSimpleHttpDownloadProgress(int percent) {
        // do nothing
    }

    @Override
    public void onSimpleHttpResponse(@NonNull String response) {
        // do nothing
    }

    @Override
    public void onSimpleHttpDownloaded(@NonNull String filename) {
        // do nothing
    }

    @Override
    public void onSimpleHttpDownloadCancelled() {
        // do nothing
    }

    @Override
    public void onSimpleHttpError(int code, @NonNull String message) {
        // do nothing
    }

    /**
     * A subclass overriding this receives the flag, code, name and changelog array exactly as the
     * caller passes them; this base version drops them.
     */
    @Override
    public void onUpdateNewVersionAvailable(boolean wantUpdate, long code, @NonNull String name, @NonNull String[] changelogs) {
        // do nothing
    }

    @Override
    public void onUpdateUpToDate() {
        // do nothing
    }

    @Override
    public void onUpdateFeedbackSuccess(@NonNull String filename) {
        // do nothing
    }

    @Override
    public void onUpdateError(int code, @NonNull String message) {
        // do nothing
    }

    @Override
    public void onUpdatePermissionDenied() {
        // do nothing
    }
}
