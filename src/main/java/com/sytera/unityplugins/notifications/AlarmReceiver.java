/*
 * Turns alarm broadcasts into visible notifications on the channel that NotificationManager
 * registers. onReceive reads the "type" extra and hands off to one of three builders, media, big
 * picture or big text. Each builder reads the title, message and id extras. It builds a tap action
 * that relaunches the app's launcher activity with "NotificationId" and "fromNotification" extras,
 * then posts under notification id 0. Because every style posts with id 0 and no tag, a newly
 * posted notification replaces whichever one this receiver showed before.
 */
package com.sytera.unityplugins.notifications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Type codes compared with the "type" extra, which NotificationManager.startNotification
     * copies straight from its caller's type argument.
     */
    private final int BIG_PIC_STYLE = 0;
    private final int MEDIA_STYLE   = 1;
    private final int BIG_TEXT_STYLE   = 2;


    @Override
    public void onReceive(Context context, Intent intent) {

        // The intent is expected to carry extras, as startNotification sets them; a missing "type"
        // falls back to the big text style.
        int type = intent.getExtras().getInt("type", BIG_TEXT_STYLE);


        // A type outside 0 to 2, for example 3, matches no branch, so the broadcast is consumed
        // and nothing is shown.
        if (type == BIG_PIC_STYLE) {
            showBigPictureStyleNotification(context, intent);
        } else if (type == MEDIA_STYLE) {
            showMediaStyleNotification(context, intent);
        } else if (type == BIG_TEXT_STYLE) {
            showBigTextStyleNotification(context, intent);
        }
    }

    private void showMediaStyleNotification(Context context, Intent intent) {
        System.out.println("starting notification in alarmreceiver");
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        String snotification = (String) intent.getExtras().get("message");
        // The id is passed on to the launch intent so that NotificationManager.fromNotification
        // can report which scheduled notification was tapped.
        int id = (Integer) intent.getExtras().get("id");
        // Resolves the launcher activity of this same app, so tapping the notification brings the
        // app forward.
        Intent it = pm.getLaunchIntentForPackage(packageName);
        it.putExtra("NotificationId",id);
        it.putExtra("fromNotification",true);
        // With CLEAR_TOP and SINGLE_TOP, an already running launcher activity is reused and
        // activities above it are closed, instead of a second copy being stacked.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // All three styles use request code 0, and FLAG_CANCEL_CURRENT cancels the previous
        // PendingIntent with that code, so the tap delivers this notification's NotificationId.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_CANCEL_CURRENT);
        String stitle = (String) intent.getExtras().get("title");

        // The channel id must match the channel created in
        // NotificationManager.createNotificationChannel; on API 26 and above, a notification
        // posted to a channel that doesn't exist is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationManager.CHANNEL_ID)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowCancelButton(false)
                        .setMediaSession(null)
                )
                .setAutoCancel(true)
                .setContentTitle(stitle)
                .setContentText(snotification)
                .setSmallIcon(R.drawable.ic_notif)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.spellpoof))
                .setColorized(true)
                .setColor(0xFFFF0000);


        // The large icon is the app's own launcher icon; if looking it up or decoding it throws,
        // the error is printed and the notification is still posted without a large icon.
        try {
            int iconId = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA).icon;
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId));
        } catch (Exception e) {
            e.printStackTrace();
        }

        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is shared with the other two styles, so this replaces any notification from this
        // receiver that is still showing.
        notificationManager.notify(0, builder.build());
    }

    /**
     * Shows the notification with a big picture style, a different small icon and a different
     * sound; otherwise it builds the same launch intent as the media style.
     */
    private void showBigPictureStyleNotification(Context context, Intent intent) {
        System.out.println("starting notification in alarmreceiver");
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        String snotification = (String) intent.getExtras().get("message");
        int id = (Integer) intent.getExtras().get("id");
        Intent it = pm.getLaunchIntentForPackage(packageName);
        it.putExtra("NotificationId",id);
        it.putExtra("fromNotification",true);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_CANCEL_CURRENT);
        String stitle = (String) intent.getExtras().get("title");
        BitmapFactory.decodeResource(context.getResources(),R.drawable.big_ad);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationManager.CHANNEL_ID)
                .setStyle(new NotificationCompat.BigPictureStyle()
                        .setBigContentTitle(stitle)
                )
                .setContentTitle(stitle)
                .setContentText(snotification)
                .setSmallIcon(R.drawable.icon_anim)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.balloonpop))
                .setColor(0x89008A);

        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under id 0 replaces whatever this receiver last showed.
        notificationManager.notify(0, builder.build());
    }

    /**
     * Shows the notification with a big text style, which repeats the message as the summary text
     * below the expanded title.
     */
    private void showBigTextStyleNotification(Context context, Intent intent) {
        System.out.println("starting notification in alarmreceiver");
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        String snotification = (String) intent.getExtras().get("message");
        int id = (Integer) intent.getExtras().get("id");
        Intent it = pm.getLaunchIntentForPackage(packageName);
        it.putExtra("NotificationId",id);
        it.putExtra("fromNotification",true);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_CANCEL_CURRENT);
        String stitle = (String) intent.getExtras().get("title");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationManager.CHANNEL_ID)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(stitle)
                        .setSummaryText(snotification)
                )
                .setContentTitle(stitle)
                .setContentText(snotification)
                .setSmallIcon(R.drawable.icon_anim)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.balloonpop))
                .setColor(0x306AAAFF);

        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same shared id 0 as the other styles, so only the latest notification stays
        // visible.
        notificationManager.notify(0, builder.build());
    }
}
