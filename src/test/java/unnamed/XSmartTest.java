/*
 * Runs the XSmart flow end to end. arm seeds an XSmart alarm ten minutes ahead and launches, which
 * stores xsmart_alarmtime and schedules a wake smart_time minutes earlier. wake fires that system
 * alarm and runs XSmartService by hand. The static session flags of MiBandAlarmSync persist
 * between tests in one process, so newProcess resets them before each test. Cases then check band
 * vibrations, notifications, the stored alarm time, the next scheduled wake and whether
 * XSmartBroadcastReceiver is enabled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import selnelix.xsmartalarm.AppTest;
import selnelix.xsmartalarm.R;
import selnelix.xsmartalarm.XSmartBroadcastReceiver;
import selnelix.xsmartalarm.XSmartService;
import standin.MiBandStandIn;
import standin.PhoneStart;

public class XSmartTest extends AppTest {
    static final String ADDRESS = "C8:0F:10:00:00:07";
    /**
     * Spans in milliseconds, used to predict the next wake and the alarm time one day later.
     */
    static final long MINUTE = 60000L, DAY = 24 * 60 * MINUTE;
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    long alarmTime;
    Activity main;

    @Before
    public void newProcess() {
        MiBandAlarmSync.alarmTime = 0;
        MiBandAlarmSync.syncStarted = false;
        MiBandAlarmSync.syncFinished = false;
        MiBandAlarmSync.gotSyncData = false;
    }

    /** Slot 0 is an XSmart alarm 10 minutes ahead, every day; the start screen schedules it. */
    MiBandStandIn arm(int generation, int... intensities) throws Exception {
        MiBandStandIn band = MiBandStandIn.at(ADDRESS, generation);
        // Each listed intensity adds one sample to the band's activity data.
        for (int intensity : intensities) band.addSample(20, intensity, 1);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 10);
        settings().edit().putString("address", ADDRESS).putBoolean("enabled_0", true).putBoolean("xsmart_0", true)
                .putInt("hour_0", at.get(Calendar.HOUR_OF_DAY)).putInt("minute_0", at.get(Calendar.MINUTE)).commit();
        PhoneStart.phone();
        main = PhoneStart.launch();
        // Services started during launch are cleared, so the service that wake later runs is the
        // one its alarm started.
        shadowOf(app).clearStartedServices();
        // The launch computed and stored the alarm time, and later assertions compare against this
        // snapshot.
        alarmTime = settings().getLong("xsmart_alarmtime", 0);
        return band;
    }

    /** Android's part of a wake: the alarm fires, its broadcast is delivered and the started service runs. */
    void wake() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runService();
    }

    /**
     * Idles so the receiver's service start is recorded, runs that intent synchronously through
     * buildIntentService, then idles again so posted work such as broadcasts and notifications
     * completes.
     */
    Intent runService() {
        idle();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(XSmartService.class, service).create().handleIntent();
        idle();
        return service;
    }

    int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    long nextWake() {
        return alarms.peekNextScheduledAlarm().triggerAtTime;
    }

    @Test
    public void startScreenSchedulesTheWindowOrTurnsXSmartOff() throws Exception {
        arm(1);
        assertTrue(alarmTime > System.currentTimeMillis());
        // The first wake sits the default 30 minutes of smart time before the alarm.
        assertEquals(alarmTime - 30 * MINUTE, nextWake());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarmTime);
        String window = text(main, R.id.xsmart_set);
        assertTrue(window, window.startsWith("XSmart: ") && window.endsWith(String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))));

        // With no XSmart slot left, the launch cancels the wake, disables the receiver and stores
        // DEFAULT_ALARM_TIME.
        settings().edit().putBoolean("xsmart_0", false).commit();
        main = PhoneStart.launch();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
        assertEquals(AlarmDefaults.DEFAULT_ALARM_TIME, settings().getLong("xsmart_alarmtime", 0));
        assertEquals("XSmart is off", text(main, R.id.xsmart_set));
    }

    @Test
    public void generation1WakesOnEnoughMovementAndTheAlarmCountsAsHandled() throws Exception {
        // Intensities 3 then 12 are expected to wake the sleeper at the default level of 10,
        // unlike 15 then 9 in a later case.
        MiBandStandIn band = arm(1, 3, 12);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // A one-second alarm sound and a nonzero alarm volume give the alarm player something to
        // play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
        wake();

        assertEquals(Collections.singletonList("vibrate 500 300 10"), band.vibrations);
        assertEquals(1, notifications());
        assertTrue(MiBandAlarmSync.alarmPlayer.isPlaying());
        // Screen off stops and clears the player and counts the alarm as handled, so the stored
        // time and the next wake move one day on.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(MiBandAlarmSync.alarmPlayer);
        assertEquals(alarmTime + DAY, settings().getLong("xsmart_alarmtime", 0));
        assertEquals(alarmTime + DAY - 30 * MINUTE, nextWake());
    }

    @Test
    public void generation2WakesWithTheIconAlertFirst() throws Exception {
        // A stored icon of 3 reaches the band as icon 2.
        settings().edit().putInt("vibration_icon", 3).commit();
        MiBandStandIn band = arm(2, 2, 4, 6, 8, 15);
        wake();

        assertEquals(Arrays.asList("icon 2", "vibrate 500 300 10"), band.vibrations);
        assertTrue(log().contains("Data: 100101"));
        assertEquals(1, notifications());
        assertEquals(alarmTime + DAY, settings().getLong("xsmart_alarmtime", 0));
    }

    @Test
    public void belowTheLevelTheSessionEndsAndTheNextMinuteChecksAgain() throws Exception {
        // 15 then 9 stays under the level: there is no alert, the session finishes and the alarm
        // time stays. The next check is one to two minutes out, with the wake lock released.
        MiBandStandIn band = arm(1, 15, 9);
        long now = System.currentTimeMillis();
        wake();

        assertTrue(band.vibrations.isEmpty());
        assertEquals(0, notifications());
        assertTrue(MiBandAlarmSync.syncFinished);
        assertEquals(alarmTime, settings().getLong("xsmart_alarmtime", 0));
        assertTrue(nextWake() >= now + MINUTE && nextWake() < now + 2 * MINUTE);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void pastTheAlarmTimeOverReschedulesAndTurnsBluetoothOff() throws Exception {
        MiBandStandIn band = arm(1, 15);
        // Moving the stored alarm time a second into the past makes the wake treat the alarm as
        // over. There is no alert, the time is recomputed to the launch value, and Bluetooth is
        // turned off because disable_bt_wakeup is set.
        settings().edit().putBoolean("disable_bt_wakeup", true).putLong("xsmart_alarmtime", System.currentTimeMillis() - 1000).commit();
        wake();

        assertTrue(band.vibrations.isEmpty());
        assertEquals(0, notifications());
        assertEquals(alarmTime, settings().getLong("xsmart_alarmtime", 0));
        assertEquals(alarmTime - 30 * MINUTE, nextWake());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void aBusySessionStillSetsTheNextWake() throws Exception {
        MiBandStandIn band = arm(1, 15);
        // The flags mimic an earlier session that started, got data and never finished. The wake
        // must open no GATT connection, yet it must still schedule the next check a minute on.
        MiBandAlarmSync.syncStarted = true;
        MiBandAlarmSync.syncFinished = false;
        MiBandAlarmSync.gotSyncData = true;
        long now = System.currentTimeMillis();
        wake();

        assertTrue(nextWake() >= now + MINUTE && nextWake() < now + 2 * MINUTE);
        assertTrue(band.vibrations.isEmpty());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void anAlarmJustAfterMidnightHandledBeforeOrAfterMidnightComesBackTheNextDay() {
        settings().edit().putBoolean("enabled_0", true).putBoolean("xsmart_0", true).putInt("hour_0", 0).putInt("minute_0", 10).commit();
        Calendar handled = Calendar.getInstance();
        // A fixed date makes the midnight case independent of when the test runs. The handled
        // 00:10 alarm must move to the next day's 00:10 whether now is 20 minutes before it or 2
        // minutes after.
        handled.set(2026, Calendar.DECEMBER, 16, 0, 10, 0);
        handled.set(Calendar.MILLISECOND, 0);
        MiBandAlarmSync.alarmTime = handled.getTimeInMillis();
        for (long now : new long[]{handled.getTimeInMillis() - 20 * MINUTE, handled.getTimeInMillis() + 2 * MINUTE}) {
            SystemClock.setCurrentTimeMillis(now);
            // updateAlarms is called directly for slot 0 under the shifted clock, with no launch.
            MiBandAlarmSync.updateAlarms(app, 0);
            assertEquals(handled.getTimeInMillis() + DAY, settings().getLong("xsmart_alarmtime", 0));
        }
    }

    @Test
    public void aStalledSessionAfterOneThatGotDataIsEndedAndTheNextWakeReachesTheBand() throws Exception {
        // The first wake gets data with intensity 4 and ends without alerting. The second, at an
        // address with no band, stalls. The third, back at the band with a strong sample, starts
        // the installMiFit activity and alerts nothing. Only the fourth vibrates.
        MiBandStandIn band = arm(1, 4);
        wake();
        settings().edit().putString("address", "C8:0F:10:00:00:99").commit();
        wake();
        ComponentName miFit = installMiFit();
        settings().edit().putString("address", ADDRESS).commit();
        band.addSample(20, 40, 1);
        wake();

        assertEquals(miFit, shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(band.vibrations.isEmpty());
        wake();
        assertEquals(Collections.singletonList("vibrate 500 300 10"), band.vibrations);
        assertEquals(1, notifications());
    }

    @Test
    public void bootReArmsOnlyAStoredAlarmStillAhead() {
        // A stored alarm a minute in the past is not re-armed after boot, and the intent is marked
        // onBoot.
        settings().edit().putLong("xsmart_alarmtime", System.currentTimeMillis() - MINUTE).putInt("smart_time", 20).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(runService().getBooleanExtra("onBoot", false));
        assertNull(alarms.peekNextScheduledAlarm());

        long ahead = System.currentTimeMillis() + 120 * MINUTE;
        settings().edit().putLong("xsmart_alarmtime", ahead).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runService();
        // A stored alarm two hours ahead is re-armed smart_time minutes before it, here 20, and
        // the receiver is enabled.
        assertEquals(ahead - 20 * MINUTE, nextWake());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
    }

    int receiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, XSmartBroadcastReceiver.class));
    }
}
