package com.priletro.zalmetra.app40_viewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import zalmetra.sec.mta5405.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public final class Utils {

	// Settings options
	public static final String SETTINGS_DATAFILE = "app_settings";
	
	private static final String LOGTAG = "Utils";
	
	@SuppressWarnings("deprecation")
	public static CompatBase getCompat() {
		
		// Picks the compat layer by API level: below 9 is base, 9–10 is v9, 11–13 is v11, and 14
		// and up is v14.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			Log.d(LOGTAG, "getCompat: Using CompatBase (v8)");
			return new CompatBase();
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Log.d(LOGTAG, "getCompat: Using Compat v9");
			return new Compat_v9();
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Log.d(LOGTAG, "getCompat: Using Compat v11");
			return new Compat_v11();
		} else {
			Log.d(LOGTAG, "getCompat: Using Compat v14");
			return new Compat_v14();
		}
	}
	
	/**
	 * Retrives the MD5 cryptographic hash code of the specified string.
	 * @param s string to hash
	 * @return the MD5 hash of the string
	 */
	public static String MD5(String s) {
        try {
                // Create MD5 Hash
                MessageDigest digest = MessageDigest
                                .getInstance("MD5");
                // The bytes come from the platform default charset, so the hash depends on it.
                digest.update(s.getBytes());
                byte messageDigest[] = digest.digest();
                
                // Create Hex String
                StringBuffer hexString = new StringBuffer();
                for (int i=0; i<messageDigest.length; i++)
                	hexString.append(String.format("%02x", messageDigest[i]));
                return hexString.toString();
                
        } catch (NoSuchAlgorithmException e) {
                android.util.Log.wtf(LOGTAG, e);
        }
        // Empty only when MD5 is unavailable.
        return "";
	}
	
	/**
	 * Color.parseColor that also accepts the short #RGB form.
	 * @param color
	 * @return
	 */
	public static int parseColor(String color) {
		try {
			return Color.parseColor(color);
		} catch (IllegalArgumentException e) {
			// Only the 4-char #RGB form is retried. Any other bad string rethrows the original
			// exception.
			if (!(color.startsWith("#") && color.length() == 4))
				throw e;
			// Deal with unnecessary representation
			String newColor = "";
			// Each hex digit is doubled, for example "#f0a" becomes "#ff00aa".
			for (char c : color.toLowerCase(Locale.US).toCharArray()) {
				if (c == '#') newColor = "#";
				else if (Character.isDigit(c) || (c >= 'a' && c <= 'f') )
					newColor += c + "" + c;
				else throw new IllegalArgumentException("Invalid color string was specified " +
						"could not convert to a #RRGGBB string as there were characters outside the range");
			}
			return Color.parseColor(newColor);
		}
	}
	/**
	 * Converts a boxed primitive into its non-boxed counterpart.
	 * @param intArray
	 * @return
	 */
	public static int[] toBaseIntArray(Integer[] intArray) {
		int[] result = new int[intArray.length];

		for(int i=0; i < intArray.length; i++) {
		    // A null element throws NullPointerException.
		    result[i] = intArray[i];
		}
		return result;
	}
	
	/**
	 * Converts an array list of integers into a native integer array
	 * @param intItems list to convert
	 * @return the array of integers converted to a non-boxed array
	 */
	public static int[] toBaseIntArray(Collection<Integer> intItems) {
		return toBaseIntArray(intItems.toArray(new Integer[0]));
	}
	
	public static boolean[] toBaseBooleanArray(Boolean[] boolArray) {
		boolean[] result = new boolean[boolArray.length];

		for(int i=0; i < boolArray.length; i++) {
		    result[i] = boolArray[i];
		}
		return result;
	}
	
	/**
	 * Creates the destFile with the contents of the source file.
	 * If the destFile cannot be found or created then this will throw an exception
	 * @param sourceFile
	 * @param destFile
	 * @throws IOException
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException {
		// Return if the source file does not exist.
		if (!sourceFile.exists()) {
			return; // Don't copy if the source file did not exist
		}
		
		if (!destFile.exists()) {
			destFile.createNewFile();
		}
		FileChannel source = null;
		FileChannel destination = null;
		FileInputStream inStream = null;
		FileOutputStream outStream = null;

		try {
			inStream = new FileInputStream(sourceFile);
			// Opening the output stream truncates an existing destination before the copy.
			outStream = new FileOutputStream(destFile);
			source = inStream.getChannel();
			destination = outStream.getChannel();

			if (destination != null && source != null) {
				long curPos = 0;
				long fSize = source.size();
				long bytesTransfered = 0;
				// Each pass continues at the position where the previous transfer ended.
				do {
					bytesTransfered = destination.transferFrom(source, curPos, fSize);
					curPos += bytesTransfered;
				} while (bytesTransfered > 1);
			}
		} finally {
			// The finally block closes channels and streams even when the copy throws.
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
			if (inStream != null) {
				inStream.close();
			}
			if (outStream != null) {
				outStream.close();
			}

		}
	}
	/**
	 * Returns the shared preferences instance.
	 * @return
	 */
	public static SharedPreferences getSettingsPrefs(Context ctx) {
		// Every caller shares the one private "app_settings" file.
		return ctx.getSharedPreferences(SETTINGS_DATAFILE, Context.MODE_PRIVATE);
	}
	
	/**
	 * Wrapper for the version code.
	 * @return
	 */
	public static int appVersion(Context ctx) {
		try {
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			return pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(LOGTAG, "getPackageInfo could not find current package name...", e);
			// Turns the checked lookup failure into an unchecked exception for callers.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	/**
	 * Joins the list of strings together.
	 * similar to python's join function and javascript's array.join
	 * @param delim
	 * @param strList
	 * @return
	 */
	public static String joinList(String delim, List<String> strList) {
		String res = "";
		int lSize = strList.size();
		// An empty list gives "" and one element gives itself. For example, "," with [a, b, c]
		// gives "a,b,c".
		if (lSize == 0)
			res = "";
		else {
			res = strList.get(0);
			for (String i: strList.subList(1, lSize))
				res += delim + i;
		}
		return res;
	}
	/**
	 * Launches a given file in an external app intent.
	 * @param activity
	 * @param f
	 */
	public static boolean loadFileInExternalApp(Activity activity,
			FileExtensions.ExtInfo info, File f) {
		
			// Launch file in an intent
			if (f.exists()) {
				String state = Environment.getExternalStorageState();
				
				// The viewer receives a file: Uri, so the file is copied out of the private cache
				// into external storage, which must be mounted.
				if (!Environment.MEDIA_MOUNTED.equals(state)) {
					Toast.makeText(activity, "Cannot access External storage, make sure your card is mounted", Toast.LENGTH_LONG).show();
				} else {
					File cacheLoc = new File(activity.getExternalCacheDir(), f.getName());
					
					// Copies when no cached copy exists or it is not newer than the source,
					// including equal timestamps.
					if (!cacheLoc.exists() || cacheLoc.lastModified() <= f.lastModified()) {
						try {
							copyFile(f, cacheLoc);
						} catch (IOException e) {
							Logger.e(LOGTAG, "IOException copying file: " + f.getName());
							// A copy failure returns false without a toast.
							return false;
						}
					}
					
					try {
						Intent intent = info.makeViewIntent(Uri.fromFile(cacheLoc));
			        	activity.startActivity(intent);
			        	return true;
					} catch(ActivityNotFoundException e) {
						// After the toast the method falls through to return false.
						Toast.makeText(activity, activity.getString(R.string.NoAppForAction) + " " + info.typeName, Toast.LENGTH_LONG).show();
					}
				}
			}
		
		return false;
	}
	
	/**
	 * Retrieve the application cache directory.
	 * @param ctx
	 * @return
	 */
	public static File getAppCache(Context ctx) {
		// Created if missing. This private directory is separate from getCacheDir().
		return ctx.getDir("cache", Context.MODE_PRIVATE);
	}

	/**
	 * Checks to see if the network is available.
	 * @param c
	 * @return
	 */
	public static boolean isNetworkAvailable(Context c) {
		ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Null when there is no active network.
		if (netInfo == null) {
			// No network available
			return false;
		}
		return netInfo.isAvailable();
	}
}
