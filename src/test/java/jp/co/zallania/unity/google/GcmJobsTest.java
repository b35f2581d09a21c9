/*
 * Robolectric tests of GCM through GcmUtility. They cover the Play services check with and without
 * the package, and background registration that either reports the id to Unity or stores an error.
 * They also cover a new app version clearing the stored id, and pushes that become notifications.
 * Unlike the ADM pushes, GCM pushes need no started services to run; idling the main looper
 * delivers them.
 */
package jp.co.zallania.unity.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import jp.co.zallania.unity.Host;
import jp.co.zallania.unity.amazon.AmazonActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GcmJobsTest {
    private ActivityController<AmazonActivity> game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(AmazonActivity.class).setup();
    }

    @Test
    public void playServicesMissingShowTheDialogAndInstalledPass() {
        GcmUtility.onResume();
        // Without the Play services package, onResume puts up an alert dialog, and the check
        // answers false.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(GcmUtility.checkPlayServices());

        Host.installPlayServices();
        assertTrue(GcmUtility.checkPlayServices());
    }

    @Test
    public void registrationStoresTheIdAndSendsItToUnity() throws Exception {
        Host.installPlayServices();
        GcmUtility.registerInBackground("123456");
        Host.waitFor(() -> !Host.unityMessages().isEmpty());
        // Exactly one message goes to the GCM object, carrying the id that getRegistrationId now
        // returns.
        assertEquals(Arrays.asList("GCM.SetRegistrationID(" + GcmUtility.getRegistrationId() + ")"), Host.unityMessages());
        // No error reads as an empty string, not null.
        assertEquals("", GcmUtility.getError());
    }

    @Test
    public void failedRegistrationAndNewAppVersionLeaveNoId() throws Exception {
        Host.installPlayServices();
        // An empty sender id makes registration fail with INVALID_SENDER, and no id is kept.
        GcmUtility.registerInBackground("");
        Host.waitFor(() -> !GcmUtility.getError().isEmpty());
        assertEquals("INVALID_SENDER", GcmUtility.getError());
        assertEquals("", GcmUtility.getRegistrationId());

        GcmUtility.registerInBackground("123456");
        Host.waitFor(() -> !GcmUtility.getRegistrationId().isEmpty());
        // Raising the installed versionCode to 2 makes the stored id stale: it then reads as
        // empty, so the game must register again.
        shadowOf(game.get().getPackageManager()).getInternalMutablePackageInfo(game.get().getPackageName()).versionCode = 2;
        assertEquals("", GcmUtility.getRegistrationId());
    }

    @Test
    public void pushWithMessageShowsNotificationAndWithoutShowsNothing() {
        game.pause();
        NotificationManager notifications = (NotificationManager) game.get().getSystemService(Context.NOTIFICATION_SERVICE);
        push(new Intent("com.google.android.c2dm.intent.RECEIVE"));
        assertNull(shadowOf(notifications).getNotification(0));

        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "hello"));
        assertEquals("hello", shadowOf(shadowOf(notifications).getNotification(0)).getContentText());
    }

    private static void push(Intent intent) {
        // The push uses the same category as the ADM pushes. The GCM receiver's work is delivered
        // on the main looper, so one idle handles it.
        RuntimeEnvironment.getApplication().sendBroadcast(intent.addCategory("jp.co.zallania.novel"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
