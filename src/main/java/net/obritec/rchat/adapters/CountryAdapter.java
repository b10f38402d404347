package net.obritec.rchat.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import net.obritec.rchat.R;

/**
 * Shows the country names of the chat options' spinners, one list_item_country row each.
 */
public class CountryAdapter extends ArrayAdapter<String> {

    public CountryAdapter(Context context, String[] countries) {
        super(context, R.layout.list_item_country, countries);
    }

}
