/*
 * Implements every UpdateListener callback with an empty body, covering update checks, HTTP
 * download progress, errors and permission denial. A subclass can override just the events it
 * handles and ignore the rest.
 */
package com.quavotro.voiceassistant;

import com.quavotro.installer.core.UpdateListener;

/**
 * Not abstract, so it can also be passed as it is wherever all update events should be ignored.
 */
public class UpdateListenerAdapter implements UpdateListener {

    @Override
    public void onUpdateUpToDate() {
    }

    @Override
    public void onUpdateNewVersionAvailable(boolean startUpdate, long size, String newVersionName, String[] versionNotes) {
    }

    @Override
    public void onUpdateFeedbackSuccess(String message) {
    }

    @Override
    public void onSimpleHttpStarted() {
    }

    @Override
    public void onSimpleHttpDownloadProgress(int progress) {
    }

    @Override
    public void onSimpleHttpDownloadCancelled() {
    }

    @Override
    public void onSimpleHttpError(int errorCode, String message) {
    }

    @Override
    public void onUpdateError(int errorCode, String message) {
    }

    @Override
    public void onSimpleHttpResponse(String url) {
    }

    @Override
    public void onSimpleHttpDownloaded(String apkFilePath) {
    }

    @Override
    public void onUpdatePermissionDenied() {
    }
}
