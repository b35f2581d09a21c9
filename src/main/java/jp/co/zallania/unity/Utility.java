/*
 * Turns the "message" extra of a push intent into a system notification that opens the app's
 * launch activity. It then broadcasts ON_MESSAGE so that other parts of the app learn a push
 * arrived.
 */
package jp.co.zallania.unity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Utility {

    /**
     * プッシュの"message"を通知0として表示し、ON_MESSAGEをブロードキャストする。
     */
    public static void showNotifications(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        // A push with no message does nothing at all: no notification and no broadcast.
        if (message == null) {
            return;
        }

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo = context.getApplicationInfo();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing its extras
        // on each push.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(appInfo.icon)
                .setContentTitle(packageManager.getApplicationLabel(appInfo))
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is fixed at 0, so each new push replaces the notification already showing rather
        // than stacking beside it.
        manager.notify(0, notification);

        // The broadcast carries no extras, so its receivers learn only that a message came, not
        // what it said.
        Intent messageIntent = new Intent("jp.co.zallania.novel.ON_MESSAGE");
        messageIntent.addCategory("jp.co.zallania.novel.MSG_CATEGORY");
        context.sendBroadcast(messageIntent);
    }
}
