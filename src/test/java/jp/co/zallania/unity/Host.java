/*
 * Test helpers that play the host's part under Robolectric. They read Unity's messages from the
 * log, turn loopers until background work has answered, and run services that broadcasts started.
 * They also install the Play services package and the billing store that the plug-in looks for.
 * Tests call runStartedServices after any broadcast that starts a service, and waitFor after work
 * that finishes on another thread.
 */
package jp.co.zallania.unity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The part of Android and Unity that Robolectric leaves to the tests: Unity's messages, looper turns, started services. */
public class Host {

    public static List<String> unityMessages() {
        // Unity's messages are read as log entries tagged Unity, in the order they were logged.
        return logs("Unity");
    }

    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Turns the main looper until done holds: for work that a background thread hands back. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop makes at most 500 turns of 10 ms, about five seconds, before the final assert
        // fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Delivers what was broadcast, then runs each service that was started, as Android would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException {
        // Idling first delivers pending broadcasts, whose receivers may start the services drained
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // The loop runs until no started service is left, so services that a service starts also
        // run, in order.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // a bound service, which the test connects itself
            }
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // The service is created, then given one onStartCommand with startId 1, as a fresh
            // start. Services that hand work to their own looper run it when every looper is idled
            // below.
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            // The main looper is idled last, to deliver whatever the service's work broadcast or
            // posted back.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        // A package with only this name installed is enough for GcmUtility.checkPlayServices to
        // pass in GcmJobsTest.
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    /** Puts the store behind the Intent that BillingUtility.bind() binds. */
    public static void serveStore(InAppBillingStore store) {
        // Robolectric answers bindService for this exact Intent, action and package together, with
        // the store as the bound service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(InAppBillingStore.PACKAGE),
                new ComponentName(InAppBillingStore.PACKAGE, "InAppBillingService"), store);
    }
}
