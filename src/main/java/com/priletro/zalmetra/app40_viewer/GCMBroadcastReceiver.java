/*
 * Turns incoming GCM data messages into status bar notifications. onReceive keeps only regular
 * messages and passes their extras to handleMessage, which fills the title, ticker and body with
 * fallbacks, picks the activity to open from the "url" or "page" extra, and posts the
 * notification.
 */
package com.priletro.zalmetra.app40_viewer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import zalmetra.sec.mta5405.R;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@link BroadcastReceiver} receives GCM messages and places
 * an entry in the status bar for each one.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver
{
	private static final String LOGTAG = "WebShellGCMReceiver";
	/**
	 * Notification id for new messages
	 */
	static final int NOTIFICATION_ID = 0x01;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String messageType = gcm.getMessageType(intent);

		// Any other message type is dropped without logging.
		if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			handleMessage(context, intent.getExtras());
	}
	
	private void handleMessage(Context context, Bundle extras)
	{	
		if (extras == null)
		{
			Log.e(LOGTAG, "GCM Message received but no extra data was available");
		}
		else
		{
			Log.d(LOGTAG, "Received GCM Message");
			
			String msg = extras.getString("message");
			String tickerText = extras.getString("tickerText");
			String title = extras.getString("contentTitle");
			String body = extras.getString("contentText");
			if (msg == null) msg = "";
			if (tickerText == null) tickerText = "";
			if (title == null) title = "";
			if (body == null) body = "";

			// Whitespace-only values count as missing. Ticker and body fall back to "message",
			// which may itself be empty, while the title falls back to the app name.
			if (tickerText.trim().length() == 0) tickerText = msg; // use default msg
			if (title.trim().length() == 0) title = context.getString(R.string.app_name); // use default app name
			if (body.trim().length() == 0) body = msg; // use default msg
			
			String url = extras.getString("url");
			String page = extras.getString("page");

			final PendingIntent pendingIntent;
			Intent intent = new Intent(context, WebShellActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// create appropriate target intent
			if (url != null)
			{
				// try and validate url
				Uri uri = null;
				try
				{
					uri = Uri.parse(url);
				}
				catch (Exception e)
				{
					Log.e(LOGTAG, "Error parsing url in notification", e);
				}
				// When "url" is present, "page" is never consulted. If parsing fails, the
				// notification just opens WebShellActivity with no extras.
				if (uri != null)
				{
					intent = new Intent(context, LaunchURIActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("URI", url);
				}
			}
			else if (page != null)
			{
				// One leading slash is stripped, so "/news.html" becomes "news.html". A lone "/"
				// becomes empty and is rejected, as is any path containing "../".
				if (page.startsWith("/")) page = page.substring(1);
				if (page.length() > 0 && !page.contains("../"))
				{
					// it passes some very minimal security checks
					intent.putExtra("showpage", page);
				}
				else
				{
					Log.w(LOGTAG, "Notification page field was empty or had an invalid sequence, it will only start main activity.");
				}
			}

			// The request code is always 0, so every notification shares one PendingIntent.
			// FLAG_UPDATE_CURRENT overwrites its extras with those of the latest message.
			pendingIntent = PendingIntent.getActivity(
					context,
					0, // requestCode
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Constructs the Builder object.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

			builder.setDefaults(Notification.DEFAULT_SOUND)
					.setContentTitle(title)
					.setContentText(body)
					.setTicker(tickerText)
					.setSmallIcon(android.R.drawable.stat_notify_chat)
					.setContentIntent(pendingIntent)
					.setAutoCancel(true);// go away when user presses it
			
			// The large icon is optional. If decoding returns null, only the small icon is shown.
			Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
			if (largeIcon != null)
			{
				builder.setLargeIcon(largeIcon);
			}
			
			NotificationManager notificationManager = 
			    	(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id is fixed, so each new message replaces the shown notification instead of
			// adding another.
			notificationManager.notify(NOTIFICATION_ID, builder.build());
		}
	}
}
