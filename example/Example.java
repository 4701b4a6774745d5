// Plays the Unity game's part for the plug-in, with Robolectric as the Android host: it starts the
// launcher activity, attaches NotificationManager as the engine would, then carries out the calls
// in the file named by -Dcalls (default example/calls.txt) and prints what a player would see.
// -Dstores lists the store apps on the device (market, web; empty for none).

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import com.sytera.unityplugins.notifications.NotificationManager;
import com.unity3d.player.UnityPlayerActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/**
 * Sets up store apps from -Dstores, builds the game activity and attaches the plug-in before any
 * call runs. Each line of the calls file is split into a name and arguments and dispatched to a
 * plug-in method, to an alarm firing or to a notification tap. Any exception is printed instead of
 * ending the run. After every line the looper is drained and what a player could see is reported:
 * scheduled alarms, the notification, started activities and a new toast. The shown field carries
 * across lines so each notification is printed once.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The last notification printed; printNew compares against it by reference so a notification
     * still in the shade is not reported again on later lines.
     */
    private Notification shown;

    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With checking on, starting an activity that no installed app resolves throws instead of
        // succeeding, so a device without a matching store can be played.
        shadowOf(app).checkActivities(true);
        for (String store : System.getProperty("stores", "market,web").split(",")) {
            if (!store.isEmpty()) {
                // "web" installs an app for the http scheme used by the store's web page link; an
                // empty -Dstores splits to one empty entry and installs nothing.
                install(app, store.equals("web") ? "http" : store);
            }
        }
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        NotificationManager plugin = NotificationManager.getInstance(game.get());
        // Runs main-thread work posted while the plug-in attached, so it is in place before the
        // first call.
        shadowOf(Looper.getMainLooper()).idle();

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        android.app.NotificationManager shade = app.getSystemService(android.app.NotificationManager.class);
        Toast toast = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            // The bar is escaped because split takes a regular expression;
            // "startNotification|1700000000|Title|Message|1|2" gives the name, time in seconds,
            // title, message, id and type.
            String[] call = line.split("\\|");
            try {
                switch (call[0]) {
                    case "startNotification":
                        // A missing field or a non-numeric id or type throws here; the catch below
                        // reports it and the next line still runs.
                        plugin.startNotification(call[1], call[2], call[3], Integer.parseInt(call[4]), Integer.parseInt(call[5]));
                        break;
                    case "clearNotifications":
                        plugin.clearNotifications();
                        break;
                    case "openStoreToRate":
                        plugin.openStoreToRate();
                        break;
                    case "openStoreToApp":
                        plugin.openStoreToApp(call[1]);
                        break;
                    case "fromNotification":
                        System.out.println("  returned " + plugin.fromNotification());
                        break;
                    case "fire":
                        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                            shadowOf(alarms).fireAlarm(alarm);
                            shadowOf(Looper.getMainLooper()).idle();
                            // Looks up the notification posted with id 0 and no tag, so
                            // notifications under other ids are not printed.
                            printNew(app, shadowOf(shade).getNotification(0));
                        }
                        break;
                    case "tap":
                        // With no notification under id 0 the null access throws and is printed by
                        // the catch.
                        shadowOf(shade).getNotification(0).contentIntent.send();
                        // Peeking leaves the started intent queued, so it reaches the game as a
                        // new intent and is still listed below as a started activity.
                        game.newIntent(shadowOf(app).peekNextStartedActivity());
                        break;
                    default:
                        System.out.println("  no such call");
                }
            } catch (Exception e) {
                System.out.println("  threw " + e.getClass().getName() + ": " + e.getMessage());
            }
            shadowOf(Looper.getMainLooper()).idle();

            // Lists every alarm still scheduled after each line, not only those this line added.
            for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
                System.out.println("  alarm " + (alarm.type == AlarmManager.RTC_WAKEUP ? "RTC_WAKEUP" : alarm.type)
                        + " at " + alarm.triggerAtTime + " ms: " + extras(broadcast.getExtras()));
            }
            printNew(app, shadowOf(shade).getNotification(0));
            // Taking each intent removes it from the queue, so every started activity is reported
            // on one line only.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("  activity started: " + started.getAction() + " " + started.getDataString()
                        + " " + extras(started.getExtras()));
            }
            // Compared by reference with the last toast seen, so one toast is printed once.
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    private void printNew(Application app, Notification posted) {
        if (posted != null && posted != shown) {
            shown = posted;
            // The ARGB colour prints as eight hex digits, a negative int shown unsigned; the icon
            // prints as its resource entry name, such as ic_notif.
            System.out.printf("  notification on channel %s: \"%s\" \"%s\", %s, icon %s, colour #%08X%n",
                    posted.getChannelId(), posted.extras.getString(Notification.EXTRA_TITLE),
                    posted.extras.getString(Notification.EXTRA_TEXT), posted.extras.getString(Notification.EXTRA_TEMPLATE),
                    app.getResources().getResourceEntryName(posted.getSmallIcon().getResId()), posted.color);
        }
    }

    private static String extras(Bundle bundle) {
        StringBuilder text = new StringBuilder("{");
        // Keys are sorted so the output is the same on every run; a null bundle gives "{}".
        for (String key : bundle == null ? new TreeSet<String>() : new TreeSet<>(bundle.keySet())) {
            // The separator is added only once more than the opening brace is present, so keys id
            // and title give "{id=2, title=T}".
            text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(bundle.get(key));
        }
        return text.append('}').toString();
    }

    /** A store app on the device that opens ACTION_VIEW links of the given scheme. */
    private static void install(Application app, String scheme) {
        ComponentName store = new ComponentName("store." + scheme, "Store");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // The default category is needed because implicit intents given to startActivity only
        // resolve to filters that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
    }
}
