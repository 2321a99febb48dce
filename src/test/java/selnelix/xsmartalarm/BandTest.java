package selnelix.xsmartalarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import standin.MiBandStandIn;
import unnamed.BandUuids;
import standin.PhoneStart;

public class BandTest extends AppTest {
    static final String ADDRESS = "C8:0F:10:00:00:05";

    static Activity launchWith(String address) throws Exception {
        // The address is committed before the phone and the activity start, so the launch already
        // reads it.
        settings().edit().putString("address", address).commit();
        PhoneStart.phone();
        return PhoneStart.launch();
    }

    @Test
    public void testReadsTheBatteryOfEitherGenerationOrTimesOut() throws Exception {
        for (int generation = 1; generation <= 2; generation++) {
            // Battery 61 for generation 1 and 62 for generation 2 ties each toast to the band it
            // came from.
            MiBandStandIn.at(ADDRESS, generation).battery = 60 + generation;
            click(launchWith(ADDRESS), R.id.test_address);
            assertEquals("Battery " + (60 + generation) + "%", ShadowToast.getTextOfLatestToast());
        }

        click(launchWith("C8:0F:10:00:00:99"), R.id.test_address);
        assertEquals("Connecting…", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("No answer from the band", ShadowToast.getTextOfLatestToast());
        // This device connects and offers only the immediate-alert service, yet it must still end
        // in the same failure toast.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C8:0F:10:00:00:98"))
                .setGattConnectionInterceptor(gatt -> {
                    shadowOf(gatt).addDiscoverableService(new BluetoothGattService(BandUuids.immediateAlertServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY));
                    new Handler(Looper.getMainLooper()).post(gatt::connect);
                });
        click(launchWith("C8:0F:10:00:00:98"), R.id.test_address);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("No answer from the band", ShadowToast.getTextOfLatestToast());

        Activity main = launchWith(ADDRESS);
        // With the adapter off, the test button asks the system to turn Bluetooth on instead of
        // connecting.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(main, R.id.test_address);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void switchWritesTheSlotAndStoresItOnlyWhenTheBandTakesIt() throws Exception {
        MiBandStandIn band = MiBandStandIn.at(ADDRESS, 1);
        // Saturday and Sunday are off and the other days keep their default.
        settings().edit().putInt("hour_0", 6).putInt("minute_0", 30).putBoolean("smart_0", true)
                .putBoolean("saturday_0", false).putBoolean("sunday_0", false).commit();
        Activity main = launchWith(ADDRESS);

        click(main, R.id.switch_alarm0);
        // Slot 0 on the band carries hour 6 and minute 30 from the seeded settings, and enabled_0
        // is expected true once the band has accepted the write.
        assertArrayEquals(new int[]{1, 6, 30, 1, 31}, band.alarms[0]);
        assertTrue(settings().getBoolean("enabled_0", false));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("\\d+ h \\d+ min until the alarm \\(Smart\\)"));
        assertTrue(text(main, R.id.alarm_set).matches("Next alarm: .* 06:30 \\(Smart\\)"));

        // A refused write must leave both the preference and band slot 1 untouched, so the alarm
        // is not recorded as on.
        band.refuseWrites = true;
        click(main, R.id.switch_alarm1);
        assertEquals("Writing to the band failed 3", ShadowToast.getTextOfLatestToast());
        assertFalse(settings().contains("enabled_1"));
        assertEquals(null, band.alarms[1]);

        // Generation 2 at the same address refuses writes and gives no answer within ten seconds.
        // The app then starts the activity registered by installMiFit and still does not store
        // enabled_2.
        MiBandStandIn.at(ADDRESS, 2).refuseWrites = true;
        ComponentName miFit = installMiFit();
        click(main, R.id.switch_alarm2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("No answer from the band, starting Mi Fit", ShadowToast.getTextOfLatestToast());
        assertEquals(miFit, shadowOf(main.getApplication()).getNextStartedActivity().getComponent());
        assertFalse(settings().contains("enabled_2"));
    }

    @Test
    public void editShowsTheSlotLocksSmartUnderXSmartAndSetWritesIt() throws Exception {
        for (int generation = 1; generation <= 2; generation++) {
            MiBandStandIn band = MiBandStandIn.at(ADDRESS, generation);
            settings().edit().putString("name_1", "Work").putInt("hour_1", 6).putInt("minute_1", 45).putBoolean("smart_1", true)
                    .putBoolean("xsmart_1", false).putBoolean("enabled_1", false).putBoolean("saturday_1", false).putBoolean("sunday_1", false).commit();
            Activity main = launchWith(ADDRESS);
            click(main, R.id.set_alarm1);
            Activity edit = next(main);
            assertEquals("Work", text(edit, R.id.alarm_name));
            assertEquals(6, ((NumberPicker) edit.findViewById(R.id.hours_picker)).getValue());
            assertEquals(45, ((NumberPicker) edit.findViewById(R.id.minutes_picker)).getValue());
            // The order is enabled, smart, xsmart, then Monday to Sunday: the stored slot shows
            // smart on, and the weekdays that were never stored show as on.
            assertEquals("[false, true, false, true, true, true, true, true, false, false]", switches(edit));

            click(edit, R.id.xsmart);
            // After XSmart and enable are clicked, the smart switch is expected to be unchecked
            // and disabled.
            click(edit, R.id.enabled);
            assertFalse(edit.findViewById(R.id.smart).isEnabled());
            assertEquals("[true, false, true, true, true, true, true, true, false, false]", switches(edit));
            ((NumberPicker) edit.findViewById(R.id.hours_picker)).setValue(5);
            click(edit, R.id.set_alarm);

            // Set writes slot 1 with the picked hour 5 and minute 45. The fourth entry is 0 here,
            // where the smart slot in the switch test had 1.
            assertArrayEquals(new int[]{1, 5, 45, 0, 31}, band.alarms[1]);
            assertEquals(5, settings().getInt("hour_1", 0));
            assertTrue(settings().getBoolean("xsmart_1", false));
            assertFalse(settings().getBoolean("smart_1", true));
        }
    }

    @Test
    public void vibrationTestSendsThePickedPatternWithTheIconFirstOnGeneration2() throws Exception {
        for (int generation = 1; generation <= 2; generation++) {
            MiBandStandIn band = MiBandStandIn.at(ADDRESS, generation);
            Activity main = launchWith(ADDRESS);
            click(main, R.id.xsmart_settings);
            Activity xsmart = next(main);
            // The assertion below expects picker values 8, 2, 3 and 4 to reach the band as 800,
            // 200, 3 and icon 3.
            int[] picked = {8, 2, 3, 4};
            int[] ids = {R.id.vibration_duration, R.id.vibration_pause, R.id.vibration_times, R.id.vibration_icon};
            for (int i = 0; i < ids.length; i++) ((NumberPicker) xsmart.findViewById(ids[i])).setValue(picked[i]);
            click(xsmart, R.id.xsmart_vibration_test);
            assertEquals(generation == 1 ? Arrays.asList("vibrate 800 200 3") : Arrays.asList("icon 3", "vibrate 800 200 3"), band.vibrations);
        }
    }

    /**
     * Reads the ten switches in a fixed order into one string, so a whole screen state is compared
     * in one assertion.
     */
    private static String switches(Activity edit) {
        boolean[] checked = new boolean[10];
        int[] ids = {R.id.enabled, R.id.smart, R.id.xsmart, R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday, R.id.sunday};
        for (int i = 0; i < ids.length; i++) checked[i] = ((SwitchCompat) edit.findViewById(ids[i])).isChecked();
        return Arrays.toString(checked);
    }
}
