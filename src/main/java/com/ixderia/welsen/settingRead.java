/*
 * Static helpers for Android device checks: reading the poor-network-avoidance Wi-Fi setting,
 * opening the advanced Wi-Fi screen only when some activity handles it, and reading string
 * resources from another installed package. Others test the network operator name, running
 * processes and installed apps against the olleh constants, and launch that package. No fields
 * change, and each method works only from the Context it is given. getExternalString goes through
 * getExternalIdentifier, which goes through getExternalResources, and then fetches the resources
 * again to read the string.
 */
package com.ixderia.welsen;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

public class settingRead {

	/**
	 * Results of isPoorNetworkAvoidanceEnabled; UNKNOWN covers both a missing setting and an API
	 * level below 15.
	 */
	public static final int SETTING_ENABLED = 1;
	public static final int SETTING_DISABLED = 0;
	public static final int SETTING_UNKNOWN = -1;
	static final String CLASS_NAME = "settingRead.Class";
	static final String olleh_name = "olleh";
	static final String olleh_wifi_package_name = "com.kt.wificm";
	
	/**
	 * Returns the raw stored int, so values other than 0 or 1 pass through unchanged; -1 is kept
	 * when no branch runs or the lookup throws.
	 */
	public static int isPoorNetworkAvoidanceEnabled(Context context) {
		ContentResolver cr = context.getContentResolver();
		int avoidance = SETTING_UNKNOWN;

		try {
			// the setting is read from Settings.Global on API 17+, from Settings.Secure on API 15-16
			if (android.os.Build.VERSION.SDK_INT >= 17) {
				avoidance = Settings.Global.getInt(cr,
						"wifi_watchdog_poor_network_test_enabled");
			} else if (android.os.Build.VERSION.SDK_INT >= 15) {
				avoidance = Settings.Secure.getInt(cr,
						"wifi_watchdog_poor_network_test_enabled");
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		return avoidance;
	}

	/**
	 * MATCH_DEFAULT_ONLY limits the match to activities that accept CATEGORY_DEFAULT, which an
	 * implicit startActivity needs.
	 */
	public static boolean activityExists(Context context, Intent intent) {
		ResolveInfo info = context.getPackageManager().resolveActivity(intent,
				PackageManager.MATCH_DEFAULT_ONLY);

		return info != null;
	}

	/**
	 * Checking first means a device without this screen does nothing instead of throwing
	 * ActivityNotFoundException.
	 */
	public static void showAdvancedWifiIfAvailable(Context context) {
		Intent intent = new Intent(Settings.ACTION_WIFI_IP_SETTINGS);
		if (activityExists(context, intent)) {
			context.startActivity(intent);
		}
	}

	/**
	 * Yields null when the package is not installed or there is no PackageManager, so callers must
	 * test for null.
	 */
	private static Resources getExternalResources(Context ctx,
			String namespace) {
		Resources resources = null;

		PackageManager pm = ctx.getPackageManager();

		if (pm != null) {
			try {
				resources = pm.getResourcesForApplication(namespace);
			} catch (PackageManager.NameNotFoundException exp) {
			}
		}

		return resources;
	}

	/**
	 * Returns 0 for a missing package and also for a missing resource, since getIdentifier uses 0
	 * for not found.
	 */
	private static int getExternalIdentifier(Context ctx, String namespace,
			String name, String kind) {
		int id = 0;
		Resources res;

		res = getExternalResources(ctx, namespace);
		if (res == null) {
			id = 0;
		} else {
			// try to get an external resource
			id = res.getIdentifier(name, kind, namespace);
		}

		return id;
	}

	public static String getExternalString(Context ctx, String namespace,
			String name, String defVal) {
		String retVal = defVal;
		String kind = "string";

		// try to find external
		int id = getExternalIdentifier(ctx, namespace, name, kind);

		// A nonzero id shows the package resolved a moment ago, so the second lookup is expected
		// to succeed; otherwise defVal comes back unchanged.
		if (id != 0) {
			// if there's an external, try'n'get its value
			Resources res = getExternalResources(ctx, namespace);
			retVal = res.getString(id);
		}

		return retVal;
	}

	public static boolean check_KT(Context context) {
		TelephonyManager tm;
		tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String operatorName = null;
		operatorName = tm.getNetworkOperatorName();
		// The match is a case-sensitive substring test, so "Olleh" would not count.
		if (operatorName.contains(olleh_name))
			return true;
		else
			return false;
	}

	public static boolean check_OllehWifi(Context context) {
		Log.d(CLASS_NAME,
				new Throwable().getStackTrace()[0].getMethodName() + "["
						+ new Throwable().getStackTrace()[0].getLineNumber()
						+ "] ");
		boolean status = false;

		ActivityManager actMag = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> rap = actMag.getRunningAppProcesses();
		// Process names are compared exactly, and the loop stops at the first match.
		for (ActivityManager.RunningAppProcessInfo lrap : rap) {
			if (lrap.processName.equals(olleh_wifi_package_name)) {
				Log.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0]
						.getLineNumber() + "] " + lrap.processName);
				status = true;
				break;
			}
		}

		return status;
	}

	public static boolean find_olleh_wifi(Context context) {
		boolean status = false;

		PackageManager pm;

		pm = context.getPackageManager();
		// With flags 0, getInstalledApplications lists apps without extra metadata; each
		// processName is logged before the comparison.
		List<ApplicationInfo> listAppcations = pm
				.getInstalledApplications(0);
		for (ApplicationInfo appInfo : listAppcations) {
			Log.d(CLASS_NAME,
					"[" + new Throwable().getStackTrace()[0].getLineNumber()
							+ "] " + appInfo.processName);
			if (appInfo.processName.equals(olleh_wifi_package_name)) {
				status = true;
				break;
			}
		}

		return status;
	}

	public static void run_olleh_wifi(Context context) {
		Log.d(CLASS_NAME,
				new Throwable().getStackTrace()[0].getMethodName() + "["
						+ new Throwable().getStackTrace()[0].getLineNumber()
						+ "] ");

		PackageManager packageManager = context.getPackageManager();
		
		Intent nintent = null;
					
			// getLaunchIntentForPackage returns null when the package is absent or has no launch
			// activity; any failure from startActivity is caught below, so the method fails
			// silently.
			nintent = packageManager.getLaunchIntentForPackage(olleh_wifi_package_name);
		
			try {
				context.startActivity(nintent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
			}
	
	
	}
}
