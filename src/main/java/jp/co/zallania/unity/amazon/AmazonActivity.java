/*
 * A Unity native activity that registers the device with ADM when it is created and listens for a
 * custom message broadcast while it is in the foreground. onResume builds a fresh receiver and
 * registers it, and onPause unregisters that same instance, so the field always holds the receiver
 * that is currently registered. Each matching broadcast cancels the notification posted with id 0.
 */
package jp.co.zallania.unity.amazon;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.unity3d.player.UnityPlayerNativeActivity;

public class AmazonActivity extends UnityPlayerNativeActivity {
    protected static final String TAG = "UnityPlayerNativeActivity";
    private BroadcastReceiver msgReceiver;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* ADMの登録処理を行う。*/
        register();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Building a new receiver on each resume works because onPause has removed the previous
        // one before the next onResume.
        this.msgReceiver = createBroadcastReceiver();
        IntentFilter messageIntentFilter = new IntentFilter("jp.co.zallania.novel.ON_MESSAGE");
        messageIntentFilter.addCategory("jp.co.zallania.novel.MSG_CATEGORY");
        registerReceiver(msgReceiver, messageIntentFilter);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // depends on onResume having run first.
        unregisterReceiver(msgReceiver);
    }
    
    private BroadcastReceiver createBroadcastReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any non-null intent that matches the filter clears the notification; its extras
                // are not read.
                if (intent != null) {
                    NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(0);
                }
            }
        };
        return receiver;
    }
    
    /**
     * ADMの登録処理を行う。
     */
    private void register() {       
        // Registration starts only when no id exists yet, and the id is delivered later,
        // asynchronously.
        ADM adm = new ADM(this);
        if (adm.isSupported()) {
            if (adm.getRegistrationId() == null) {
                adm.startRegister();
                Log.d(TAG, "startRegister");
            }
        }
    }
    /**
     * ADMの登録解除処理を行う。
     */
    private void unregister() {
        ADM adm = new ADM(this);
        if (adm.isSupported() && adm.getRegistrationId() != null) {
            adm.startUnregister();
        }
    }
}
