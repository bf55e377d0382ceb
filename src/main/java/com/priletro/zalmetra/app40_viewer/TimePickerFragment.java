/*
 * Shows a time picker seeded with the current time and sends the chosen time to the web page in
 * WebShellActivity as a 12-hour string, through the page's an_updateFocusInput function. If the
 * dialog closes without a time being set, an empty string is sent instead.
 */
package com.priletro.zalmetra.app40_viewer;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

public class TimePickerFragment extends DialogFragment
    implements TimePickerDialog.OnTimeSetListener {

	private static final String LOGTAG = "TimePickerFragment";

	/**
	 * Set by the first onTimeSet, so later calls and the dismiss handler send nothing further.
	 */
	protected boolean setTime = false;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current time as the default values for the picker
		final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
            DateFormat.is24HourFormat(getActivity()));
	    }

	@Override
	public void onDismiss(DialogInterface dlg) {
		super.onDismiss(dlg);
		if (!setTime) {
			WebShellActivity act = (WebShellActivity) getActivity();
			if (act.webview == null) {
				Logger.e(LOGTAG, "Webview on activity is null");
			} else
				act.webview.loadUrl("javascript:an_updateFocusInput('')");
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		// Do something with the time chosen by the user
		if (!setTime) {
			setTime = true; // Disable multiple settings
			WebShellActivity act = (WebShellActivity) getActivity();
			if (act.webview == null) {
				Logger.e(LOGTAG, "Webview on activity is null");
			} else {
				// Converts from 24-hour to 12-hour time: 0 becomes 12 AM, 12 stays 12 PM, and 13
				// becomes 1 PM; with minute 5, hour 13 gives "01:05 PM".
				String pm = "AM"; 
				if (hour >= 12) {
					if (hour > 12)
						hour -= 12;
					pm = "PM";
				} else if (hour == 0) {
					hour = 12;
				}
				String res = String.format(Locale.US, "%02d:%02d %s", hour, minute, pm);
				act.webview.loadUrl("javascript:an_updateFocusInput('" + res + "')");
			}
		}
	}
}
