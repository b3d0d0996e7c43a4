package com.quavotro.installer.core;

/**
 * Events of a download over plain HTTP and of the update check built on it.
 */
public interface UpdateListener {

    void onSimpleHttpStarted();

    void onSimpleHttpDownloadProgress(int percent);

    void onSimpleHttpResponse(String response);

    void onSimpleHttpDownloaded(String filename);

    void onSimpleHttpDownloadCancelled();

    void onSimpleHttpError(int code, String message);

    void onUpdateNewVersionAvailable(boolean wantUpdate, long code, String name, String[] changelogs);

    void onUpdateUpToDate();

    void onUpdateFeedbackSuccess(String filename);

    void onUpdateError(int code, String message);

    void onUpdatePermissionDenied();
}
