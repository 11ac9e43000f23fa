package com.melnevan.vxmobility;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;

/**
 * The application: keeps its context for the classes that have none of their own (ServeurInfo),
 * and lets the screens make their short server requests on the main thread, as many of them do
 * (the VPN check, the switches, the date buttons).
 */
public class VXMobility extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }

    public static Context getContext() {
        return context;
    }
}
