/*
 * Mimics the user and the activity lifecycle around them. start resets the process-wide statics
 * and launches through the manifest. open taps a row and moves the list to the background before
 * it builds the conjugation screen from the tap's intent, and back reverses that. Tests pass the
 * same list controller to open and back, so the list is restarted and sees the changes the screen
 * made.
 */
package app.dev.english_verbs_conjugation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Drives the app the way its user does: start, taps, back. */
final class Screens {

    /** Starts the app from its launcher in a fresh process state. */
    @SuppressWarnings("unchecked")
    static ActivityController<EnglishVerbsList> start() throws Exception {
        freshProcess();
        return (ActivityController<EnglishVerbsList>) StartApp.launch();
    }

    /**
     * The database helper and the remote config are static, and Robolectric keeps statics from one
     * test to the next.
     */
    static void freshProcess() throws Exception {
        // The open connection is closed before its reference is dropped, so it is not left open
        // while the next start opens the file again.
        if (VerbDatabaseHelper.database != null)
            VerbDatabaseHelper.database.close();
        setStatic(VerbDatabaseHelper.class, "instance", null);
        setStatic(VerbDatabaseHelper.class, "database", null);
        setStatic(VerbDatabaseHelper.class, "databasePath", "");
        setStatic(VerbDatabaseHelper.class, "password", "");
        // Without this, values fetched or activated in an earlier test would still be returned.
        setStatic(FirebaseRemoteConfig.class, "instance", null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // Some of these fields are private, such as the config stub's instance, so the access
        // check is lifted.
        field.setAccessible(true);
        field.set(null, value);
    }

    static void idle() {
        // Runs the tasks due now on the paused main looper, including those that clicks and
        // callbacks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(EnglishVerbsList list, int position) {
        ListView listView = list.findViewById(R.id.listView);
        return listView.getAdapter().getView(position, null, listView);
    }

    static List<String> rows(EnglishVerbsList list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.verbAdapter.getCount(); i++)
            rows.add(((TextView) row(list, i).findViewById(R.id.verbe)).getText().toString());
        return rows;
    }

    /** Taps the verb's row and returns the intent that the tap starts. */
    static Intent tap(EnglishVerbsList list, String verb) {
        // Takes the first row whose text equals the verb exactly, so the verb must be on screen.
        int position = rows(list).indexOf(verb);
        ListView listView = list.findViewById(R.id.listView);
        // The position doubles as the row id that is passed to the click listener.
        listView.performItemClick(row(list, position), position, position);
        // Takes the intent off the queue, so a later check sees only newer starts.
        return shadowOf(list).getNextStartedActivity();
    }

    /** Taps the verb's row and shows the conjugation screen that it opens, its tables built. */
    static ActivityController<EnglishVerbsConjugationActivity> open(
            ActivityController<EnglishVerbsList> list, String verb) {
        Intent intent = tap(list.get(), verb);
        list.pause().stop();
        ActivityController<EnglishVerbsConjugationActivity> screen =
                Robolectric.buildActivity(EnglishVerbsConjugationActivity.class, intent).setup();
        // Runs the work that setup posted, so the tables are built when the screen is returned.
        idle();
        return screen;
    }

    /** Device back on the conjugation screen, then the list comes to the front again. */
    static void back(ActivityController<EnglishVerbsConjugationActivity> screen,
                     ActivityController<EnglishVerbsList> list) {
        pressBack(screen.get());
        screen.pause().stop().destroy();
        // restart runs onRestart and onStart before resume, as when the list comes back to the
        // front.
        list.restart().resume();
    }

    /** The device's back key. */
    static void pressBack(Activity activity) {
        // Both halves are sent because an activity acts on back when the key comes up after it was
        // tracked on the way down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private Screens() {
    }
}
