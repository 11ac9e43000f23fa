/*
 * RecyclerView adapter for a navigation list: a header row at position 0, then one row for each
 * title, with row p showing title and icon p-1. The header shows the name and website over a blur
 * drawable. Position 1 uses a separate layout when its title equals the confidentiality string.
 * Row icons are tinted with the app colour from ServeurInfo. The holder constructor sets Holderid
 * from the view type, and onBindViewHolder uses it to choose between row and header binding.
 * Titles and Icons act as parallel arrays, so Icons needs at least as many entries as Titles.
 */
package com.melnevan.vxmobility.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
    private String mNavTitles[];
    private int mIcons[];

    private String name;
    private int profile;
    private String email;
    private String website;

    Context context;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_ITEM_CONF = 2;

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        /**
         * 1 marks a title row (either row type) and 0 marks the header. onBindViewHolder branches
         * only on this value.
         */
        int Holderid;

        TextView textView;
        ImageView imageView;
        ImageView profile;
        TextView Name;
        TextView email;
        TextView website;
        Context contxt;
        RelativeLayout relative_layout;


        public ViewHolder(View itemView, int ViewType,Context c) {
            super(itemView);
            contxt = c;

            itemView.setClickable(true);
            itemView.setOnClickListener(this);

            // Both row types look up the same view ids, so they fill the same fields and bind the
            // same way.
            if(ViewType == TYPE_ITEM) {
                textView = (TextView) itemView.findViewById(R.id.rowText);
                imageView = (ImageView) itemView.findViewById(R.id.rowIcon);
                Holderid = 1;
            } else if(ViewType == TYPE_ITEM_CONF) {
                textView = (TextView) itemView.findViewById(R.id.rowText);
                imageView = (ImageView) itemView.findViewById(R.id.rowIcon);
                Holderid = 1;
            } else {
                relative_layout = (RelativeLayout) itemView.findViewById(R.id.header_relative_layout);

                Name = (TextView) itemView.findViewById(R.id.name);
                website = (TextView) itemView.findViewById(R.id.website);
                Holderid = 0;
            }
        }

        @Override
        public void onClick(View v) {


        }
    }

    /**
     * The arrays are stored as references. Titles must not be null, because getItemCount reads its
     * length.
     */
    public MyAdapter(String Titles[],int Icons[],String Name,String Email ,int Profile,String Website,Context contxt){
        mNavTitles = Titles;
        mIcons = Icons;
        name = Name;
        email = Email;
        website = Website;
        profile = Profile;
        this.context = contxt;

    }

    @Override
    public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type inflates its own layout: item_row, item_row_confidentiality or header.
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row,parent,false);
            MyAdapter.ViewHolder vhItem = new MyAdapter.ViewHolder(v,viewType,context);
            return vhItem;

            } else if (viewType == TYPE_ITEM_CONF){
              View v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_confidentiality,parent,false);

                MyAdapter.ViewHolder vhItem = new MyAdapter.ViewHolder(v,viewType,context);
                return vhItem;
            }else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header,parent,false);

            MyAdapter.ViewHolder vhHeader = new MyAdapter.ViewHolder(v,viewType,context);
            return vhHeader;
        }

        return null;
    }

    @Override
    public void onBindViewHolder(MyAdapter.ViewHolder holder, int position) {
        // The header takes position 0, so each row reads index position-1. For example, position 3
        // shows mNavTitles[2] with mIcons[2].
        if(holder.Holderid ==1) {
            holder.textView.setText(mNavTitles[position-1]);
            holder.imageView.setImageResource(mIcons[position - 1]);
            // The tint is read on every bind, so a changed app colour shows once the rows are
            // rebound.
            int a = ServeurInfo.getInstance().get_app_color();
            holder.imageView.setColorFilter(a);
        }
        else{
            holder.Name.setText(name);
            holder.website.setText(website);

            // getDrawable(int, Theme) only exists from API 21. If the method is missing at
            // runtime, the NoSuchMethodError is caught and the one-argument form is used instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    holder.relative_layout.setBackground(context.getResources().getDrawable(R.drawable.blur,context.getTheme()));
                } catch (NoSuchMethodError n) {
                    holder.relative_layout.setBackground(context.getResources().getDrawable(R.drawable.blur));
                }
            } else {
                holder.relative_layout.setBackground(context.getResources().getDrawable(R.drawable.blur));
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header. For example, 5 titles give 6 rows.
        return mNavTitles.length+1;
    }

    @Override
    public int getItemViewType(int position) {
        // The header check comes first, so position 0 never reaches the title lookup, which would
        // read index -1.
        if (isPositionHeader(position))
            return TYPE_HEADER;
        else if(isPositionConfidentiality(position))
            return TYPE_ITEM_CONF;

        return TYPE_ITEM;
    }

    private boolean isPositionConfidentiality(int position) {
        // The && stops early, so mNavTitles is read only at position 1, always at index 0. Only
        // the first title can get the confidentiality layout, and only when it matches the
        // localized string exactly.
        if( position == 1 && mNavTitles[position - 1].compareTo(context.getString(R.string.area_confidentiality)) == 0)
            return true;
        else
            return false;
    }

    private boolean isPositionHeader(int position) {
        // Only position 0 is the header; every other position is a title row.
        return position == 0;
    }

}
