package com.priletro.zalmetra.app40_viewer;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Class for showing datepicker in WebShellActivity, must be public
 * @see android.app.DialogFragment
 * @see android.support.v4.app
 *
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	private static final String LOGTAG = "DatePickerFragment";
	/** Used to notify class was closed by time picker */
	protected boolean setDate = false;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
	}
	
	@Override
	public void onDismiss(DialogInterface dlg) {
		super.onDismiss(dlg);
		// onDismiss also runs after a date is picked, so setDate separates the two cases. Only a
		// back-button close sends an empty string, which leaves a picked date in place.
		if(!setDate) { // Closed by back button
			WebShellActivity act = (WebShellActivity)getActivity();
			if(act.webview == null) {
				Logger.e(LOGTAG, "Webview on activity is null");
			}
			else {
				act.webview.loadUrl("javascript:an_updateFocusInput('')");
			}
		}
	}
	
	/**
	 * Called when date is picked, passes the date to an_updateFocusInput as yyyy-MM-dd
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Delivers the date once per fragment, and marks it before onDismiss runs.
		if(!setDate) {
				setDate = true;
				WebShellActivity act = (WebShellActivity)getActivity();
				if(act.webview == null) {
					Logger.e(LOGTAG, "Webview on activity is null");
				}
				else {
					// DatePicker months are zero-based, so month index 11 is sent as 12. %04d pads
					// year 99 to 0099.
					String res = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);	
					act.webview.loadUrl("javascript:an_updateFocusInput('" + res + "')");
			}
		}
	}
		
}
