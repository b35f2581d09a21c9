/*
 * Passes every broadcast it receives, together with its context, to Utility.showNotifications,
 * without any filtering of its own.
 */
package jp.co.zallania.unity.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.zallania.unity.Utility;

public class PushReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Utility.showNotifications(context, intent);
    }
}
