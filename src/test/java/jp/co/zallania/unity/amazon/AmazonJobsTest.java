/*
 * Robolectric tests of the Amazon side. Each test starts AmazonActivity and runs the services it
 * started, so ADM registration has already happened when the test begins. The tests check ADM
 * support, reading the id both directly and through a receiver, unregistering and registering
 * again, and how a push becomes a notification depending on whether the game is in front. The
 * handler's log lines under ADMSampleMessenger show what it was given.
 */
package jp.co.zallania.unity.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import jp.co.zallania.unity.Host;
import jp.co.zallania.unity.RegistrationIdReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AmazonJobsTest {
    /**
     * The controller is kept so that tests can pause the activity, putting the game in the
     * background.
     */
    private ActivityController<AmazonActivity> game;
    private NotificationManager notifications;

    @Before
    public void startGame() throws Exception {
        game = Robolectric.buildActivity(AmazonActivity.class).setup();
        // Without this, the registration broadcast from creating the activity never reaches the
        // handler service, and no id is logged.
        Host.runStartedServices();
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void admIsThere() {
        assertTrue(AdmCheck.AdmExists());
        assertTrue(AdmUtility.isSupported());
    }

    @Test
    public void gameRegistersWhenCreatedAndTheIdIsReadBothWays() throws Exception {
        String id = AdmUtility.getRegistrationId();
        assertNotNull(id);
        // The handler logs the id it was given, so this ties the stored id to the registration
        // broadcast.
        assertTrue(logged(id));
        final String[] received = new String[1];
        AdmUtility.getRegistrationId(new RegistrationIdReceiver() {
            public void onRegisterCompleted(String registrationId) {
                received[0] = registrationId;
            }

            public void onRegisterFailed(String message) {
                fail(message);
            }
        });
        // waitFor turns the main looper until the receiver fills the slot, failing after about
        // five seconds.
        Host.waitFor(() -> received[0] != null);
        assertEquals(id, received[0]);
    }

    @Test
    public void unregisterLeavesNoIdAndRegisterMakesOne() throws Exception {
        AdmUtility.unregister();
        // Unregistering only broadcasts, so the id's removal and the handler's log show only after
        // the handler service has run.
        Host.runStartedServices();
        assertNull(AdmUtility.getRegistrationId());
        assertTrue(logged("SampleADMMessageHandler:onUnregistered"));

        assertTrue(AdmUtility.register());
        Host.runStartedServices();
        // The id read back must be the one the handler was given for the new registration.
        assertTrue(logged(AdmUtility.getRegistrationId()));
    }

    @Test
    public void pushWithMessageShowsNotificationAndWithoutShowsNothing() throws Exception {
        // The game is paused first, because a push while it is in front is dismissed, as the next
        // test shows.
        game.pause();
        push(null);
        // Id 0 is the one Utility.showNotifications posts under.
        assertNull(shadowOf(notifications).getNotification(0));

        push("hello");
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("hello", shadowOf(notification).getContentText());
        assertEquals("Novel", shadowOf(notification).getContentTitle());
        // Tapping the notification opens the launch activity, which is AmazonActivity here.
        assertEquals(AmazonActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushIsDismissedWhileTheGameIsInFront() throws Exception {
        push("hello");
        assertNull(shadowOf(notifications).getNotification(0));

        game.pause();
        push("hello");
        assertNotNull(shadowOf(notifications).getNotification(0));
    }

    private void push(String message) throws Exception {
        // The intent is shaped like an ADM push: the RECEIVE action plus the app's category. The
        // message extra is left off when the message is null, to test the empty push.
        Intent intent = new Intent("com.amazon.device.messaging.intent.RECEIVE").addCategory("jp.co.zallania.novel");
        if (message != null) {
            intent.putExtra("message", message);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // The receiver only starts the handler service, so the push is handled only when the
        // started services run.
        Host.runStartedServices();
    }

    private static boolean logged(String message) {
        // This looks for an exact match of a whole message logged by the ADM handler.
        return Host.logs("ADMSampleMessenger").contains(message);
    }
}
