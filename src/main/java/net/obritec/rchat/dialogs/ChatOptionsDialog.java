/*
 * Shows a dialog where the user picks their own country and sex and the country and sex they seek,
 * pre-filled from earlier options when some are given. On OK it reads the current selections into
 * a new ChatOptions and hands it to a listener. That listener comes from the constructor or, if
 * none was given, from the hosting activity on attach. attachViews must run before getChatOptions,
 * because it fills the view fields that method reads.
 */
package net.obritec.rchat.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

import net.obritec.rchat.R;
import net.obritec.rchat.adapters.CountryAdapter;
import net.obritec.rchat.models.ChatOptions;

public class ChatOptionsDialog extends DialogFragment {

	public interface Listener {
		public void onChatOptionsSelected(ChatOptions options);
	}

	/**
	 * Either given to the constructor or, when still null, taken from the activity in onAttach.
	 */
	private Listener listener;
	/**
	 * When null, the views keep their layout defaults.
	 */
	private ChatOptions savedOptions;

	// views
	private Spinner spnCountry;
	private Spinner spnSCountry;
	private RadioButton rdMale;
	private RadioButton rdFemale;
	private RadioButton rdSMale;
	private RadioButton rdSFemale;

	/** The framework's constructor when it recreates the dialog: the listener is then the activity. */
	public ChatOptionsDialog() {
		super();
	}

	public ChatOptionsDialog(ChatOptions options, Listener listener) {
		super();
		this.listener = listener;
		this.savedOptions = options;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (listener == null) {
			// Throws ClassCastException if the activity does not implement Listener.
			listener = (Listener) activity;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// inflate view and attach its views
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_chat_options, null);
		attachViews(view);

		// set the view of the dialog to our inflated view
		builder.setView(view);

		// Set the dialog title
		builder.setTitle(getString(R.string.chat_option))

		// Add action buttons
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// With no listener, OK just closes the dialog and the selections are dropped.
				if(listener != null){
					listener.onChatOptionsSelected(getChatOptions());
				}
				ChatOptionsDialog.this.dismiss();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ChatOptionsDialog.this.dismiss();
			}
		});

		return builder.create();
	}

	private void attachViews(View view) {
		spnCountry = (Spinner) view.findViewById(R.id.spnCountry);
		spnSCountry = (Spinner) view.findViewById(R.id.spnSCountry);
		rdMale = (RadioButton) view.findViewById(R.id.rdMale);
		rdFemale = (RadioButton) view.findViewById(R.id.rdFemale);
		rdSMale = (RadioButton) view.findViewById(R.id.rdSMale);
		rdSFemale = (RadioButton) view.findViewById(R.id.rdSFemale);

		// set spinner prompts
		spnCountry.setPrompt(getString(R.string.select_country));

		// set the countries list
		String[] countries = getResources().getStringArray(R.array.countries);
		String[] seekingCountries = getResources().getStringArray(R.array.seekingCountries);
	    spnCountry.setAdapter(new CountryAdapter(getActivity(), countries));
	    spnSCountry.setAdapter(new CountryAdapter(getActivity(), seekingCountries));

	    if(savedOptions != null) {
	    	// The flags are expected to be 1 or 0; any other value leaves both radio buttons of a
	    	// pair unchecked.
	    	rdFemale.setChecked(savedOptions.female == 1);
	    	rdMale.setChecked(savedOptions.female == 0);

	    	rdSFemale.setChecked(savedOptions.seekingFemale == 1);
	    	rdSMale.setChecked(savedOptions.seekingFemale == 0);

	    	// country is stored 1-based but spinner positions are 0-based, so country 3 selects
	    	// position 2; seekingCountry is stored as the position itself. getChatOptions applies
	    	// the reverse mapping.
	    	spnCountry.setSelection(savedOptions.country - 1);
	    	spnSCountry.setSelection(savedOptions.seekingCountry);
	    }
	}

	private ChatOptions getChatOptions() {
		ChatOptions chatOptions = new ChatOptions();
		// Position 2 is saved as country 3, undoing the minus one in attachViews.
		chatOptions.country = spnCountry.getSelectedItemPosition() + 1;
		chatOptions.seekingCountry = spnSCountry.getSelectedItemPosition();
		// Anything but a checked female button is saved as 0, including when neither button is
		// checked.
		chatOptions.female = rdFemale.isChecked() == true ? 1 : 0;
		chatOptions.seekingFemale = rdSFemale.isChecked() == true ? 1 : 0;
		return chatOptions;
	}

}
