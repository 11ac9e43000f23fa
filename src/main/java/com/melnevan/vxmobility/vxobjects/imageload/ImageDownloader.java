package com.melnevan.vxmobility.vxobjects.imageload;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;

/**
 * Image loader of the legacy-server paths (see HttpRequestOld), on top of Glide. Their URLs carry
 * no key, so the session goes along as the PHPSESSID cookie.
 */
public class ImageDownloader {

    private static ImageDownloader instance;

    private Context context;

    public static ImageDownloader getInstance() {
        if (instance == null) {
            instance = new ImageDownloader();
        }
        return instance;
    }

    private ImageDownloader() {
    }

    public void download(String url, ImageView imageView) {
        context = imageView.getContext().getApplicationContext();
        LazyHeaders.Builder headers = new LazyHeaders.Builder();
        String key = ServeurInfo.getInstance().getConnectionKey();
        if (key != null) {
            headers.addHeader("Cookie", "PHPSESSID=" + key);
        }
        Glide.with(context).load(new GlideUrl(url, headers.build())).into(imageView);
    }

    /**
     * Empties the memory cache; a download already started goes on.
     */
    public void clearCache() {
        if (context != null) {
            Glide.get(context).clearMemory();
        }
    }
}
