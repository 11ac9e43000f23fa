/*
 * Timer task that hides the record fragment's circular view, posting the visibility change to the
 * UI thread because timer tasks run on a background thread.
 */
package com.melnevan.vxmobility.fragments.display.record;

import android.app.Activity;
import android.view.View;

import java.util.TimerTask;

class RecordFragmentHideCircularTask extends TimerTask {
    final RecordFragment recordFragment;
    RecordFragmentHideCircularTask(final RecordFragment recordFragment) {
        this.recordFragment = recordFragment;
    }
    @Override
    public void run() {
        final Activity activity = recordFragment.getActivity();
        // getActivity() returns null once the fragment is detached, and the task then does
        // nothing.
        if(activity != null) {
            activity.runOnUiThread(() ->
                    recordFragment.relative_record_circular.setVisibility(View.GONE));
        }
    }
}
