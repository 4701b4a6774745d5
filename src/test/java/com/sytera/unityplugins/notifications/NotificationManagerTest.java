/*
 * Each test starts from a newly built game activity with the plug-in's static state reset, drives
 * one plug-in method and checks the result through Robolectric's shadow services. Alarms are never
 * waited on: fire() triggers every scheduled alarm, drains the main looper and returns the first
 * notification posted, clearing the shade first so an older one is not returned. Store tests turn
 * on activity checking and register store apps by link scheme, and startedPage() reads the link
 * the plug-in opened.
 */
package com.sytera.unityplugins.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the plug-in, as the game starts it from its launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {
    /**
     * The application's package, which every store link to this app ends with.
     */
    private static final String PACKAGE = "com.sytera.skaterrush";

    private Application app;
    private ActivityController<UnityPlayerActivity> game;
    private NotificationManager plugin;

    @Before
    public void startGame() {
        // A fresh process: Robolectric keeps the plug-in's statics between tests.
        ReflectionHelpers.setStaticField(NotificationManager.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationManager.class, "mActivity", null);
        app = RuntimeEnvironment.getApplication();
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        plugin = NotificationManager.getInstance(game.get());
        // Runs the main-thread work posted during setup, so the fragment lookup in the tests finds
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getInstanceAttachesOneFragmentAndCreatesTheChannel() {
        // A second call returns the same instance rather than attaching another fragment under the
        // tag "NotificationManager".
        assertSame(plugin, NotificationManager.getInstance(game.get()));
        assertSame(plugin, game.get().getFragmentManager().findFragmentByTag("NotificationManager"));
        // Channel "1" is the channel the fired notification is expected on in the alarm test.
        NotificationChannel channel = notifications().getNotificationChannel("1");
        assertEquals("Reminders", channel.getName().toString());
        assertEquals("Reminders from the game", channel.getDescription());

        // Recreating replaces the activity; getInstance must then point the plug-in at the new
        // activity, not keep the old one.
        game.recreate();
        NotificationManager again = NotificationManager.getInstance(game.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(game.get(), again.getActivity());
    }

    @Test
    public void startNotificationSchedulesAWakeupAlarmForTheReceiver() {
        plugin.startNotification("1700000000", "Title", "Message", 1, 2);
        // Same id and type as the call before, so its alarm replaces the earlier one: one alarm
        // remains, at the later time.
        plugin.startNotification("1800000000", "Later", "Message", 1, 2);
        List<ScheduledAlarm> alarms = shadowOf(alarms()).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
        // The time is in seconds: 1800000000 times 1000 gives 1800000000000 ms.
        assertEquals(1800000000000L, alarms.get(0).getTriggerAtMs());
        Intent broadcast = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertEquals("Later", broadcast.getStringExtra("title"));
        // The time string is parsed as a number, so a word throws.
        assertThrows(NumberFormatException.class, () -> plugin.startNotification("soon", "T", "M", 2, 2));
    }

    @Test
    public void aFiredAlarmPostsANotificationThatOpensTheGame() {
        // Id 3 with type 1, which gives the media style checked below.
        plugin.startNotification("1700000000", "Skate", "Come back", 3, 1);
        Notification posted = fire();
        assertEquals("1", posted.getChannelId());
        assertEquals("Skate", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notif, posted.getSmallIcon().getResId());
        assertTrue(posted.extras.getString(Notification.EXTRA_TEMPLATE).endsWith("$MediaStyle"));
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), open.getComponent().getClassName());
        // The opening intent carries the id under "NotificationId", which fromNotification later
        // reports.
        assertEquals(3, open.getIntExtra("NotificationId", -1));
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void theTypeChoosesTheStyleAndAnUnknownTypePostsNothing() {
        // Type 0 gives the big picture style and the icon_anim small icon instead of ic_notif.
        plugin.startNotification("1700000000", "T", "M", 0, 0);
        Notification picture = fire();
        assertTrue(picture.extras.getString(Notification.EXTRA_TEMPLATE).endsWith("$BigPictureStyle"));
        assertEquals(R.drawable.icon_anim, picture.getSmallIcon().getResId());

        plugin.startNotification("1700000000", "T", "M", 0, 2);
        assertTrue(fire().extras.getString(Notification.EXTRA_TEMPLATE).endsWith("$BigTextStyle"));

        // A broadcast with no type extra, sent straight to the receiver, gets the big text style
        // that type 2 gives.
        Intent untyped = new Intent(app, AlarmReceiver.class).putExtra("title", "T").putExtra("message", "M").putExtra("id", 0);
        // fire() is not used here, so the shade is cleared by hand to make get(0) the new
        // notification.
        notifications().cancelAll();
        app.sendBroadcast(untyped);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications()).getAllNotifications().get(0).extras
                .getString(Notification.EXTRA_TEMPLATE).endsWith("$BigTextStyle"));

        // Type 7 matches no style, so the fired alarm posts nothing and fire() returns null.
        plugin.startNotification("1700000000", "T", "M", 0, 7);
        assertNull(fire());
    }

    @Test
    public void clearNotificationsCancelsIdsZeroToThree() {
        // Ids 0 to 4 each keep their own alarm, since different ids do not replace each other.
        for (int id = 0; id <= 4; id++) {
            plugin.startNotification("1700000000", "T", "M", id, 2);
        }
        plugin.clearNotifications();
        List<ScheduledAlarm> left = shadowOf(alarms()).getScheduledAlarms();
        // Only id 4 survives, so clearNotifications cancels the alarms for ids 0 to 3 and no
        // others.
        assertEquals(1, left.size());
        assertEquals(4, shadowOf(left.get(0).operation).getSavedIntent().getIntExtra("id", -1));
    }

    @Test
    public void openStoreToRateOpensTheMarketPageOfThisApp() {
        // Without checking, any started activity would count as opened and the store checks would
        // prove nothing.
        shadowOf(app).checkActivities(true);
        installStore("market");
        plugin.openStoreToRate();
        assertEquals("market://details?id=" + PACKAGE, startedPage());
    }

    @Test
    public void withoutAMarketAppTheWebPageOpensAndWithoutAnyAToastShows() {
        shadowOf(app).checkActivities(true);
        // With no app for either scheme nothing starts and a toast is shown instead.
        plugin.openStoreToRate();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("You don't have any app that can open this link", ShadowToast.getTextOfLatestToast());
        // With only the http app installed, the plug-in opens the web page of the store.
        installStore("http");
        plugin.openStoreToRate();
        assertEquals("http://play.google.com/store/apps/details?id=" + PACKAGE, startedPage());
    }

    @Test
    public void openStoreToAppOpensTheMarketPageOfTheGivenApp() {
        shadowOf(app).checkActivities(true);
        installStore("market");
        plugin.openStoreToApp("com.example.other");
        assertEquals("market://details?id=com.example.other", startedPage());
    }

    @Test
    public void fromNotificationTellsTheIdThatOpenedTheGame() throws Exception {
        // -1 means the game was not opened from a notification.
        assertEquals(-1, plugin.fromNotification());
        plugin.startNotification("1700000000", "T", "M", 2, 0);
        // Sending the content intent records a start of the game activity, which is then handed to
        // the running game as a new intent, as a tap would do.
        fire().contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        game.newIntent(open);
        assertEquals(2, plugin.fromNotification());
    }

    private Notification fire() {
        // Clearing first makes get(0) a notification from this firing, and null when none is
        // posted.
        notifications().cancelAll();
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            shadowOf(alarms()).fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    private void installStore(String scheme) {
        ComponentName store = new ComponentName("store." + scheme, "Store");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    private String startedPage() {
        Intent started = shadowOf(app).getNextStartedActivity();
        // Fails the test when nothing was started instead of returning null.
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    private AlarmManager alarms() {
        return app.getSystemService(AlarmManager.class);
    }

    private android.app.NotificationManager notifications() {
        return app.getSystemService(android.app.NotificationManager.class);
    }
}
