/*
 * RecyclerView adapter that shows a list of menu labels as grid cards. Each label is displayed as
 * text and compared with localized string resources to choose an icon, which Glide loads; labels
 * that match nothing get a default image. The text colour shows whether the ServeurInfo singleton
 * holds both a URI and a connection key. Clicks go from ViewHolderItem to an optional
 * OnItemClickListener, together with the holder's position. The adapter keeps a reference to the
 * caller's list, so changes made to that list need an adapter notify call before they appear.
 */
package com.melnevan.vxmobility.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class GlobalMenuRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_GRIDITEM = 2;

    private ArrayList<String> items;
    private Context mContext;
    private OnItemClickListener mItemClickListener;

    /**
     * Starts in grid mode. getItemViewType and onBindViewHolder both read this flag.
     */
    private boolean isGridView =true;

    public GlobalMenuRecyclerAdapter(Context mContext, ArrayList<String> items) {
        this.mContext = mContext;
        this.items = items;
    }

    /**
     * Changing the mode does not redraw existing rows by itself. A notify call on the adapter is
     * needed to rebind them.
     */
    public void setGridView(boolean isGridView){
        this.isGridView =isGridView;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        return items != null ? items.size() : 0;
    }

    /**
     * Uses ArrayList.get, so a position outside 0..size-1 throws IndexOutOfBoundsException.
     */
    public String getItem(int position){
        return items.get(position);
    }

    /**
     * Returns the live list, not a copy. Edits made through it behave like edits to the list
     * passed to the constructor.
     */
    public ArrayList<String> getItems(){
        return items;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on the mode flag, never on the item's content.
        String currentItem = items.get(position);

        if (isGridView)
            return TYPE_GRIDITEM;
        else
            return TYPE_ITEM;
    }

    /**
     * A non-static inner class, so onClick reads the adapter's current listener at the moment of
     * the click rather than the one set when the holder was built.
     */
    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener{
        public CardView cardview_global_menu;
        public ViewGroup placeHolder;
        public TextView placeName;
        public RelativeLayout placeNameHolder;
        public ImageView placeImage;

        public ViewHolderItem(View v) {
            super(v);
            cardview_global_menu = (CardView)v.findViewById(R.id.global_menu_cardview);
            // Compat padding reserves room for the card's shadow. Turning corner-overlap
            // prevention off stops content from being inset for the rounded corners.
            cardview_global_menu.setUseCompatPadding(true);
            cardview_global_menu.setPreventCornerOverlap(false);
            placeHolder = (ViewGroup) v.findViewById(R.id.mainHolder);
            placeName = (TextView) v.findViewById(R.id.global_menu_name);
            placeNameHolder = (RelativeLayout) v.findViewById(R.id.placeNameHolder);
            placeImage = (ImageView) v.findViewById(R.id.global_menu_photo);

            // Only the mainHolder area responds to clicks, but the listener is given the whole
            // itemView.
            placeHolder.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mItemClickListener!=null){
                // The position is read at click time, so it reflects where the holder sits now,
                // not where it was first bound.
                mItemClickListener.onItemClick(itemView,this.getPosition());
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null label is not bound.
        String current = items.get(position);

        if (current != null ) {
            if (isGridView) {
                ViewHolderItem mholder = (ViewHolderItem) holder;
                mholder.placeName.setText(current);

                // White means both the URI and the connection key are set. If either is missing,
                // the label is grey.
                if(ServeurInfo.getInstance().getUri() != null && ServeurInfo.getInstance().getConnectionKey() != null){
                    mholder.placeName.setTextColor(Color.WHITE);
                }else{
                    mholder.placeName.setTextColor(Color.GRAY);
                }

                // compareTo == 0 means an exact string match against the localized resource.
                // Labels must therefore come from the same resources in the current locale: for
                // example, a label equal to R.string.area_cameras gets menu_live.
                if(current.compareTo(mContext.getString(R.string.area_confidentiality)) == 0) {
                    Glide.with(mContext).load(R.drawable.menu_condifentialite).into(mholder.placeImage);
                } else if (current.compareTo(mContext.getString(R.string.area_cameras)) == 0) {
                    Glide.with(mContext).load(R.drawable.menu_live).into(mholder.placeImage);
                }else if (current.compareTo(mContext.getString(R.string.area_alarms)) == 0) {
                    Glide.with(mContext).load(R.drawable.alarmejournal).into(mholder.placeImage);
                } else if (current.compareTo(mContext.getString(R.string.area_supervision)) == 0) {
                    Glide.with(mContext).load(R.drawable.icon_alarm).into(mholder.placeImage);
                } else if (current.compareTo(mContext.getString(R.string.area_records)) == 0) {
                    Glide.with(mContext).load(R.drawable.playback).into(mholder.placeImage);
                } else if (current.compareTo(mContext.getString(R.string.area_notification)) == 0) {
                    Glide.with(mContext).load(R.drawable.notification).into(mholder.placeImage);
                } else if (current.compareTo(mContext.getString(R.string.area_agents)) == 0) {
                    Glide.with(mContext).load(R.drawable.action).into(mholder.placeImage);
                } else if (current.compareTo(mContext.getString(R.string.area_infos)) == 0) {
                    Glide.with(mContext).load(R.drawable.menu_monitor).into(mholder.placeImage);
                } else if (current.compareTo(mContext.getString(R.string.properties_title)) == 0) {
                    Glide.with(mContext).load(R.drawable.no_video).into(mholder.placeImage);
                } else if (current.compareTo("SOUNDPLAYER") == 0) {
                    Glide.with(mContext).load(R.drawable.play).into(mholder.placeImage);
                } else {
                    Glide.with(mContext).load(R.drawable.no_video).into(mholder.placeImage);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // i is the view type from getItemViewType, and only the grid type has a layout here.
        if(i==TYPE_GRIDITEM){
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.global_menu_item_grid,viewGroup,false);
            return new ViewHolderItem(v);
        }

        return null;
    }


    /**
     * Replaces any earlier listener. Passing null turns click callbacks off.
     */
    public void setOnItemClickListener(OnItemClickListener listener){
        mItemClickListener = listener;
    }

    //interface to implement for click listener
    public interface OnItemClickListener{
        public void onItemClick(View view, int position);
    }

    /**
     * The id equals the position, so an item's id changes whenever items move.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
