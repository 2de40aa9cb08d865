/*
 * Resolves the launcher from the package manager instead of naming a class, sets it up, then pumps
 * the main looper until it starts another activity. It then sets that activity up from the exact
 * intent it sent, so the extras arrive as they do on a device. The launcher instance stays in a
 * static field for callers to check. start prints each verb row and marks the rows that the
 * adapter draws activated.
 */
package app.dev.english_verbs_conjugation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a device does, with Robolectric as the host: launches the activity that the
 * manifest names as the launcher, lets it hand over, and prints the rows that the verb list shows.
 * It is not part of the test run; README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** The launcher activity of the last launch. */
    static Activity launcher;

    /** Launches the launcher activity and returns the activity that it hands over to, shown. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher, and the next line then throws.
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        StartApp.launcher = Robolectric.buildActivity(Class.forName(main.getComponent()
                .getClassName()).asSubclass(Activity.class), main).setup().get();
        Intent next = null;
        // Polls for up to 20 seconds. Each round idles the main looper so that posted or delayed
        // hand-overs run, then sleeps so that background work can finish.
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
            Thread.sleep(10);
        }
        if (next == null)
            throw new IllegalStateException("the launcher activity handed over to nothing");
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup();
    }

    @Test
    public void start() throws Exception {
        Activity shown = launch().get();
        System.out.println(shown.getClass().getSimpleName() + " shows:");
        ListView list = shown.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.verbe)).getText()
                    + (row.isActivated() ? "  (favorite)" : ""));
        }
    }
}
