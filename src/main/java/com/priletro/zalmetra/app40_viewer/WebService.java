/*
 * Wraps calls to a SOAP 1.1 web service whose replies are single string values, mostly JSON, and
 * turns the replies into saved settings, update flags or cache entries. Each operation builds a
 * request in NAMESPACE, adds the app id (where used, read from settings with a resource fallback)
 * and the cached credentials through addUserPass, then sends it through doSoapRequest, which picks
 * the endpoint. updateInfo writes app details into settings, getAppLastUpdate flags newer server
 * dates, and retrieveLog passes file entries to a CacheHandler. Failures are logged and come back
 * as false, an empty array or null rather than as exceptions. As an AsyncTask it runs
 * getAppLastUpdate off the main thread.
 */
package com.priletro.zalmetra.app40_viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import zalmetra.sec.mta5405.R;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class WebService extends AsyncTask<Context, Void, Boolean[]> {

	private static final String LOGTAG = "WebService";

	public final static int READ_TIMEOUT = 10000;
	public final static int CONNECT_TIMEOUT = 5000;

	public static final int ORIENTATION_SETTING_ANY = 0;
	public static final int ORIENTATION_SETTING_LANDSCAPE = 1;
	public static final int ORIENTATION_SETTING_PORTRAIT = 2;

	protected static final String NAMESPACE = "http://www.webapps.example/";

	/**
	 * Uses only the first Context, so execute needs at least one. The primitive flags are boxed
	 * one by one because the AsyncTask result type must be an object array; a failed request gives
	 * an empty array.
	 */
	@Override
	protected Boolean[] doInBackground(Context... context) {
		boolean[] result = WebService.getAppLastUpdate(context[0]);

		Boolean[] r = new Boolean[result.length];

		for (int i = 0; i < result.length; i++)
			r[i] = result[i];

		return r;
	}

	/**
	 * userid is added only when absent, so the email that checkNativeApp puts under userid is
	 * kept. pass is always added.
	 */
	private static void addUserPass(SoapObject req, Context ctx) {
		if (!req.hasProperty("userid"))
			req.addProperty("userid", ctx.getString(R.string.cacheUser));

		req.addProperty("pass", ctx.getString(R.string.cachePass));
	}

	/**
	 * Returns true only when the request succeeds and every listed key parses. All keys are read
	 * before the editor is opened, so a missing key or wrong type throws before any preference is
	 * changed and the method returns false.
	 */
	public static boolean updateInfo(Context context) {

        SharedPreferences datafile = Utils.getSettingsPrefs(context);

		String data = null;
        try {

			SoapObject request = new SoapObject(NAMESPACE, "GetAppInfo");
			String aid = datafile.getString("aid", context.getString(R.string.appID));
			request.addProperty("aid", aid);
			addUserPass(request, context);

			data = doSoapRequest(NAMESPACE + "GetAppInfo", request, context);
		} catch (Exception e) {
			Logger.e(LOGTAG, "Exception updating info: " + e.getMessage(), e);
		}

		// An empty reply counts as a failure, just like a request exception.
		if (data == null || data.equals("")) {
			Logger.e(LOGTAG,
					"GetAppInfo returned an empty or null string, aborting update of info");
			return false;
		}

		try {
			// A reply whose top-level value is not a JSON object throws ClassCastException here,
			// which the catch below turns into false.
			JSONObject o = (JSONObject) new JSONTokener(data).nextValue();

			String email = o.getString("Email");
			String hosturl = o.getString("Url");
			String shareContent = o.getString("ShareContent");
			String shareSubject = o.getString("ShareSubject");
			String splash = o.getString("SplashImage");
			String splashBkg = o.getString("SplashBgUrl");
			String indexPage = o.getString("AndroidIndex");
			String loadingText = o.getString("SplashLoadingText");
			String name = o.getString("Name");
			String appCode = o.getString("AppCode");
			int applicationId = o.getInt("ApplicationId");
			String moreAppsUrl = o.getString("MoreAppsUrl");
			boolean nativeNav = o.getBoolean("NativeNav");
			boolean isActive = o.getBoolean("Active");
			int orientation = o.getInt("Orientation");

			SharedPreferences.Editor editor = datafile.edit();

			// These three are written unconditionally. The string fields below are written only
			// when non-empty, so an empty server value keeps whatever was stored before.
			editor.putString("AppCode", appCode)
			.putInt("ApplicationId", applicationId)
			.putString("AppName", name);

			Logger.v(LOGTAG, String.format(Locale.US,
					"Setting Info for '%s' %s (%d)", name, appCode,
					applicationId));

			if ((email != null) && !email.equals("")) {
				Logger.v(LOGTAG, "Setting email to: " + email);
				editor.putString("email", email);
			}

			if ((hosturl != null) && !hosturl.equals("")) {
				Logger.v(LOGTAG, "Setting hosturl to: " + hosturl);
				editor.putString("hosturl", hosturl);
			}

			if ((shareContent != null) && !shareContent.equals("")) {

				Logger.v(LOGTAG, "Setting shareContent to: "
						+ shareContent);

				editor.putString("shareContent", shareContent);
			}

			if ((shareSubject != null) && !shareSubject.equals(""))
			{

				Logger.v(LOGTAG, "Setting shareSubject to: "
						+ shareSubject);

				editor.putString("shareSubject", shareSubject).commit();
			}

			if ((splash != null) && !splash.equals("")) {

				Logger.v(LOGTAG, "Setting splashImage to: "
						+ splash);

				editor.putString("splashImage", splash);
			}

			if ((splashBkg != null) && !splashBkg.equals("")) {
				Logger.v(LOGTAG, "Setting splashImageBkg to: "
						+ splashBkg);
				editor.putString("splashImageBkg", splashBkg);
			}

			if ((indexPage != null) && !indexPage.equals("")) {
				Logger.v(LOGTAG, "Setting indexPage to: "
						+ indexPage);
				editor.putString("indexPage", indexPage);
			}

			if ((loadingText != null) && !loadingText.equals("")) {
				Logger.v(LOGTAG, "Setting loadingText to: "
						+ loadingText);
				editor.putString("loadingText", loadingText);
			}

			if ((moreAppsUrl != null) && !moreAppsUrl.equals("")) {
				Logger.v(LOGTAG, "Setting moreAppsUrl to: "
						+ moreAppsUrl);
				editor.putString("moreAppsUrl", moreAppsUrl);
			}

			Logger.v(LOGTAG, "Setting nativeNav to "
					+ Boolean.toString(nativeNav));
			Logger.v(LOGTAG, "Setting active to "
					+ Boolean.toString(isActive));

			Logger.v(LOGTAG, "Setting Orientation Value to: "
					+ Integer.toString(orientation));

			// The flags and orientation are always written, and this commit saves every put made
			// on this editor.
			editor.putBoolean("nativeNav", nativeNav).putBoolean("active",
					isActive).putInt("orientation", orientation)
					.commit();

		} catch (Exception e) {
			Logger.e(LOGTAG, "Exception parsing GetAppInfo: " + data);
			Logger.e(LOGTAG, "Error: " + e.getMessage(), e);
			return false;
		}

		return true;
	}

	/**
	 * Returns an empty array when the request fails or the reply is empty, otherwise {content
	 * newer, info newer}. A parse error keeps the flags already set. Newer dates go to newUpdate
	 * and newUpdateInfo, while the comparison baselines lastUpdate and lastInfoUpdate are only
	 * read here, defaulting to the build-time resource timestamps.
	 */
	public static boolean[] getAppLastUpdate(Context context) {

		String JSONresult = null;

        SharedPreferences data = Utils.getSettingsPrefs(context);
		String aid = data.getString("aid", context.getString(R.string.appID));
		try {

			SoapObject request = new SoapObject(NAMESPACE, "GetAppLastUpdate");
			request.addProperty("aid", aid);
			addUserPass(request, context);

			JSONresult = doSoapRequest(NAMESPACE + "GetAppLastUpdate", request, context);
		} catch (Exception e) {
			Logger.e(LOGTAG, "Exception getting last update: " + e.getMessage(), e);
			return new boolean[0];
		}

		if (JSONresult == null || JSONresult.equals("")) {
			Logger.w(LOGTAG,
					"GetAppLastUpdate-> JSONresult is null, aborting update of logs");
			return new boolean[0];
		}

		boolean[] result = { false, false };

		try {
			JSONObject obj = (JSONObject) new JSONTokener(JSONresult)
					.nextValue();

			String lastUpdate = obj.getString("ContentUpdateDate");
			String lastInfoUpdate = obj.getString("InfoUpdateDate");

			// A non-numeric resource value throws NumberFormatException, caught below, leaving
			// both flags false.
			long assetTimestamp = Long.parseLong(context
					.getString(R.string.assetTimestamp));

			long infoTimestamp = Long.parseLong(context
					.getString(R.string.infoTimestamp));

			long prevUpdate = data.getLong("lastUpdate", assetTimestamp);
            long prevInfo = data.getLong("lastInfoUpdate", infoTimestamp);

			if ((lastUpdate != null) && !lastUpdate.equals("")) {

                long lUpdate = parseDate(lastUpdate);

				Logger.v(LOGTAG,
						"Data: " + Long.toString(lUpdate) + " prev: "
								+ Long.toString(prevUpdate));

				// lUpdate > 0 rules out the -1 that parseDate returns for a malformed date. With
				// "/Date(1500)/" and a stored 1000, 1500 > 1000, so result[0] is true and
				// newUpdate becomes 1500.
				if (lUpdate > 0 && lUpdate > prevUpdate)
				{
					result[0] = true;
					data.edit().putLong("newUpdate", lUpdate).commit();
				}
			}


			if ((lastInfoUpdate != null) && !lastInfoUpdate.equals("")) {

                long lInfoUpdate = parseDate(lastInfoUpdate);

				Logger.v(LOGTAG,
						"Info: " + Long.toString(lInfoUpdate) + " prev: "
								+ Long.toString(prevInfo));

				if (lInfoUpdate > 0 && lInfoUpdate > prevInfo)
				{
					result[1] = true;
					data.edit().putLong("newUpdateInfo", lInfoUpdate)
							.commit();
				}
			}

		} catch (Exception e) {
			Logger.e(LOGTAG, "Error parsing JSON result: " + e.getMessage(), e);
		}

		return result;
	}

    // Parses a date of the form "/Date(millis)/"; returns -1 if the format does not match
    protected static long parseDate(String date) {
        long l = -1;

        if (date.startsWith("/Date("))
        {
            if (date.endsWith(")/"))
            {
                try {
                    // Index 6 skips "/Date(" and length - 2 drops ")/", so "/Date(1500)/" yields
                    // "1500".
                    l= Long.parseLong(date.substring(6, date.length() - 2));
                } catch (NumberFormatException e) {
                    // e.g. a time-zone offset after the timestamp: "/Date(millis+0100)/"
                    Logger.w(LOGTAG, date + " is not a plain timestamp");
                }
            }
            else
            {
                Logger.w(LOGTAG, date + " does not end with )\\/");
            }
        }
        else
        {
            Logger.w(LOGTAG, date + " does not start with \\/Date(");
        }

        return l;
    }

    /**
     * Each element of the JSON array must hold Url, CreateDate and UrlLocation, and becomes one
     * setRemoteLog call. A request failure or empty reply returns without touching the handler.
     */
    public static void retrieveLog(Context context, CacheHandler cacheHandler) {

		String JSONresult = null;

		try {
			SoapObject request = new SoapObject(NAMESPACE, "GetAppData");

            SharedPreferences data = Utils.getSettingsPrefs(context);

			String aid = data.getString("aid",
					context.getString(R.string.appID));
			request.addProperty("aid", aid);
			request.addProperty("did", "0");
			request.addProperty("mode", Integer.valueOf(2));
			addUserPass(request, context);

			JSONresult = doSoapRequest(NAMESPACE + "GetAppData", request, context);

		} catch (Exception e) {
			Logger.e(LOGTAG, "Exception in retrieveLog: " + e.getMessage());
			return;
		}

		if (JSONresult == null || JSONresult.equals("")) {
			Logger.w(LOGTAG,
					"GetAppData-> JSONresult is null, aborting update of logs");
			// No toast here: this runs on the update task's background thread, and the task's
			// caller shows errorUpdating when no files were listed.
			return;
		}

		try {
			JSONArray list = (JSONArray) new JSONTokener(JSONresult).nextValue();

			int l = list.length();

			for (int i = 0; i < l; i++) {
				JSONObject obj = list.getJSONObject(i);

				String url = obj.getString("Url");
				String date = obj.getString("CreateDate");
				// A leading slash is added to the server's location value.
				String local = "/" + obj.getString("UrlLocation");

				cacheHandler.setRemoteLog(url, date, local);
			}
		} catch (Exception e) {
			Logger.e(LOGTAG, "Aborting remote log retrieval");
			// Runs after a failure part-way through the array, so the handler is asked to clear
			// its remote logs rather than keep only the entries added before the error.
			cacheHandler.clearRemoteLogs();

			Logger.e(LOGTAG, "retriveLog - Error parsing JSON result: "
					+ e.getMessage(), e);
		}

	}

	/**
	 * Returns true only when the service replies with "true", compared without regard to case by
	 * Boolean.parseBoolean. The owner address comes from the email setting that updateInfo stores,
	 * falling back to the emailTo resource.
	 */
	public static boolean processFeedBack(Context ctx, String cusEmail,
			String cusName, String subject, String comments) {
		String s = "";

		try {
			SharedPreferences data = Utils.getSettingsPrefs(ctx);

			String aid = data.getString("aid", ctx.getString(R.string.appID));

			SoapObject request = new SoapObject(NAMESPACE, "ProcessFeedBack");
			request.addProperty("sAppOwnerEmail", data.getString("email",
					ctx.getString(R.string.emailTo)));
			request.addProperty("sCustomerEmail", cusEmail);
			request.addProperty("sCustomerName", cusName);
			request.addProperty("sSubject", subject);
			request.addProperty("sComments", comments);
			request.addProperty("sAppid", aid);
			request.addProperty("sAppname", ctx.getString(R.string.app_name));
			request.addProperty("sDevice", "Android");

			addUserPass(request, ctx);

			s = doSoapRequest(NAMESPACE + "ProcessFeedBack", request, ctx);
		} catch (Exception e) {
			Logger.e(LOGTAG,
					"Exception in process feed back: " + e.getMessage());
			return false;
		}

		return Boolean.parseBoolean(s);
	}

	/**
	 * A null msg throws at the first replace, which is caught, so the method returns false without
	 * sending.
	 */
	public static boolean sendErrorLog(Context ctx, String msg, String misc) {
		String s = "";

		try {
			SharedPreferences data = Utils.getSettingsPrefs(ctx);

			String aid = data.getString("aid", ctx.getString(R.string.appID));

			// Escape XML special characters in the message
			msg = msg.replace("&", "&amp;");
			// This comes after the & replacement; doing & last would turn the &lt; made here into
			// &amp;lt;.
			msg = msg.replace("<", "&lt;");
			msg = msg.replace(">", "&gt;");

			SoapObject request = new SoapObject(NAMESPACE, "SendErrorLog");
			request.addProperty("sAppId", aid);
			request.addProperty("sAppName", ctx.getString(R.string.app_name));
			request.addProperty("sMessage", msg);
			request.addProperty("sMisc", misc);
			request.addProperty("sDevice", "Android");

			addUserPass(request, ctx);

			s = doSoapRequest(NAMESPACE + "SendErrorLog", request, ctx);
		} catch (Exception e) {
			Logger.w(LOGTAG, "Exception sending error log: " + e.getMessage());
			return false;
		}

		return Boolean.parseBoolean(s);
	}

	/**
	 * Returns null when the request throws, including on a null email at trim, or when the reply
	 * does not split into exactly two comma parts. Otherwise each part is true only if it reads
	 * "true" after trimming, ignoring case, so "True, false" gives {true, false}.
	 */
	public static Boolean[] checkNativeApp(Context context, String appID,
			String email) {
		String s = "";

		Boolean[] bs  = null;
		try {
			SoapObject request = new SoapObject(NAMESPACE, "CheckNativeApp");
			request.addProperty("sAppId", appID);
			request.addProperty("userid", email.trim());

			addUserPass(request, context);

			s = doSoapRequest(NAMESPACE + "CheckNativeApp", request, context);
		} catch (Exception e) {
			Logger.e(LOGTAG, "Exception in check native app: " + e.getMessage());
			return bs;
		}

		String[] results = s.split(",");

		if (results.length != 2) {
			Logger.e(LOGTAG, "Unrecognized CheckNativeApp response: " + s);
		}
		else
		{
			bs = new Boolean[] {results[0].trim().equalsIgnoreCase("true"), results[1].trim().equalsIgnoreCase("true")};
		}

		return bs;
	}

	/**
	 * The endpoint comes from the wsURL setting, falling back to the appCacheDataURL resource.
	 */
	private static String doSoapRequest(String soapAction, SoapObject request, Context context) throws IOException, XmlPullParserException {
        SharedPreferences data = Utils.getSettingsPrefs(context);

		String url = data.getString("wsURL",
				context.getString(R.string.appCacheDataURL));

		return doSoapRequest(soapAction, request, url);
	}

	private static String doSoapRequest(String soapAction, SoapObject request, String url) throws IOException, XmlPullParserException {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// ksoap2's dotNet flag shapes the envelope for .NET-style services, which pairs with the
		// SOAP action being NAMESPACE plus the method name.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE transport = new HttpTransportSE(url);

		// This is a blocking network call, so on Android it must run off the main thread, as in
		// doInBackground.
		transport.call(soapAction, envelope);

		// A reply that is not a single primitive fails this cast with ClassCastException, which
		// the callers' catch blocks handle.
		SoapPrimitive res = (SoapPrimitive) envelope.getResponse();

		return res.toString();
	}
}
