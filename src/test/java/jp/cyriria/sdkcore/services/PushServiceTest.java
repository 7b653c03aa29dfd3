/*
 * Tests PushService from MainActivity's setup against Robolectric's alarm and notification
 * shadows. Scheduling registers an alarm; fire triggers the next alarm and idles the main looper
 * so the notification gets posted. The notification is then read back using the tag as its id.
 */
package jp.cyriria.sdkcore.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import jp.cyriria.sdkcore.example.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PushService push;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // onCreate has already given this PushService its context.
        push = Robolectric.buildActivity(MainActivity.class).setup().get().pushService;
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the next alarm and returns the notification it posts under tag. */
    private Notification fire(int tag) {
        // Fires only the earliest scheduled alarm.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling the looper lets the fired alarm's work post the notification before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The tag passed when scheduling serves as the notification id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(tag);
    }

    @Test
    public void scheduledNotificationFiresWithTitleTextBigTextIconAndSound() {
        long now = System.currentTimeMillis();
        push.scheduleLocalNotification("Your gems are ready", 90, "chime.mp3", 3, "Come back for 100 gems");
        // 90 seconds gives a trigger 90000 ms after now, within 1000 ms to allow for time spent in
        // the call.
        assertEquals(now + 90000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);

        Notification notification = fire(3);
        // The title is the app's label.
        assertEquals("Cyriria Example", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your gems are ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Come back for 100 gems", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The small icon is the app's drawable named ic_launcher, looked up by name.
        assertEquals(app.getResources().getIdentifier("ic_launcher", "drawable", app.getPackageName()), notification.getSmallIcon().getResId());
        // The sound file name loses its extension, so "chime.mp3" becomes raw/chime in the app's
        // package.
        assertEquals("android.resource://jp.cyriria.sdkcore.example/raw/chime", notification.sound.toString());
        // Tapping the notification opens MainActivity.
        assertEquals("jp.cyriria.sdkcore.example.MainActivity", shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void soundNullOrDefaultChoosesTheDefaults() {
        push.scheduleLocalNotification("quiet", 10, null, 4);
        Notification quiet = fire(4);
        // A null sound gives vibration and lights without sound. The overload without bigMessage
        // adds no big text.
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, quiet.defaults);
        assertNull(quiet.sound);
        assertNull(quiet.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));

        push.scheduleLocalNotification("loud", 10, "default", 5);
        // The sound name "default" selects DEFAULT_ALL, which includes the default sound.
        assertEquals(Notification.DEFAULT_ALL, fire(5).defaults);
    }

    @Test
    public void cancelRemovesTheAlarm() {
        push.scheduleLocalNotification("later", 60, null, 6);
        push.cancelLocalNotification(6);
        // Cancelling the tag before it fires leaves no alarm scheduled.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
