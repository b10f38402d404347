/*
 * Tracks this device's Google Cloud Messaging registration in a private shared-preferences file.
 * getStatus checks, in order, that Play Services is available, that a registration id is stored,
 * and that the stored app version equals the installed versionCode. register fetches a new id for
 * a project number and stores it with the current versionCode. The preferences handle is static,
 * so each new instance replaces it for all instances.
 */
package net.obritec.rchat.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMHelper {

	private static final String TAG = "GCM_HELPER";
	private static final String PREFS_NAME = "GCM_PREFS";
	private static final String REG_ID = "REG_ID";
	private static final String APP_VERSION = "APP_VERSION";

	private Context context;
	private static SharedPreferences sharedPreferences;


	public GCMHelper(Context context) {
		this.context = context;
		sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
	}

	private boolean isAvailable() {
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		return result == ConnectionResult.SUCCESS;
	}

	private int getAppVersion() {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Querying the app's own package should always succeed; a failure surfaces as an
			// unchecked exception.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public String getStoredRegId() {
		return sharedPreferences.getString(REG_ID, null);
	}

	public int getStoredAppVersion() {
		// Returns 0 when no version has been stored yet.
		return sharedPreferences.getInt(APP_VERSION, 0);
	}

	public GCMStatus getStatus() {
		if (!isAvailable()) return GCMStatus.GCM_NOT_AVAILABLE;
		else {
			String regId = getStoredRegId();
			if(regId == null) return GCMStatus.NEED_REGISTRATION;

			int appVersion = getAppVersion();
			// After an app update the installed versionCode differs from the stored one, so the
			// status stays NEED_UPDATE until register runs again.
			if(getStoredAppVersion() != appVersion) return GCMStatus.NEED_UPDATE;

			return GCMStatus.REGISTERED;
		}
	}

	public boolean register(String projectNumber) {
		Boolean success = false;
		try {
			final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			// This call blocks while contacting the server, so it must be called off the UI
			// thread.
			final String regId = gcm.register(projectNumber);
			// Two separate commits: the id is written before the version.
			sharedPreferences.edit().putString(REG_ID, regId).commit();
			sharedPreferences.edit().putInt(APP_VERSION, getAppVersion()).commit();
			success = true;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
		return success;
	}

}
