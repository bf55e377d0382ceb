/*
 * Caches a GCM push registration id in private preferences and, when the app's string resources
 * configure Azure Notification Hubs or Cloudbase, registers the device with that service.
 * registerIfNeeded reads the configuration, builds the matching client and starts registration
 * only when getRegistrationId has no fresh id. Both register paths share one
 * GetGCMRegistrationTask. A second AsyncTask blocks on that task's result, subscribes the id with
 * the service and saves it through setRegistrationId, which stamps the app version and a one-week
 * expiry. destroy clears the activity, which makes the public methods and the GCM task return
 * early.
 */
package com.priletro.zalmetra.app40_viewer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;

import zalmetra.sec.mta5405.R;

import com.cloudbase.CBHelper;
import com.cloudbase.CBHelperResponder;
import com.cloudbase.CBHelperResponse;
import com.cloudbase.CBQueuedRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class GCMHelper {
	/**
	 * Name of the preferences file that the constructor opens in MODE_PRIVATE.
	 */
	protected static final String GCM_PREF_FILE = "gcm_prefs";
	public static final String GCM_REG_KEY = "GCM_RegisterId";
	public static final String LAST_GCM_REG_VER_KEY = "GCM_LastRegVer";
	public static final String LAST_GCM_REG_EXPIRE_KEY = "GCM_ExpiresTime";
	
	/**
	 * 24*7*60*60*1000 = 604,800,000 ms, which still fits in an int before it is widened to long.
	 */
	public static final long REG_EXPIRATION_TIME_MILLIS = 24*7*60*60*1000;  //168 hours (1 week) in milliseconds
	
    /** Current connection to Cloudbase, null if one hasn't been created yet */
    protected CBHelper cbhelper = null;
    protected NotificationHub notificationHub = null;
    
    private static final String LOGTAG = "GCMHandler";
    
    protected Activity activity = null;
    protected SharedPreferences gcmPrefs = null;
    
    protected GetGCMRegistrationTask gcmRegistrationTask = null;
    protected AsyncTask<Void, Void, String> cbRegisterTask = null;
    protected AsyncTask<Void, Void, Void> azureRegisterTask = null;
    
    public GCMHelper(Activity act) {
    	activity = act;
    	gcmPrefs = act.getSharedPreferences(GCM_PREF_FILE, Context.MODE_PRIVATE);
    }
    
    /**
     * Returns null once destroyed. Returns the cached id when it was saved under the current app
     * version and its expiry has not passed. Otherwise returns "" to signal that registration is
     * needed.
     */
    public String getRegistrationId() {
    	if (activity == null) {
    		return null;
    	}
    	String regId = gcmPrefs.getString(GCM_REG_KEY, "");
    	if (regId.length() > 0) {
    		// Integer.MIN_VALUE as the default makes an id saved without a version count as stale,
    		// unless the current version equals that value.
    		int regVersion = gcmPrefs.getInt(LAST_GCM_REG_VER_KEY, Integer.MIN_VALUE);
    		int currVersion = Utils.appVersion(activity);
    		if (regVersion == currVersion) {
    			// A missing expiry reads as Long.MAX_VALUE, so such an id never expires.
    			long expTime = gcmPrefs.getLong(LAST_GCM_REG_EXPIRE_KEY, Long.MAX_VALUE);
    			if (System.currentTimeMillis() < expTime) {
    				return regId;
    			}
    		}
    	}
    	
		return "";
    }
    
    /**
     * Stores the id with the current app version and an expiry of now plus one week, and returns
     * commit's result, or false once destroyed. Example: an id saved at time T is returned by
     * getRegistrationId until T + 604,800,000.
     */
    public boolean setRegistrationId(String regId) {
    	if (activity == null) {
    		return false;
    	}
		int curVersion = Utils.appVersion(activity);
		long regExpires = System.currentTimeMillis() + REG_EXPIRATION_TIME_MILLIS;
		
		Logger.i(LOGTAG, "Saving GCM Registration info");
		return gcmPrefs.edit()
				.putString(GCM_REG_KEY, regId)
				.putInt(LAST_GCM_REG_VER_KEY, curVersion)
				.putLong(LAST_GCM_REG_EXPIRE_KEY, regExpires).commit();
    }
    
    public void registerIfNeeded() {
    	if (activity == null) {
    		return;
    	}
    	
		// A blank sender id turns off all push setup, since GetGCMRegistrationTask registers with
		// this value.
		String gcmSenderId = activity.getString(R.string.GCMSenderID).trim();
    	if (gcmSenderId.length() < 1) {
    		return;
    	}
    	
    	String regId = getRegistrationId();
    	
    	String azureConn = activity.getString(R.string.AzureConnString).trim();
    	String azureHub = activity.getString(R.string.AzureHubName).trim();
    	String cbAppCode = activity.getString(R.string.CBAppCode).trim();
    	String cbAppUniq = activity.getString(R.string.CBAppUniq).trim();
    	
    	//If app is configured for Azure
    	if (azureConn.length() > 0 && azureHub.length() > 0) {
    		Logger.v(LOGTAG, "Setting up for Azure");
    		// The hub is built even when a fresh id is cached, but registration runs only when
    		// that id is missing or stale.
    		notificationHub = new NotificationHub(azureHub, azureConn, activity);
    			
    		if (regId == null || regId.length() == 0) {
    			registerAzure();
    		}
    	}
    	else if (cbAppCode.length() > 0 && cbAppUniq.length() > 0) {
    		Logger.v(LOGTAG, "Setting up for Cloudbase");
    		//App appears to be set up for Cloudbase notifications
    		cbhelper = new CBHelper(cbAppCode, cbAppUniq, activity);
    		
    		// Lowercased with Locale.US so the result does not depend on the device locale.
    		String md5pass = activity.getString(R.string.CBAppPass).toLowerCase(Locale.US);
    		cbhelper.setPassword(md5pass);
    		
    		if (regId == null || regId.length() == 0) {
    			registerCloudbase();
    		}
    	}
    }
    
    /**
     * Obtains a GCM registration Id and subscribes the device with Cloudbase
     */
    protected void registerCloudbase() {
    	// An AsyncTask can execute only once. A new task is made the first time and a PENDING one
    	// is started. A running or finished one is left alone so its result can be reused through
    	// get().
    	if (gcmRegistrationTask == null) {
    		gcmRegistrationTask = new GetGCMRegistrationTask();
    		gcmRegistrationTask.execute();
    	} else if (gcmRegistrationTask.getStatus() == Status.PENDING) {
    		gcmRegistrationTask.execute();
    	}
    	
    	// Cancels an unfinished earlier subscription before it is replaced.
    	if (cbRegisterTask != null && cbRegisterTask.getStatus() == Status.RUNNING) {
    		cbRegisterTask.cancel(true);
    	}
    	
    	// After we get GCM Registration Id, sign up (or update) device on Cloudbase
    	cbRegisterTask = new AsyncTask<Void, Void, String>() {

    		@Override
    		protected String doInBackground(Void... params) {
				String regId = null;
    			try {
					// Blocks this background thread until the shared GCM task yields an id; the id
					// is null when that task failed or the wait was interrupted.
					regId = gcmRegistrationTask.get();
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {
					Logger.e(LOGTAG, "Error executing gcmRegistrationTask", e);
				}
    			
				return regId;
    		}

    		@Override
    		protected void onPostExecute(String result) {
    			// onPostExecute runs on the UI thread; a null id means GCM registration failed,
    			// and nothing is sent.
    			if (result != null) {
    				
    				final String regId = result;
    				if (cbhelper != null) {
	    				CBHelperResponder responder = new CBHelperResponder() {
							@Override
							public void handleResponse(CBQueuedRequest req,
									CBHelperResponse resp) {
								if (resp == null) {
									Logger.w(LOGTAG, "CBHelperResponder.handleResponse CBHelperResponse is NULL");
								}
								else if (resp.isSuccess()){
									
									// The id is cached only after Cloudbase reports success, so a
									// failed subscription is tried again on the next
									// registerIfNeeded.
									if (setRegistrationId(regId)) {
										Logger.d(LOGTAG, "Registered device with CloudBase");
									} else {
										Logger.w(LOGTAG, "Issue saving registration Id locally");	
									}
								}
								else {
									Logger.w(LOGTAG, "Unable to register PushNotifications with CloudBase: " + resp.getErrorMessage());
								}
							}
	    				};
						cbhelper.notificationSubscribeDevice(result, "all", false, responder);
    				}
    			}
    		}
    	}.execute();
    }
    
    public void registerAzure() {
    	if (gcmRegistrationTask == null) {
    		gcmRegistrationTask = new GetGCMRegistrationTask();
    		gcmRegistrationTask.execute();
    	} else if (gcmRegistrationTask.getStatus() == Status.PENDING) {
    		gcmRegistrationTask.execute();
    	}
    	
    	// Mirrors the Cloudbase path: the GCM task is shared, and an older Azure task that is
    	// still running is cancelled.
    	if (azureRegisterTask != null && azureRegisterTask.getStatus() == Status.RUNNING) {
    		azureRegisterTask.cancel(true);
    	}
    	
    	// After we get GCM Registration Id, sign up (or update) device on Azure
    	azureRegisterTask = new AsyncTask<Void, Void, Void>() {

    		@Override
    		protected Void doInBackground(Void... params) {
				String regId = null;
    			try {
					regId = gcmRegistrationTask.get();
				} catch (InterruptedException e) {
					return null;
				} catch (ExecutionException e) {
					Logger.e(LOGTAG, "Error executing gcmRegistrationTask", e);
					return null;
				}
    			
				if (regId == null) {
					Logger.e(LOGTAG, "Unable to get GCM registration");
				}
				else {
					if (notificationHub != null) {
	    				try {
							// Runs on the background thread; on any exception the id is not saved,
							// so the next registerIfNeeded tries again.
							notificationHub.register(regId);
						} catch (Exception e) {
							Logger.e(LOGTAG, "Error registering with Azure Notification Hub", e);
							return null;
						}
	    				
	    				// Caches the id for a week only after the hub accepted it.
	    				setRegistrationId(regId);
	    				
						Logger.d(LOGTAG, "Registered with Azure");
	    			}
					
				}
    			return null;
			}
    	}.execute();
    }
    
	public void destroy() {
		// Clearing activity first makes getRegistrationId, setRegistrationId, registerIfNeeded and
		// the GCM task's doInBackground return early, even while a task is still running.
		activity = null;
		gcmPrefs = null;

		if (cbRegisterTask != null && cbRegisterTask.getStatus() == Status.RUNNING) {
			cbRegisterTask.cancel(true);
		}
		cbRegisterTask = null;
		
		if (azureRegisterTask != null && azureRegisterTask.getStatus() == Status.RUNNING) {
			azureRegisterTask.cancel(true);
		}
		azureRegisterTask = null;
		
		// Only running tasks are cancelled, but every reference is dropped, so later registrations
		// build new tasks.
		if (gcmRegistrationTask != null && gcmRegistrationTask.getStatus() == Status.RUNNING) {
			gcmRegistrationTask.cancel(true);
		}
		gcmRegistrationTask = null;

		notificationHub = null;		
		cbhelper = null;
	}

	/**
	 * Fetches the GCM id off the UI thread, returning null when destroyed or when
	 * GoogleCloudMessaging.register throws IOException; both register paths read its result
	 * through get().
	 */
	protected class GetGCMRegistrationTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			if (activity == null) {
				return null;
			}
			
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
			String regId = null;
			try {
				regId = gcm.register(activity.getString(R.string.GCMSenderID));
			} catch (IOException e) {
				Logger.w(LOGTAG, "Exception registering with GCM", e);
			}
			return regId;
		}
	}
}
