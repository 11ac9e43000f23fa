/*
 * Callback pair reporting a video download's success or its exception.
 */
package com.melnevan.vxmobility.fragments;

public interface VideoDownloadListener {
    void onVideoDownloaded();

    void onVideoDownloadError(Exception ex);
}
