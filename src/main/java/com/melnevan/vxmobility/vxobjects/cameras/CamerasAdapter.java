/*
 * Feeds a list view with one row per camera, showing the camera name. A camera whose connected
 * value is 0 gets a grey title and a disabled row; any other value restores the row's original
 * title colors and lets it be selected. Rows are recycled through a ViewHolder kept in each view's
 * tag, so the text views are looked up only once per inflated row.
 */
package com.melnevan.vxmobility.vxobjects.cameras;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnevan.vxmobility.R;

import java.util.List;

public class CamerasAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /**
     * Kept as the caller's own list, so changes the caller makes to it are what getCount and
     * getView later see.
     */
    private List<Cameras> CamerasList;


    public CamerasAdapter(Context context, List<Cameras> CamerasList) {
        inflater = LayoutInflater.from(context);
        this.CamerasList = CamerasList;
    }



    @Override
    public int getCount() {
        return CamerasList.size();
    }

    @Override
    public Cameras getItem(int position) {
        return CamerasList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only cameras with connected equal to 0 are disabled, so the list cannot select them; a value
     * of 1 or 2 both count as enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        if (CamerasList.get(position).getConnected()==0)
        {
            return false;
        }else {
            return true;
        }
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.itemcameras, null);


            holder.tvTitre = (TextView) convertView.findViewById(R.id.tvTitre);
            holder.tvDiv = (TextView) convertView.findViewById(R.id.tvDiv);
            // Captured once, when the row is first inflated, so that a recycled row that was
            // greyed for a disconnected camera can get its original colors back.
            holder.defaultTitreColors = holder.tvTitre.getTextColors();



            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvTitre.setText(CamerasList.get(position).getName());
        // Both branches must set a color, because a recycled row keeps whatever color its previous
        // camera left on it.
        if (CamerasList.get(position).getConnected()==0)
        {
            holder.tvTitre.setTextColor(Color.GRAY);
        } else {
            holder.tvTitre.setTextColor(holder.defaultTitreColors);
        }



        return convertView;
    }




    /**
     * Caches the looked-up views and the title's default colors for one row, stored in the row's
     * tag.
     */
    private class ViewHolder {
        TextView tvTitre;
        TextView tvDiv;
        ColorStateList defaultTitreColors;


    }



}
