/*
 * On any broadcast it gets, and only when Favoris.isNotificationEnable returns true, schedules
 * NotificationService to start repeatedly through AlarmManager. It cancels the matching
 * PendingIntent first, so the new schedule replaces any earlier one.
 */
package com.melnevan.vxmobility.fragments.notifications.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.favoris.Favoris;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.e(false, "BootReceiver","onReceive");
        if(Favoris.isNotificationEnable(context) == true)
        {
            Logger.e(false, "BootReceiver","Notification Enable.");
            Intent pushIntent = new Intent(context, NotificationService.class);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pending = PendingIntent.getService(context, 0, pushIntent, 0);
            // cancel if any pending already.
            alarmManager.cancel(pending);
            // The first start is now, then roughly every 1000 * 60 * 3 = 180000 ms; inexact
            // repeats may be shifted by the system, and the wakeup clock wakes the device.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                    1000 * 60 * 3, pending);
        }
    }

}
