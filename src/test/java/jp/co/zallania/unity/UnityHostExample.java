/*
 * A walk-through rather than a check: one test calls each plug-in entry point in the order a game
 * would and prints each answer. It goes ADM, then GCM, then billing, then pushes, then
 * unregistering. The Android log is streamed to stdout, so Unity's messages show between the
 * answers. Nothing is asserted beyond Host.waitFor's timeouts, so the test fails only when a call
 * throws or an awaited answer never comes.
 */
package jp.co.zallania.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStore;

import java.util.Arrays;

import jp.co.zallania.unity.amazon.AdmCheck;
import jp.co.zallania.unity.amazon.AdmUtility;
import jp.co.zallania.unity.amazon.AmazonActivity;
import jp.co.zallania.unity.google.BillingActivity;
import jp.co.zallania.unity.google.BillingUtility;
import jp.co.zallania.unity.google.GcmUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Plays Unity's part once, as a game's C# scripts would, and prints what the plug-in answers. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void play() throws Exception {
        // Every log line, Unity's messages included, goes to stdout interleaved with the printed
        // answers.
        ShadowLog.stream = System.out;
        ActivityController<AmazonActivity> controller = Robolectric.buildActivity(AmazonActivity.class).setup();
        AmazonActivity game = controller.get();
        // This runs the ADM services that creating the activity started, so a registration id
        // exists before it is read below.
        Host.runStartedServices();

        // The host's part: Play services installed, the billing store with two products behind the bind Intent
        Host.installPlayServices();
        InAppBillingStore store = new InAppBillingStore(game);
        store.addProduct("coins", "100 coins", "120");
        store.addProduct("gems", "10 gems", "360");
        Host.serveStore(store);

        print("AdmCheck.AdmExists()", AdmCheck.AdmExists());
        print("AdmUtility.isSupported()", AdmUtility.isSupported());
        print("AdmUtility.register()", AdmUtility.register());
        print("AdmUtility.getRegistrationId()", AdmUtility.getRegistrationId());
        // A one-slot array lets the anonymous receiver hand back a value. Either callback fills
        // it, so waitFor ends on success or failure alike.
        final String[] received = new String[1];
        AdmUtility.getRegistrationId(new RegistrationIdReceiver() {
            public void onRegisterCompleted(String registrationId) {
                received[0] = registrationId;
                print("RegistrationIdReceiver.onRegisterCompleted", registrationId);
            }

            public void onRegisterFailed(String message) {
                received[0] = message;
                print("RegistrationIdReceiver.onRegisterFailed", message);
            }
        });
        Host.waitFor(() -> received[0] != null);

        print("GcmUtility.checkPlayServices()", GcmUtility.checkPlayServices());
        GcmUtility.onResume();
        // Registration runs on a background thread, and its result reaches Unity as a message,
        // which the next line waits for.
        GcmUtility.registerInBackground("123456789012");
        Host.waitFor(() -> !Host.unityMessages().isEmpty());
        print("GcmUtility.getRegistrationId()", GcmUtility.getRegistrationId());
        print("GcmUtility.getError()", GcmUtility.getError());

        BillingUtility.bind();
        // The billing connection arrives through the main looper, so the looper must turn before
        // any billing call sees the store.
        shadowOf(Looper.getMainLooper()).idle();
        print("BillingUtility.requestForListing", Arrays.toString(BillingUtility.requestForListing(new String[] { "coins", "gems" })));
        BillingUtility.requestForPurchase("coins", "player-1", "Shop");
        // requestForPurchase starts BillingActivity. Building it from that started intent runs it,
        // and it starts the store's buy flow for a result.
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        Intent buyFlow = shadowOf(billing).getNextStartedActivityForResult().intent;
        // Answering canceled makes this run report a failed purchase; BillingJobsTest pays through
        // store.pay instead.
        shadowOf(billing).receiveResult(buyFlow, Activity.RESULT_CANCELED, store.answer(buyFlow));
        BillingUtility.requestForPurchasedItems("Shop");
        print("BillingUtility.consume", BillingUtility.consume("Shop", "not-owned"));
        BillingUtility.unbind();

        // While the activity is resumed the ADM push is dismissed, as AmazonJobsTest checks. After
        // the pause the GCM push shows, so only one notification is printed.
        game.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("message", "ADM push, game in front"));
        Host.runStartedServices();
        controller.pause();
        game.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "GCM push, game in background"));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            print("Notification showing", shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());
        }

        AdmUtility.unregister();
        // Unregistering only broadcasts; the id reads null once the handler service started by
        // that broadcast has run.
        Host.runStartedServices();
        print("AdmUtility.getRegistrationId()", AdmUtility.getRegistrationId());
    }

    private static void print(String call, Object value) {
        System.out.println("=> " + call + ": " + value);
    }
}
