/*
 * Receives ADM callbacks. The nested MessageAlertReceiver is the broadcast receiver that ADM
 * delivers to, and it forwards each intent to this handler class. Incoming messages are passed to
 * Utility.showNotifications. Registration, unregistration and errors are only logged: the id is
 * not stored here and is read elsewhere through ADM.getRegistrationId.
 */
package jp.co.zallania.unity.amazon;

import android.content.Intent;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import jp.co.zallania.unity.Utility;

public class LinkUADMMessageHandler extends ADMMessageHandlerBase {
 
    /**
     * The public no-argument constructor lets the system instantiate the handler as a service, and
     * it names the worker after this class.
     */
    public LinkUADMMessageHandler() {
        super(LinkUADMMessageHandler.class.getName());
    }
 
    public LinkUADMMessageHandler(final String className) {
        super(className);
    }
 
    private static final String TAG = "ADMSampleMessenger";
 
    /**
    * Receiver class which ADM uses to send the app a message
    */
    public static class MessageAlertReceiver extends ADMMessageReceiver {
        public MessageAlertReceiver() {
            // Passing the handler class is what routes ADM broadcasts to this handler.
            super(LinkUADMMessageHandler.class);
        }
    }
 
    /**
    * Handling message processing
    */
    @Override
    protected void onMessage(final Intent intent) {
        /* Notify message */
        Utility.showNotifications(getApplicationContext(), intent);
    }
 
    /**
    * Registration Error Handler
    */
    @Override
    protected void onRegistrationError(final String string) {
        Log.e(TAG, "SampleADMMessageHandler:onRegistrationError " + string);
    }
 
    /**
    * Called when the device has been registered with ADM.
    */
    @Override
    protected void onRegistered(final String newRegistrationId) {
        // The full registration id is written to the log at info level.
        Log.i(TAG, "SampleADMMessageHandler:onRegistered");
        Log.i(TAG, newRegistrationId);
    }
 
    /**
    * Called when the device has been unregistered from ADM.
    */
    @Override
    protected void onUnregistered(final String registrationId) {
        Log.i(TAG, "SampleADMMessageHandler:onUnregistered");
        Log.i(TAG, registrationId);
    }
 
}
