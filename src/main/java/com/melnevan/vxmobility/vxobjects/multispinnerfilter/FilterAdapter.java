/*
 * Backs a list of checkable name rows, each bound to a KeyPairBoolData whose selected flag the
 * row's checkbox shows and toggles. arrayList is the list on screen. getFilter replaces it with
 * matches from a snapshot taken on the first filter run, and publishing a result marks every match
 * selected. selectedArrayList keeps pointing at the list given to the constructor, so after
 * filtering it still holds every item while arrayList holds only the matches. Both lists share the
 * same item objects, so a flag set through one is seen through the other.
 */
package com.melnevan.vxmobility.vxobjects.multispinnerfilter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.melnevan.vxmobility.R;

import java.util.ArrayList;
import java.util.List;

public class FilterAdapter extends BaseAdapter implements Filterable{

    List<KeyPairBoolData> arrayList;
    List<KeyPairBoolData> selectedArrayList;
    List<KeyPairBoolData> mOriginalValues; // Original Values
    LayoutInflater inflater;
    
    
    public FilterAdapter(Context context, List<KeyPairBoolData> arrayList) {
        this.arrayList = arrayList;
        // This aliases the same list rather than copying it. The reference is never reassigned, so
        // it still refers to the full list after the filter swaps arrayList.
        this.selectedArrayList = arrayList;
        inflater = LayoutInflater.from(context);        
    }
    
    public List<KeyPairBoolData> getSelectedArrayList() {
        return selectedArrayList;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int location) {
        return location;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only items in the list on screen are touched, so after a filter any item outside the matches
     * keeps its flag.
     */
    public void selectAll(boolean selTo) {
        final int size = arrayList.size();
        for (int i = 0; i < size; i++) 
            arrayList.get(i).setSelected(selTo);
    }

    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // The row's views are inflated and cached in a ViewHolder the first time, and a recycled
        // convertView reuses them through its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.alert_dialog_listview_search_subview, null);
            holder.textView = (TextView) convertView.findViewById(R.id.alertTextView);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.alertCheckbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final KeyPairBoolData data = arrayList.get(position);
        holder.textView.setText(data.getName());
        holder.textView.setTextColor(Color.BLACK);
        // This is set on every bind because a recycled row would otherwise still show the previous
        // item's state.
        holder.checkBox.setChecked(data.isSelected());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				final int size = arrayList.size();
                // The visible box and the item's flag are flipped separately. They agree only
                // because the box was just set from the flag.
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
                // The loop acts only when i equals position, so it flips data once. With an empty
                // list it does nothing.
                for (int i = 0; i < size; i++) {
                    if (i != position)
                        continue;
					data.setSelected(!data.isSelected());
                    // The mirror update runs only when the item at the same index in
                    // selectedArrayList has the same name, for example before any filter, when
                    // both fields are the same list.
                    if(selectedArrayList.get(position).getName().compareTo(data.getName())==0)
                        selectedArrayList.get(position).setSelected(data.isSelected());
                    break;
                }
            }
        });

        holder.checkBox.setTag(holder);
         return convertView;
    }

    
    private class ViewHolder {
        TextView textView;
        CheckBox checkBox;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Flags on the list being replaced are cleared first, then every item in the new
                // result is marked selected.
                selectAll(false);
                arrayList = (List<KeyPairBoolData>) results.values;
                for (int i=0;i< arrayList.size(); i++){
                    arrayList.get(i).setSelected(true);
                }
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {                 
                FilterResults results = new FilterResults();
                List<KeyPairBoolData> FilteredArrList = new ArrayList<KeyPairBoolData>();
  
                //  no original values
                 if (mOriginalValues == null) {
                     // The snapshot is taken once, from whatever arrayList holds on the first
                     // filter run. Later searches always start from it, never from an earlier
                     // result.
                     mOriginalValues = new ArrayList<KeyPairBoolData>(arrayList);
               }              

                if (constraint == null || constraint.length() == 0) {
                    // no constraint given, just return all the data. (no search)
                    results.count =mOriginalValues.size();
                    results.values = mOriginalValues;
                } 
                else {  
                    // Lower-casing both sides makes this a case-insensitive substring test, so
                    // "Cam" matches "Front Camera".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        Log.i("TAG", "Filter : " + mOriginalValues.get(i).getName() + " -> " + mOriginalValues.get(i).isSelected());
                        String data = mOriginalValues.get(i).getName();
                        if (data.toLowerCase().contains(constraint.toString())){
                            FilteredArrList.add(mOriginalValues.get(i));                            }
                    }                   
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }
                return results;
            }
        };
    }
}
