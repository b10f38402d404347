/*
 * Shows an alert titled with the error string, the given message, and an OK button that only
 * dismisses it.
 */
package net.obritec.rchat.lib.utils;

import android.app.AlertDialog;
import android.content.Context;

import net.obritec.rchat.R;

public class DialogUtils {

    public static void showErrorMessage(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.OK, null)
                .show();
    }
}
