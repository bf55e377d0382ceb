/*
 * Collects name, email, subject and comments from the feedback form and sends them to the web
 * service on a background task. Sending happens only when all four fields are non-blank. On
 * success it shows a confirmation and closes the screen; on failure it shows an error and keeps
 * the form open.
 */
package com.priletro.zalmetra.app40_viewer;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import zalmetra.sec.mta5405.R;

/**
 * Handles feedback for ZalmeTra.
 *
 */

public class FeedbackActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
	}
	
	/** From 'Send' button in UI, actually implements sendTask */
	public void sendClick(View v) {
		String name = ((EditText)findViewById(R.id.txtFrom)).getText().toString().trim();
		String email = ((EditText)findViewById(R.id.txtEmail)).getText().toString().trim();
		String subject = ((EditText)findViewById(R.id.txtSubject)).getText().toString().trim();
		String comments = ((EditText)findViewById(R.id.txtComments)).getText().toString().trim();
		// Fields are trimmed first, so a field holding only spaces counts as empty.
		if(comments.equals("") || name.equals("") || email.equals("") || subject.equals(""))
			Toast.makeText(this, R.string.fieldsEmpty, Toast.LENGTH_SHORT).show();
		else {
			SendTask task = new SendTask();
			// The order matters: doInBackground reads params[0..3] as email, name, subject and
			// comments.
			task.execute(email, name, subject, comments);
		}
	}
	
	/** From 'Cancel' button in feedback activity UI */
	public void cancelClick(View v) {
		finish();
	}
	
	/** Asynctask for sending feedback */
	public class SendTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... params) {
			return WebService.processFeedBack(FeedbackActivity.this, params[0], params[1], params[2], params[3]);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				Toast.makeText(FeedbackActivity.this, R.string.feedbackSent, Toast.LENGTH_SHORT).show();
				// The activity finishes only on success, so after an error the typed text stays
				// for a retry.
				FeedbackActivity.this.finish();
			} else {
				Toast.makeText(FeedbackActivity.this, R.string.errorFeedback, Toast.LENGTH_SHORT).show();
			}
		}

	}
}
