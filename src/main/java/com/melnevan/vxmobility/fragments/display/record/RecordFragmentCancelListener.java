/*
 * Clears the record fragment's date picker dialog reference when the user cancels that dialog, so
 * the fragment stops holding it.
 */
package com.melnevan.vxmobility.fragments.display.record;

import android.content.DialogInterface;

class RecordFragmentCancelListener implements DialogInterface.OnCancelListener {
    final RecordFragment recordFragment;
    RecordFragmentCancelListener(final RecordFragment recordFragment) {
        this.recordFragment = recordFragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        recordFragment.m_date_picker_dialog = null;
    }
}
