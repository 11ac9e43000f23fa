package com.melnevan.vxmobility.fragments.SmartSearch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.melnevan.vxmobility.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

/**
 * Holds the date, time and duration of the smart search. The date is null until the user picks
 * one; with it, getDate_value gives yyyyMMddHHmmss (seconds 00) and getDuration_value the length
 * of the search in minutes. Each pick shows the camera's snapshot at the chosen moment.
 */
public class FragmentSmartSearch_TimeBlock extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private String camera_id;

    private Button btn_date;
    private Button btn_time;
    private Spinner spinner_duration;

    /** yyyyMMdd, null until a date is picked. */
    private String date_value = null;
    private int hour = 0;
    private int minute = 0;

    public void setCamera(String camera_id) {
        this.camera_id = camera_id;
    }

    public String getDate_value() {
        if (date_value == null)
            return null;
        return date_value + String.format("%02d%02d00", hour, minute);
    }

    public String getDuration_value() {
        int[] minutes = getResources().getIntArray(R.array.smart_search_duration_minutes);
        return String.valueOf(minutes[spinner_duration.getSelectedItemPosition()]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detail_fragment_smart_search_block_time, container, false);

        btn_date = view.findViewById(R.id.smart_search_date);
        btn_time = view.findViewById(R.id.smart_search_time);
        spinner_duration = view.findViewById(R.id.smart_search_duration);
        spinner_duration.setSelection(2);

        btn_date.setOnClickListener(v -> {
            Calendar today = Calendar.getInstance();
            DatePickerDialog dialog = DatePickerDialog.newInstance(this, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
            // Only what is recorded can be searched, so no day after today.
            dialog.setMaxDate(today);
            dialog.setVersion(DatePickerDialog.Version.VERSION_2);
            dialog.show(getChildFragmentManager(), "Datepickerdialog");
        });

        btn_time.setOnClickListener(v -> {
            TimePickerDialog dialog = TimePickerDialog.newInstance(this, hour, minute, true);
            dialog.show(getChildFragmentManager(), "Timepickerdialog");
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        show_snapshot();
    }

    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        // The picker's months start at 0, as Calendar's do.
        date_value = String.format("%04d%02d%02d", year, monthOfYear + 1, dayOfMonth);
        btn_date.setText(String.format("%02d/%02d/%04d", dayOfMonth, monthOfYear + 1, year));
        show_snapshot();
    }

    @Override
    public void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute, int second) {
        this.hour = hourOfDay;
        this.minute = minute;
        btn_time.setText(String.format("%02d:%02d", hourOfDay, minute));
        show_snapshot();
    }

    /** The search screen shows the snapshot at this block's date, or at its own time without one. */
    private void show_snapshot() {
        if (getParentFragment() instanceof FragmentSmartSearch)
            ((FragmentSmartSearch) getParentFragment()).get_alarm_image();
    }
}
