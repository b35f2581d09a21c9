/*
 * Wraps the ADM messaging client for calls from Unity, always using UnityPlayer.currentActivity as
 * the context. isSupported first checks that the ADM class can be loaded, and only then constructs
 * ADM, so a device without it gets false instead of a crash. register starts registration when no
 * id exists yet, and the id arrives later. The receiver overload of getRegistrationId polls on a
 * background thread until the id appears, then reports it on the UI thread.
 */
package jp.co.zallania.unity.amazon;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.unity3d.player.UnityPlayer;

import jp.co.zallania.unity.RegistrationIdReceiver;

public class AdmUtility {
    private static final String TAG = "ADMUtil";

    public AdmUtility() {
        
    }

    /**
     * Reached only after isSupported has confirmed that the class loads; the NoClassDefFoundError
     * catch turns a link failure while building ADM into false.
     */
    private static boolean _isSupported() {
        Context context = UnityPlayer.currentActivity;
        try {
            ADM adm = new ADM(context);
            return adm.isSupported();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public static boolean isSupported() {
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            return _isSupported();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Returns true whenever ADM is supported, whether registration was just started or an id
     * already existed; it does not wait for the id to arrive.
     */
    public static boolean register() {
        if (!isSupported()) {
            return false;
        }
        
        Context context = UnityPlayer.currentActivity;

        try {
            ADM adm = new ADM(context);
            if (adm.isSupported()) {
                if (adm.getRegistrationId() == null) {
                    adm.startRegister();
                    Log.d(TAG, "startRegister");
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
        }
        
        return false;
    } 
    
    /**
     * Unlike register, this method and the synchronous getRegistrationId construct ADM without the
     * Class.forName check.
     */
    public static void unregister() {
        Context context = UnityPlayer.currentActivity;
        
        ADM adm = new ADM(context);
        if (adm.isSupported() && adm.getRegistrationId() != null) {
            adm.startUnregister();
        }
    }
    
    public static String getRegistrationId() {
        Context context = UnityPlayer.currentActivity;

        ADM adm = new ADM(context);
        if (adm.isSupported()) {
            return adm.getRegistrationId();
        }
        return null;
    }
    
    /**
     * ADM is built on the calling thread and handed to the task as its only parameter.
     */
    public static void getRegistrationId(RegistrationIdReceiver receiver) {
        Context context = UnityPlayer.currentActivity;

        (new AsyncTask<ADM, Void, String>() {

            @Override
            protected String doInBackground(ADM... params) {
                ADM adm = params[0];
                try {
                    // Poll until ADM has delivered a registration id
                    while (adm.getRegistrationId() == null) {
                        Thread.sleep(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    receiver.onRegisterFailed("adm register failed");
                    return null;
                }
                return adm.getRegistrationId();
            }

            // Runs on the UI thread, so onRegisterCompleted is called there and only with a
            // non-null id.
            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    receiver.onRegisterCompleted(result);
                }
            }
        }).execute(new ADM(context));
    }
}
