/*
 * Shows each ExternalLinksObject of a list as a row with its name. A row's click goes to the
 * single listener set through setOnItemClickListener, with the row view and its position, so the
 * caller looks up the link in getItems itself.
 */
package com.melnevan.vxmobility.vxobjects.externallinks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnevan.vxmobility.R;

import java.util.ArrayList;

/**
 * The rows of the external links page: each shows a link's text, and a click hands its position on.
 */
public class ExternalLinksRecyclerAdapter extends RecyclerView.Adapter<ExternalLinksRecyclerAdapter.ViewHolderItem> {

    /**
     * May be null; getItemCount then reports zero rows, so no row is ever bound against it.
     */
    private ArrayList<ExternalLinksObject> items;
    private Context mContext;
    private OnItemClickListener mItemClickListener;

    public ExternalLinksRecyclerAdapter(Context mContext, ArrayList<ExternalLinksObject> items) {
        this.mContext = mContext;
        this.items = items;
    }

    /**
     * Hands back the adapter's own list; changes to it show only after a notify call.
     */
    public ArrayList<ExternalLinksObject> getItems(){
        return items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView name;

        public ViewHolderItem(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.external_link_name);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mItemClickListener!=null){
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed, so the listener must check it before indexing the list.
                mItemClickListener.onItemClick(itemView, getAdapterPosition());
            }
        }
    }

    @Override
    public ViewHolderItem onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.external_links_row, viewGroup, false);
        return new ViewHolderItem(v);
    }

    @Override
    public void onBindViewHolder(ViewHolderItem holder, int position) {
        // Only the name is shown; the url stays in the list item for the click handler to read.
        holder.name.setText(items.get(position).getName());
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        mItemClickListener = listener;
    }

    public interface OnItemClickListener{
        void onItemClick(View view, int position);
    }
}
