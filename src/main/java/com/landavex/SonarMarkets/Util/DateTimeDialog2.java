package com.landavex.SonarMarkets.Util;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Titled dialog for picking a day (within the last year, ending today) and a 24-hour time.
 * Confirm reports the picked Date to the listener, cancel reports null.
 */
public class DateTimeDialog2 extends Dialog implements View.OnClickListener {

    private static String logTag = "DateTimeDialog2";

    /**
     * Number of days offered by the day picker; the last one is today.
     */
    private static final int DAYS = 365;

    public DateTimeDialogEvent listener = null;

    NumberPicker dayPicker;
    NumberPicker hourPicker;
    NumberPicker minsPicker;

    public DateTimeDialog2(Context context, int theme, String title) {
        super(context, theme);
        Log.i(logTag, "Creating");

        View view = LayoutInflater.from(context).inflate(R.layout.date_time_dialog_2, null);
        D.d.LocView((ViewGroup) view);
        setContentView(view);

        ((TextView) findViewById(R.id.dateTimeDialogTitle)).setText(title);

        // Read once, so the hour and minute pickers start at the time the dialog was built.
        Calendar now = Calendar.getInstance();

        // Day i is (DAYS - 1 - i) days before today, so today is the last value.
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
        String[] days = new String[DAYS];
        Calendar c = Calendar.getInstance();
        // Start DAYS - 1 days back so the last index is today. With 365 days, index 0 is 364 days
        // ago and index 364 is today.
        c.add(Calendar.DATE, -(DAYS - 1));
        for (int i = 0; i < DAYS; i++) {
            days[i] = dayFormat.format(c.getTime());
            c.add(Calendar.DATE, 1);
        }

        dayPicker = (NumberPicker) findViewById(R.id.day);
        // The day list does not wrap, so today stays the last day.
        setValues(dayPicker, days, DAYS - 1, false);
        hourPicker = (NumberPicker) findViewById(R.id.hour);
        // Each index equals the number it shows, so getValue() needs no mapping. The hours run 00
        // to 23 and the minutes 00 to 59.
        setValues(hourPicker, twoDigits(24), now.get(Calendar.HOUR_OF_DAY), true);
        minsPicker = (NumberPicker) findViewById(R.id.mins);
        setValues(minsPicker, twoDigits(60), now.get(Calendar.MINUTE), true);

        ((Button) findViewById(R.id.dateTimeConfirm)).setOnClickListener(this);
        ((Button) findViewById(R.id.dateTimeCancel)).setOnClickListener(this);
    }

    /**
     * Text values are used instead of a Formatter so the first value shown is already formatted.
     */
    static void setValues(NumberPicker picker, String[] values, int value, boolean wrap) {
        // The range is set before the value because NumberPicker clamps setValue to the current
        // range. With the default maximum of 0, the value would snap to 0.
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setValue(value);
        // Wrapping is set last, after the range is known.
        picker.setWrapSelectorWheel(wrap);
    }

    static String[] twoDigits(int count) {
        String[] values = new String[count];
        for (int i = 0; i < count; i++)
            values[i] = String.format(Locale.US, "%02d", i);
        return values;
    }

    Date getDate() {
        Calendar c = Calendar.getInstance();
        // This inverts the label order: index i is DAYS - 1 - i days before today. For example,
        // index 364 means 0 days back, which is today.
        c.add(Calendar.DATE, -(DAYS - 1 - dayPicker.getValue()));
        c.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
        c.set(Calendar.MINUTE, minsPicker.getValue());
        // Seconds and milliseconds are cleared so the result is a whole minute.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public void onClick(View v) {
        // The listener is called before dismiss, as in SelectDialog.
        if (v.getId() == R.id.dateTimeConfirm) {
            // The listener is optional. A confirmed date is never null, so null always means
            // cancel.
            Date date = getDate();
            Log.i(logTag, "Confirm: " + date);
            if (listener != null)
                listener.DialogDismissed(date);
            dismiss();
        } else if (v.getId() == R.id.dateTimeCancel) {
            Log.i(logTag, "Cancel");
            if (listener != null)
                listener.DialogDismissed(null);
            dismiss();
        }
    }
}
