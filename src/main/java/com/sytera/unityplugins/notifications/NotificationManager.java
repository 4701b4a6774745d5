/*
 * Acts as a headless Fragment bridge that schedules, cancels and tracks local notifications, and
 * opens store pages. getInstance must run first: it stores the activity in the static mActivity
 * that every other method reads, registers the notification channel and attaches the fragment.
 * startNotification puts title, message, type and id on a broadcast for AlarmReceiver and
 * schedules it with AlarmManager. clearNotifications cancels those alarms by rebuilding matching
 * PendingIntents. fromNotification reads back the NotificationId that AlarmReceiver puts on the
 * app's launch intent.
 */
package com.sytera.unityplugins.notifications;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

public class NotificationManager extends Fragment {
    /**
     * AlarmReceiver builds every notification on this channel id, so the two must stay equal.
     */
    public static final String CHANNEL_ID = "1";
    private static NotificationManager instance = null;
    /**
     * Static, so it outlives any one fragment; every method here works through it rather than
     * through the fragment's own getActivity().
     */
    private static Activity mActivity;

    public static NotificationManager getInstance(Activity activity) {
        Log.v("NotificationManager", "NotificationManager getInstance");

        // The first call creates and attaches the fragment; later calls return it unchanged unless
        // a different (recreated) activity is passed, which gets a fresh fragment of its own.
        if (instance == null || mActivity != activity) {
            mActivity = activity;
            FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
            instance = new NotificationManager();
            fragmentTransaction.add(instance, "NotificationManager");
            // setup runs before the transaction is committed; it works anyway because it reads the
            // static mActivity set above, not the fragment's attached activity.
            instance.setup();
            fragmentTransaction.commit();
        }
        return instance;
    }

    private void setup() {
        createNotificationChannel(mActivity.getApplicationContext());
    }


    /*
     * Opens this application's page in the market app, falling back to the
     * web store page if no market app can handle it.
     */
    public void openStoreToRate() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + mActivity.getPackageName())));
            } catch (ActivityNotFoundException d) {
                Toast.makeText(mActivity, "You don't have any app that can open this link", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same two-step fallback as openStoreToRate, but for the given package id instead of this
     * app's.
     */
    public void openStoreToApp(String package_id) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_id)));
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + package_id)));
            } catch (ActivityNotFoundException d) {
                Toast.makeText(mActivity, "You don't have any app that can open this link", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Cancels only the alarms with request codes 192834 to 192837, which match ids 0 to 3; an
     * alarm scheduled with id 7 (code 192841) is left alone. Notifications that are already posted
     * are not removed.
     */
    public void clearNotifications() {
        for (int i = 0; i < 4; i++) {
            System.out.println("notification cancel");
            AlarmManager am = (AlarmManager) mActivity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(mActivity, AlarmReceiver.class);
            // AlarmManager.cancel matches on the intent's target and request code, not its extras,
            // so this bare intent finds the alarm that startNotification scheduled.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, 192834 + i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                // A failed cancel is ignored, and the loop goes on to the next code.
                am.cancel(pendingIntent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * time is a decimal string of seconds since the epoch. "90" becomes 90000 ms for RTC_WAKEUP,
     * and a non-numeric string makes parseLong throw NumberFormatException.
     */
    public void startNotification(String time, String title, String message, int id, int type) {
        System.out.println("notification start");
        long seconds = Long.parseLong(time);
        Intent intent = new Intent(mActivity, AlarmReceiver.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("type", type);
        intent.putExtra("id", id);

        // The request code is 192834 + id. Scheduling the same id again updates the extras through
        // FLAG_UPDATE_CURRENT, and set replaces the earlier alarm; different ids give separate
        // alarms that run side by side.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, 192834 + id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at that wall-clock time; on API 19 and above, set is
        // inexact, so delivery may come a little later.
        am.set(AlarmManager.RTC_WAKEUP, seconds * 1000, pendingIntent);

    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            int importance = android.app.NotificationManager.IMPORTANCE_MAX;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            android.app.NotificationManager notificationManager = context.getSystemService(android.app.NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns the NotificationId placed on the launch intent by AlarmReceiver, or -1 when the
     * activity's current intent has no such extra. An intent delivered to a reused activity shows
     * here only if the activity calls setIntent.
     */
    public int fromNotification(){
        if (mActivity != null && mActivity.getIntent() != null && mActivity.getIntent().getExtras() != null && mActivity.getIntent().getExtras().containsKey("NotificationId") && mActivity.getIntent().getExtras().get("NotificationId") != null) {
            return (int) mActivity.getIntent().getExtras().get("NotificationId");
        }
        return -1;
    }

}
