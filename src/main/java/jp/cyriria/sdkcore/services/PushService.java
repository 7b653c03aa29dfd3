/*
 * Schedules local notifications with AlarmManager and shows them when the alarm fires.
 * scheduleLocalNotification packs the message, sound and optional long text into a broadcast
 * intent for NotificationReceiver. It wraps that intent in a PendingIntent keyed by the integer
 * tag and sets a wake-up alarm timeAfterSec seconds from now. When the alarm fires, the receiver
 * reads the fields back and posts a notification under the same tag; tapping it reopens the app's
 * launch activity. setContext must be called before scheduling or cancelling, since both use the
 * stored context.
 */
package jp.cyriria.sdkcore.services;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;

import jp.cyriria.sdkcore.services.interfaces.IPushService;
import jp.cyriria.sdkcore.utilities.DynR;
import jp.cyriria.sdkcore.utilities.Tools;

public class PushService implements IPushService {
    private static final String TAG = "PushService";

    protected Context context;
    @Override
    public void setContext(Context context){
        this.context = context;
    }
    @Override
    public void scheduleLocalNotification(String message, int timeAfterSec, String sound, int tag) {
        // Forwards with a null bigMessage, which leaves the notification in the plain style.
        scheduleLocalNotification(message, timeAfterSec, sound, tag, null);
    }
    @Override
    public void scheduleLocalNotification(String message, int timeAfterSec, String sound, int tag, String bigMessage) {
        Log.d(TAG, String.format("message: %s, interval: %d, tag: %d, bigMessage: %s", message, timeAfterSec, tag, bigMessage));

        PendingIntent sender = getPendingIntent(message, sound, tag, bigMessage);

        // Absolute fire time in wall-clock milliseconds, now plus timeAfterSec; for example 3600
        // fires an hour later, and RTC_WAKEUP wakes the device at that moment.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, timeAfterSec);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Setting an alarm with a PendingIntent equal to one already scheduled cancels the earlier
        // alarm first, so scheduling twice with the same tag keeps only the later one.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);

        Log.d(TAG, "scheduleLocalNotification started");
    }
    /**
     * Builds the broadcast PendingIntent for a tag. FLAG_UPDATE_CURRENT makes a repeat call for
     * the same tag overwrite the extras of the existing PendingIntent rather than keep the old
     * message.
     */
    private PendingIntent getPendingIntent(String message, String sound, int tag, String bigMessage) {
        String packageName = context.getPackageName();

        Intent intent = new Intent(context, NotificationReceiver.class);

        // The tag is written into the MIME type, which makes intents with different tags unequal
        // and lets the receiver read the tag back with Integer.valueOf.
        intent.setType(Integer.toString(tag));
        // Extra keys are prefixed with the package name; the receiver builds the same keys from
        // its own context's package name.
        intent.putExtra(packageName + NotificationReceiver.EXTRA_POSTFIX_TICKER_DETAIL, message);
        intent.putExtra(packageName + NotificationReceiver.EXTRA_POSTFIX_SOUND, sound);
        intent.putExtra(packageName + NotificationReceiver.EXTRA_POSTFIX_BIGMESSAGE, bigMessage);

        // the tag serves as request code so that the same intent can be cancelled later
        return PendingIntent.getBroadcast(
            context,
            tag,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
    }
    @Override
    public void cancelLocalNotification(int tag) {
        // Extras are not part of PendingIntent matching. An intent rebuilt with null fields but
        // the same tag, and so the same type and request code, matches the scheduled one, and
        // cancel removes that alarm.
        PendingIntent sender = getPendingIntent(null, null, tag, null);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        am.cancel(sender);

        Log.d(TAG, String.format("scheduleLocalNotification cancelled tag: %d", tag));
    }

    /**
     * Needs no state from PushService, because everything it shows travels in the intent.
     */
    public static class NotificationReceiver extends BroadcastReceiver {
        static final String EXTRA_POSTFIX_TICKER_DETAIL = ".extra.localnotification.ticker.DETAIL";
        static final String EXTRA_POSTFIX_SOUND = ".extra.localnotification.SOUND";
        static final String EXTRA_POSTFIX_BIGMESSAGE = ".extra.localnotification.BIGMESSAGE";

        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = context.getPackageName();

            // Reverses the setType in getPendingIntent; a type that is not a decimal number would
            // make Integer.valueOf throw NumberFormatException.
            int tag = Integer.valueOf(intent.getType());
            String content = intent.getStringExtra(packageName + EXTRA_POSTFIX_TICKER_DETAIL);
            String sound = intent.getStringExtra(packageName + EXTRA_POSTFIX_SOUND);
            String bigMessage = intent.getStringExtra(packageName + EXTRA_POSTFIX_BIGMESSAGE);

            Log.d(this.getClass().getSimpleName(), String.format("notify fired content: %s, bigMessage: %s, tag: %d", content, bigMessage, tag));

            PackageManager pm = context.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

            // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP with
            // SINGLE_TOP brings an already running launch activity forward instead of stacking a
            // new copy.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Using the tag as request code keeps a separate tap intent per tag, so notifications
            // with different tags don't share one PendingIntent.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context,
                    tag,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // The small icon is looked up at runtime as the drawable named ic_launcher through
            // DynR.
            int appIconResId = DynR.drawable(context, "ic_launcher");
            String title = getAppTitle(context);

            // Vibration and lights are on by default, and auto-cancel removes the notification
            // once it is tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentIntent(contentIntent)
                .setSmallIcon(appIconResId)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(content)
                .setWhen(System.currentTimeMillis())
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                .setAutoCancel(true);

            if (sound != null) {
                if ("default".equals(sound)) {
                    builder.setDefaults(NotificationCompat.DEFAULT_ALL);
                }
                else {
                    String soundUriStr = "android.resource://" + context.getPackageName() + "/raw/" + Tools.getPreffix(sound);
                    builder.setSound(Uri.parse(soundUriStr));
                }
            }

            // The expanded view shows the long text only when one was given; the collapsed view
            // still shows content.
            if (bigMessage != null) {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                    .setBigContentTitle(title)
                    .bigText(bigMessage);
                builder.setStyle(bigTextStyle);
            }

            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with the tag as id replaces any notification still showing under the same
            // tag.
            manager.notify(tag, builder.build());
        }

        /**
         * アプリのアイコン横に表示される名称を取得する。
         *
         * @param context
         * @return アプリの名称
         */
        private String getAppTitle(Context context) {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();

            ApplicationInfo appInfo;

            // On NameNotFoundException the stack trace is printed and the title falls back to an
            // empty string.
            try {
                appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return "";
            }

            return pm.getApplicationLabel(appInfo).toString();
        }
    }
}
