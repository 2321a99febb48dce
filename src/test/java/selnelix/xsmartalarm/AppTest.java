/*
 * Base for the app's Robolectric tests. Subclasses get the runner and static helpers that read and
 * write the app's own preferences file, click views, open the activity a screen started, register
 * a launcher entry for another package and read the app's log file. Every click drains the main
 * looper, so handlers posted by the click have run before the test asserts.
 */
package selnelix.xsmartalarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.PhoneStart;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static SharedPreferences settings() {
        // Mode 0 is private mode. Tests write here before a launch to set what the app reads, and
        // read here afterwards to see what it stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Opens the activity that the given one started last. */
    protected static Activity next(Activity from) throws ClassNotFoundException {
        return PhoneStart.start(shadowOf(from).getNextStartedActivity());
    }

    protected static ComponentName installMiFit() {
        ComponentName miFit = new ComponentName("com.xiaomi.hm.health", "com.xiaomi.hm.health.MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registering the activity with a main/launcher filter makes this package launchable,
        // which the band tests expect the app to start when the band stays silent.
        packages.addActivityIfNotPresent(miFit);
        packages.addIntentFilterForActivity(miFit, launcher);
        return miFit;
    }

    protected static String log() throws IOException {
        return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "xsmart.txt").toPath()), "UTF-8");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
