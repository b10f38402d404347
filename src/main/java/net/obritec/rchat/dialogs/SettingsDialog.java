/*
 * Lets the user choose the app language, Arabic or English, and whether notifications play a
 * sound. It reads the current values from AppPreferences when the dialog is built and writes them
 * back on OK; Cancel closes without saving.
 */
package net.obritec.rchat.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import net.obritec.rchat.AppPreferences;
import net.obritec.rchat.R;

public class SettingsDialog extends DialogFragment {

	// views
	private RadioButton rdArabic;
	private RadioButton rdEnglish;
	private CheckBox chkNotificationSound;

	public SettingsDialog() {
		super();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// inflate view and attach its views
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_settings, null);
		attachViews(view);

		// set the view of the dialog to our inflated view
		builder.setView(view);

		// Set the dialog title
		builder.setTitle(getString(R.string.settings))

		// Add action buttons
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Preferences are loaded afresh at click time, and only language and sound are
				// changed before saving.
				AppPreferences appPreferences = AppPreferences.load(getActivity());
				// English is stored whenever Arabic is not checked, including when neither button
				// is selected.
				if(rdArabic.isChecked()) {
					appPreferences.setLanguage("AR");
				} else {
					appPreferences.setLanguage("EN");
				}
				appPreferences.setNotificationSound(chkNotificationSound.isChecked());
				appPreferences.save(getActivity());
				SettingsDialog.this.dismiss();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SettingsDialog.this.dismiss();
			}
		});

		return builder.create();
	}

	private void attachViews(View view) {
		rdArabic = (RadioButton) view.findViewById(R.id.rdArabic);
		rdEnglish = (RadioButton) view.findViewById(R.id.rdEnglish);
		chkNotificationSound = (CheckBox) view.findViewById(R.id.chkNotificationSound);

		AppPreferences appPreferences = AppPreferences.load(getActivity());
		// getLanguage must not return null here, since equals is called on it. A stored value
		// other than "AR" or "EN" leaves both buttons unchecked.
		if(appPreferences.getLanguage().equals("AR")) {
			rdArabic.setChecked(true);
		} else if (appPreferences.getLanguage().equals("EN")) {
			rdEnglish.setChecked(true);
		}
		chkNotificationSound.setChecked(appPreferences.isNotificationSound());
	}

}
