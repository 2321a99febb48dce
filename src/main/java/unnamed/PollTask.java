/*
 * Runs on the timer's thread and uses only MainActivity's static adapter and context, so those
 * must be set before the task is scheduled.
 */
package unnamed;

import android.content.Intent;

import java.util.TimerTask;

import selnelix.xsmartalarm.MainActivity;

// Опрос раз в секунду, пока Bluetooth выключен: как только он включён, MainActivity ищет адрес браслета
public class PollTask extends TimerTask {
    @Override
    public void run() {
        if (MainActivity.bluetoothAdapter.isEnabled()) {
            MainActivity.appContext.sendBroadcast(new Intent("selnelix.xsmartalarm.GetAddress"));
            cancel();
        }
    }
}
