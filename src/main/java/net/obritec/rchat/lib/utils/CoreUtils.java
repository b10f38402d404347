/*
 * Reads the app version, device id and model text that are used when registering, logs exceptions
 * under one tag, and starts email and share intents for other apps to handle.
 */
package net.obritec.rchat.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * Facts about the app and the device, and the intents that hand work to other apps.
 */
public class CoreUtils {

    /**
     * Throws NameNotFoundException if the package manager does not know the context's package.
     */
    public static int getAppVersion(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static void logException(Exception ex) {
        Log.e("RCHAT", "ERROR", ex);
    }

    public static void email(Context context, String to, String subject) {
        // The mailto URI carries the recipient, so apps that answer ACTION_SENDTO for mail can
        // take it; the subject goes as an extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(intent);
    }

    public static void share(Context context, String title, String subject, String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        // The chooser lets the user pick the receiving app each time, with title as its heading.
        context.startActivity(Intent.createChooser(intent, title));
    }
}
