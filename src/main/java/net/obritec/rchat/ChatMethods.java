/*
 * Two chat setup steps. initGCM gets a GCM registration id, registering first when the helper
 * reports that one is needed. register sends that id, with device and app details, to the chat
 * service and returns the result's Value field. Both methods signal failure by throwing Exception.
 */
package net.obritec.rchat;

import android.content.Context;

import net.obritec.rchat.gcm.GCMHelper;
import net.obritec.rchat.gcm.GCMStatus;
import net.obritec.rchat.lib.utils.CoreUtils;

import org.json.JSONObject;

public class ChatMethods {

	public static String initGCM(Context context, String projectNumber) throws Exception {
		GCMHelper helper = new GCMHelper(context);
		String status = "";
		GCMStatus gcmStatus = helper.getStatus();
		if (gcmStatus == GCMStatus.GCM_NOT_AVAILABLE) {
			throw new Exception("GCM not available");
		}
		else if (gcmStatus == GCMStatus.NEED_REGISTRATION || gcmStatus == GCMStatus.NEED_UPDATE) {
			boolean registered = helper.register(projectNumber);
			if (registered) {
				status = helper.getStoredRegId();
			} else {
				throw new Exception("GCM registration failed");
			}
		} else {
			// Any other status reuses the stored id without registering.
			status = helper.getStoredRegId();
		}
		return status;
	}

	public static String register(Context context, String chatterId, String regId) throws Exception {
		String appVersion = String.valueOf(CoreUtils.getAppVersion(context));
		String deviceId = CoreUtils.getDeviceId(context);
		String deviceModel = CoreUtils.getDeviceModel();
		// The OS field takes the form "android|" followed by the Android version.
		String os = "android|" + CoreUtils.getAndroidVersion();

		ChatService chatService = new ChatService();
		JSONObject joResult = chatService.Register(chatterId, deviceId, regId, deviceModel, os, appVersion);
		// A null result and a false Successful flag both lead to the exception below.
		if (joResult != null && joResult.getBoolean("Successful")) {
			return joResult.getString("Value");
		} else {
			throw new Exception("Registration failed");
		}
	}
}
