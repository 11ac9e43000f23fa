/*
 * Broadcast receiver that, when Favoris reports notifications as enabled, schedules
 * NotificationService to start repeatedly through AlarmManager; when they are disabled it changes
 * nothing.
 */
package com.melnevan.vxmobility.fragments.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.favoris.Favoris;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.e(false, "BootReceiver", "onReceive");
        if (Favoris.isNotificationEnable(context) == true) {
            Logger.e(false, "BootReceiver", "Notification Enable.");

            final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            final Intent service = new Intent(context, NotificationService.class);
            // Request code 0 and no flags make each call return a matching PendingIntent, which
            // lets cancel below find an alarm set by an earlier broadcast.
            final PendingIntent   pending_intent = PendingIntent.getService(context, 0, service, 0);

            // Cancelling first removes any earlier schedule for the service before the new
            // repeating alarm is set.
            manager.cancel(pending_intent);

            // Poll the notification service every 3 minutes
            manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime(), 180000L, pending_intent);
        }
    }
}
