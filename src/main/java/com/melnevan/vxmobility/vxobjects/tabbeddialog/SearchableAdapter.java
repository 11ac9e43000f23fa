package com.melnevan.vxmobility.vxobjects.tabbeddialog;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A tab's list of names, filtered by the search text (ArrayAdapter's filter). A null list shows
 * nothing.
 */
public class SearchableAdapter extends ArrayAdapter<String> {

    public SearchableAdapter(Context context, String[] list) {
        super(context, android.R.layout.simple_list_item_1, list != null ? list : new String[0]);
    }
}
