/*
 * Feeds a ListView from a list of saved servers, one favoris_row per entry, reusing recycled rows.
 * The caller's list is held as is, so the caller must call notifyDataSetChanged after changing it.
 */
package com.melnevan.vxmobility.vxobjects.favoris;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnevan.vxmobility.R;

import java.util.List;

/**
 * Rows of the saved servers: the name, then the login and address. Works on the caller's list.
 */
public class FavorisAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Favoris> listFavoris;

    public FavorisAdapter(Context context, List<Favoris> listFavoris) {
        inflater = LayoutInflater.from(context);
        this.listFavoris = listFavoris;
    }

    @Override
    public int getCount() {
        return listFavoris.size();
    }

    @Override
    public Favoris getItem(int position) {
        return listFavoris.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it shifts when an earlier entry is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.favoris_row, parent, false);
        }
        Favoris favori = listFavoris.get(position);
        ((TextView) convertView.findViewById(R.id.favoris_name)).setText(favori.getName());
        ((TextView) convertView.findViewById(R.id.favoris_url)).setText(favori.getLogin() + " @ " + favori.getUrl());
        return convertView;
    }
}
