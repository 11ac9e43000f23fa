/*
 * Shows a list of scanned addresses in a ListView, one row per Ipadress, with the address and the
 * protocols it answers on. The adapter works on the caller's list directly: additem, remove and
 * removeAll change that list, and getView reads it again on every bind.
 */
package com.melnevan.vxmobility.vxobjects.scanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnevan.vxmobility.R;

import java.util.List;

public class ScannerListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Ipadress> AdressList;

    public ScannerListAdapter(Context context, List<Ipadress> AdressList) {
        inflater = LayoutInflater.from(context);
        this.AdressList = AdressList;
    }

    @Override
    public int getCount() {
        return AdressList.size();
    }

    @Override
    public Ipadress getItem(int position) {
        return AdressList.get(position);
    }

    /**
     * None of the list-changing methods call notifyDataSetChanged, so the caller must call it
     * before the ListView shows the change.
     */
    public void additem(Ipadress ip)
    {
        AdressList.add(ip);
    }
    /**
     * id is a position, because List.remove(int) removes by index and throws
     * IndexOutOfBoundsException outside 0..size-1.
     */
    public void remove(int id){
        AdressList.remove(id);
    }
    public void removeAll(){
        AdressList.clear();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            // The row is inflated with a null parent, so the layout parameters on the row layout's
            // root are not applied.
            convertView = inflater.inflate(R.layout.detail_fragment_scan_row, null);
            holder.tv_ipadress = (TextView) convertView.findViewById(R.id.row_scan_ip_adress);
            holder.tv_http = (TextView) convertView.findViewById(R.id.row_scan_http);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        if (AdressList.get(position).getAddress() != null && !AdressList.get(position).getAddress().isEmpty())
        {
            holder.tv_ipadress.setText(AdressList.get(position).getAddress());
        }
        else
        {
            // A null or empty address still sets empty text, so a recycled row never keeps the
            // previous row's address.
            holder.tv_ipadress.setText("");
        }

        // Both flags give "HTTP + HTTPS", one flag gives "HTTP" or "HTTPS", and neither gives an
        // empty string.
        String protocols = "";
        if (AdressList.get(position).getHttp())
            protocols = "HTTP";
        if (AdressList.get(position).getHttps())
        {
            if (!protocols.isEmpty())
                protocols += " + HTTPS";
            else
                protocols = "HTTPS";
        }

        holder.tv_http.setText(protocols);
        return convertView;
    }

    private class ViewHolder {
        TextView tv_ipadress;
        TextView tv_http;
    }
}
