/*
 * Registers the device for Google Cloud Messaging on behalf of Unity and keeps the result in
 * private SharedPreferences. registerInBackground clears the stored error and registers on a new
 * thread. It then saves the id together with the current versionCode and sends the id to the Unity
 * GameObject "GCM"; on failure it stores the error text instead. Unity can read getError and
 * getRegistrationId at any time, and getRegistrationId hides an id that was saved under a
 * different app version. checkPlayServices, which onResume also runs, reports whether Play
 * services are available.
 */
package jp.co.zallania.unity.google;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

public class GcmUtility {
    
    private static final String TAG = "GcmUtility";
    /**
     * Preference keys, all kept in the preferences file named GcmUtility.
     */
    private static final String PROPERTY_REG_ID = "property_reg_id";
    private static final String PROPERTY_REG_ERROR = "property_reg_error";
    private static final String PROPERTY_APP_VERSION = "property_app_version";
    /**
     * Request code for the Play services error dialog; nothing in this class reads a result for
     * it.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1;
    
    public static boolean checkPlayServices() {
        Activity context = UnityPlayer.currentActivity;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // A recoverable problem shows the Play services dialog, and an unrecoverable one finishes
        // the current Unity activity; both cases return false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, context,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else {
                Log.i(TAG, "This device is not supported.");
                context.finish();
            }
            return false;
        }
        return true;
    }
    
    /**
     * Wraps any lookup failure in a RuntimeException; inside registerInBackground that exception
     * is caught and stored as the error.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    public static void registerInBackground(final String senderId) {
        // Cleared on the calling thread before the worker starts, so getError reads empty while
        // registration is in progress and after it succeeds.
        setError("");
        (new Thread(new Runnable()
        {
            public void run()
            {
                Activity activity = UnityPlayer.currentActivity;
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
                    // register blocks on the network, which is why this runs on its own thread.
                    String regid = gcm.register(senderId);
                    // Stored before it is sent, so getRegistrationId already returns the id when
                    // Unity receives SetRegistrationID.
                    storeRegistrationId(activity, regid);
                    sendRegistrationIdToBackend(regid);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Falls back to toString when the message is null, so the stored error is
                    // never null.
                    setError(ex.getMessage() != null ? ex.getMessage() : ex.toString());
                }
            }
        })).start();
    }
    
    private static void sendRegistrationIdToBackend(String regid) {
        UnityPlayer.UnitySendMessage("GCM", "SetRegistrationID", regid);
    }
    
    private static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, so the stored id is in place before
        // sendRegistrationIdToBackend runs.
        editor.commit();
    }
    
    private static void setError(String message) {
        Activity context = UnityPlayer.currentActivity;
        final SharedPreferences prefs = getGCMPreferences(context);
        prefs.edit().putString(PROPERTY_REG_ERROR, message).commit();
    }
    
    public static String getError() {
        Activity context = UnityPlayer.currentActivity;
        final SharedPreferences prefs = getGCMPreferences(context);
        return prefs.getString(PROPERTY_REG_ERROR, "");
    }
    
    public static String getRegistrationId() {
        Activity context = UnityPlayer.currentActivity;
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            registrationId = "";
        }
        else {
            // A stored id is only valid for the app version it was registered with
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Log.i(TAG, "App version changed.");
                registrationId = "";
            }
        }
        return registrationId;
    }
    
    private static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences("GcmUtility", Context.MODE_PRIVATE);
    }

    public static void onResume() {
        checkPlayServices();
    }
}
