package com.melnevan.vxmobility.fragments.SmartSearch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melnevan.vxmobility.R;

/**
 * Holds the size filters of the smart search: the smallest and largest object, as a percentage of
 * the picture, and the object's movement, as a percentage too. Callers read them as strings;
 * until the user moves a bar they are "0", "100" and "0", which filter nothing.
 */
public class FragmentSmartSearch_SizeBlock extends Fragment {

    private String smartanalytics = "";

    private int min_obj_size = 0;
    private int max_obj_size = 100;
    private int obj_movement = 0;

    public void setSmartanalytics(String smartanalytics) {
        this.smartanalytics = smartanalytics;
    }

    public String get_min_obj_size() {
        return String.valueOf(min_obj_size);
    }

    public String get_max_obj_size() {
        return String.valueOf(max_obj_size);
    }

    public String get_obj_movement() {
        return String.valueOf(obj_movement);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detail_fragment_smart_search_block_size, container, false);

        bind(view, R.id.smart_search_min_size, R.id.smart_search_min_size_value, min_obj_size, value -> min_obj_size = value);
        bind(view, R.id.smart_search_max_size, R.id.smart_search_max_size_value, max_obj_size, value -> max_obj_size = value);
        bind(view, R.id.smart_search_movement, R.id.smart_search_movement_value, obj_movement, value -> obj_movement = value);

        return view;
    }

    private interface ValueSetter {
        void set(int value);
    }

    /** Shows the bar at its value, and keeps the value and its label in step with the bar. */
    private void bind(View view, int bar_id, int label_id, int value, ValueSetter setter) {
        SeekBar bar = view.findViewById(bar_id);
        TextView label = view.findViewById(label_id);
        bar.setProgress(value);
        label.setText(getString(R.string.smart_search_percent, value));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setter.set(progress);
                label.setText(getString(R.string.smart_search_percent, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
