/*
 * Runs on a repeating wake-up alarm: each delivery holds a partial wake lock for at most one
 * minute, then either sends an "active" analytics event when a cached device id exists or reports
 * the missing id. While the device id is missing, the first five deliveries start a network task
 * with a "fail" message and count each attempt in preferences, and later deliveries only track a
 * "more_than_five_times" event. The lock is released through the finish callbacks, because the
 * receiver passes itself as listener to the tracker and the task. scheduleAlarm needs an instance
 * built with the Context constructor, since only that constructor sets alarmIntent.
 */
package com.garvonor.app.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.garvonor.app.Application;
import com.garvonor.app.AnalyticsTracker;
import com.garvonor.app.AppPreferences;
import com.garvonor.app.ErrorReporter;
import com.garvonor.data.DataSource;
import com.garvonor.data.GarvonorClient;
import com.garvonor.network.NetworkLoadTask;
import com.garvonor.network.OnFinishedListener;

public class AnalyticsAlarmReceiver extends BroadcastReceiver implements OnFinishedListener, ErrorReporter {


    /**
     * 4 hours, which is 14,400,000 ms and fits in an int.
     */
    private final int checkIntervalMs = 60 * 60 * 4 * 1000;
    /**
     * 5 minutes (300,000 ms) between scheduling and the first alarm.
     */
    private final int delayMs = 60 * 5 * 1000;
    /**
     * The timeout lets the lock go after one minute even when no finish callback arrives.
     */
    private final int wakeLockTimeoutMs = 1000 * 60;


    private PowerManager.WakeLock wakeLock;

    private Intent alarmIntent;
    private final String logTag = "AnalyticsAlarmReceiver";
    private final String moreThanFiveTimesMessage = "more_than_five_times: udid= ";
    private final String failMessage = "fail: udid= ";
    private final String eventCategory = "API";
    private final String eventAction = "device_id";


    public AnalyticsAlarmReceiver() {

    }

    public AnalyticsAlarmReceiver(Context context) {
        alarmIntent = new Intent(context, AnalyticsAlarmReceiver.class);
        alarmIntent.setAction("com.garvonor.app.receivers.AnalyticsAlarmReceiver.START_FTB_ANALYTICS_ALARM");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences preferences = AppPreferences.getInstance(context);

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        // Not reference counted, so one release call frees the lock however many times it was
        // acquired.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(wakeLockTimeoutMs);

        GarvonorClient client = Application.getDataManager();

        if (client.getDeviceId(DataSource.FROM_CACHE) != null) {
        	Log.d(logTag, "sending garvonorAnalytics alarm");
            AnalyticsTracker.getInstance().sendEvent(preferences.isPostPushEnabled(),preferences.isMatchPushEnabled(), "active", null, null, this);
        } else {
            // Retry fetching the device id up to five times, then report and give up
            int currentFailCounter = preferences.getUdidFailCount();
            // Stored counts 0 to 4 start a task; a stored 4 becomes 5 after this run, so the next
            // delivery takes the else branch, and nothing here resets the count.
            if (currentFailCounter < 5) {
                String udidText = Application.getAndroidId();
            	NetworkLoadTask task = new NetworkLoadTask(context, eventCategory, eventAction, failMessage + udidText, this);
                task.execute();
                preferences.setUdidFailCount(++currentFailCounter);
                preferences.save();
            } else {
                String udidText = Application.getAndroidId();
            	AnalyticsTracker.getInstance().trackEvent(context, eventCategory, eventAction, moreThanFiveTimesMessage + udidText);
                // Neither call in this branch is given a listener, so no callback will free the
                // lock and it is released directly.
                releaseWakeLock();
            }

        }

    }

    public void scheduleAlarm(Context context) {
        // FLAG_NO_CREATE returns null when no PendingIntent matching this intent and request code
        // 0 exists, so the alarm is only set once, and only after a favorite team is known.
        PendingIntent sender = PendingIntent
                .getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        if (sender == null && Application.getDataManager().getFavoriteTeam() != null) { // Alarm does not exist yet
            Log.d(logTag, "setting garvonorAnalytics Alarm");
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, checkIntervalMs, createAlarmIntent(context));
        }
    }

    private PendingIntent createAlarmIntent(Context context) {

        // Uses the same request code and intent as the lookup in scheduleAlarm, so later lookups
        // find this PendingIntent.
        return PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
    }

	@Override
	public void onTaskFinished() {
        releaseWakeLock();
	}

	@Override
	public void onFinished() {
        releaseWakeLock();
	}

    private void releaseWakeLock() {
        // The timeout may already have released the lock before the callback arrives.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
