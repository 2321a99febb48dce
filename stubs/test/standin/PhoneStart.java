// The phone's part of the app's start, run in Robolectric, which stands for Android here:
// Bluetooth on, a stand-in band (generation 2) bonded, the billing stand-in bound; then it starts
// the activity of the manifest's MAIN/LAUNCHER intent, prints the texts the start screen shows and
// saves a PNG of it as target/start-screen.png. Run: mvn -q test -Dtest=PhoneStart
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
public class PhoneStart {
    public static final String BAND_ADDRESS = "C8:0F:10:5A:7B:02";

    /** Bluetooth on and the billing stand-in bound. */
    public static BillingStandIn phone() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return BillingStandIn.bind();
    }

    public static void bond(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Replaces the bonded set with this one device, with no pairing; on a phone, bonding pairs
        // first and adds to the devices already bonded.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(address)));
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER intent names. */
    public static Activity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Activity activity = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Android's part of starting an activity: the one the intent names is created and resumed. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name its component: an implicit intent throws here, where Android would
        // resolve it to a matching activity.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        MiBandStandIn.at(BAND_ADDRESS, 2);
        bond(BAND_ADDRESS);
        phone();
        Activity activity = launch();
        View screen = activity.getWindow().getDecorView();
        print(screen);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start-screen.png");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof CompoundButton) {
            System.out.println("[" + (((CompoundButton) view).isChecked() ? "on" : "off") + "] " + ((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
