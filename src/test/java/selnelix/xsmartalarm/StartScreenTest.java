/*
 * Seeds three alarm slots in preferences and checks how the start screen renders them: the name,
 * time, days and type on each card, the switch state, the card colour, and the next-alarm and
 * XSmart lines.
 */
package selnelix.xsmartalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;

import org.junit.Test;

import standin.PhoneStart;

public class StartScreenTest extends AppTest {
    @Test
    public void cardsShowStoredAlarmsAndTheNextOne() throws Exception {
        // Slot 0 is on, smart and every day. Slot 1 is named, XSmart, Monday and Friday only, and
        // off. Slot 2 stores only its seven days as off.
        settings().edit().putBoolean("enabled_0", true).putInt("hour_0", 6).putInt("minute_0", 5).putBoolean("smart_0", true)
                .putString("name_1", "Gym").putInt("hour_1", 18).putInt("minute_1", 30).putBoolean("xsmart_1", true)
                .putBoolean("tuesday_1", false).putBoolean("wednesday_1", false).putBoolean("thursday_1", false)
                .putBoolean("saturday_1", false).putBoolean("sunday_1", false)
                .putBoolean("monday_2", false).putBoolean("tuesday_2", false).putBoolean("wednesday_2", false).putBoolean("thursday_2", false)
                .putBoolean("friday_2", false).putBoolean("saturday_2", false).putBoolean("sunday_2", false).commit();
        PhoneStart.phone();
        Activity main = PhoneStart.launch();

        assertEquals("Alarm 1|06:05|Mon, Tue, Wed, Thu, Fri, Sat, Sun|Smart", card(main, R.id.name_alarm0, R.id.time_alarm0, R.id.days_alarm0, R.id.type_alarm0));
        assertEquals("Gym|18:30|Mon, Fri|XSmart", card(main, R.id.name_alarm1, R.id.time_alarm1, R.id.days_alarm1, R.id.type_alarm1));
        // An unset name, hour and minute fall back to Alarm 3 and 07:00, and all days off reads as
        // No days.
        assertEquals("Alarm 3|07:00|No days|Normal", card(main, R.id.name_alarm2, R.id.time_alarm2, R.id.days_alarm2, R.id.type_alarm2));
        assertTrue(((SwitchCompat) main.findViewById(R.id.switch_alarm0)).isChecked());
        assertEquals(false, ((SwitchCompat) main.findViewById(R.id.switch_alarm1)).isChecked());
        assertEquals(0xFFCCFFCC, ((CardView) main.findViewById(R.id.set_alarm0)).getCardBackgroundColor().getDefaultColor());
        assertEquals(0xFFFFCCCC, ((CardView) main.findViewById(R.id.set_alarm1)).getCardBackgroundColor().getDefaultColor());
        // Only slot 0 is on, so it supplies the next alarm, shown with a dotted two-two-four digit
        // date.
        assertTrue(text(main, R.id.alarm_set), text(main, R.id.alarm_set).matches("Next alarm: \\d\\d\\.\\d\\d\\.\\d{4} 06:05 \\(Smart\\)"));
        // Slot 1 is XSmart but off, so XSmart is reported as off.
        assertEquals("XSmart is off", text(main, R.id.xsmart_set));
    }

    /**
     * Joins the texts of the given views with |, so a whole card is compared at once.
     */
    private static String card(Activity main, int... ids) {
        StringBuilder card = new StringBuilder();
        for (int id : ids) card.append(card.length() > 0 ? "|" : "").append(text(main, id));
        return card.toString();
    }
}
