/*
 * Displays a list of Sys_state entries in a RecyclerView, where each entry is either a section
 * header or a title/value row with an icon. getItemViewType and onCreateViewHolder choose the
 * layout from the entry's section flag, and onBindViewHolder casts the holder back using that same
 * flag, so both must read the same list. For a data row, the title is matched against localized
 * string resources to choose its icon. For the VPN, health, storage and bandwidth rows, the value
 * also sets the text color.
 */
package com.melnevan.vxmobility.vxobjects.informations;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class Info_adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept by reference as passed in, not copied. getItems returns this same list, so edits made
     * through it change what is shown.
     */
    private ArrayList<Sys_state> items;
    private Context mContext;

    /**
     * View type codes returned by getItemViewType and checked by onCreateViewHolder. Header rows
     * use the section layout; every other row uses the info row layout.
     */
    private final static int TYPE_HEADER = 0;
    private final static int TYPE_ITEM = 1;

    public Info_adapter(Context mContext, ArrayList<Sys_state> items) {
        this.mContext = mContext;
        this.items = items;


    }



    public Sys_state getItem(int position) {
        return items.get(position);
    }

    public ArrayList<Sys_state> getItems() {
        return items;
    }




    @Override
    public int getItemViewType(int position) {

        // A null entry falls through to TYPE_ITEM and gets a row holder. onBindViewHolder then
        // leaves that holder untouched, so it keeps whatever a recycled view last held.
        Sys_state item = items.get(position);
        if(item != null)
        {
            if(item.get_is_section())
                return TYPE_HEADER;

        }
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        Sys_state item = items.get(position);
        if(item != null) {
            if (item.get_is_section()) {
                // This cast holds only because getItemViewType chose the holder type from the
                // section flag of this same entry.
                ViewHolderSection view_header = (ViewHolderSection) holder;
                view_header.txtHeader.setText(item.get_title());
            }
            else {
                ViewHolderItem view_item = (ViewHolderItem) holder;
                view_item.infoserv_name.setText(item.get_title());

                // Holders are recycled, so the color, any pending Glide load and the image are
                // reset first. Without this reset, a row whose title matches none of the cases
                // below would keep the previous row's icon and color.
                view_item.infoserv_data.setTextColor(getColor(mContext, R.color.theme_text_color));
                Glide.with(mContext).clear(view_item.infoserv_Image);
                view_item.infoserv_Image.setImageDrawable(null);
                view_item.infoserv_data.setText(item.get_value());
                // A row is recognized by an exact match between its title and the localized
                // string; compareTo returns 0 only for equal strings. The VPN value is gray when
                // disconnected and green when connected. It is orange when it contains the error
                // marker anywhere, for example "ERROR: timeout". Any other value keeps the theme
                // color.
                if (item.get_title().compareTo(mContext.getString(R.string.infoserv_title_vpn)) == 0)
                {
                    if(item.get_value().compareTo(Informations.VPNSTATE_DISCONNECTED) == 0)
                    {
                        view_item.infoserv_data.setTextColor(Color.GRAY);
                    }
                    else if(item.get_value().compareTo(Informations.VPNSTATE_CONNECTED) == 0)
                    {
                        view_item.infoserv_data.setTextColor(Color.GREEN);
                    }
                    else if(item.get_value().contains(Informations.VPNSTATE_ERROR))
                    {
                        view_item.infoserv_data.setTextColor(Color.argb(255, 255, 125, 0));
                    }

                    Glide.with(mContext).load(R.drawable.client_vpn).into(view_item.infoserv_Image);
                }

                // Health values must match exactly: OK is green, ERROR is red and MAINTENANCE is
                // orange. Any other value keeps the theme color.
                if (item.get_title().compareTo(mContext.getString(R.string.infoserv_title_system_health)) == 0)
                {
                    if(item.get_value().compareTo(Informations.SYSTEMSTATE_OK) == 0) {
                        view_item.infoserv_data.setTextColor(Color.GREEN);
                    } else if(item.get_value().compareTo(Informations.SYSTEMSTATE_ERROR) == 0) {
                        view_item.infoserv_data.setTextColor(Color.RED);
                    } else if(item.get_value().compareTo(Informations.SYSTEMSTATE_MAINTENANCE) == 0) {
                        view_item.infoserv_data.setTextColor(Color.argb(255, 255, 125, 0));
                    }
                    Glide.with(mContext).load(R.drawable.ic_bottle_tonic_plus_outline_white_36dp).into(view_item.infoserv_Image);
                }

                // Uses the same coloring rules as the system health row, with a disk icon.
                if (item.get_title().compareTo(mContext.getString(R.string.infoserv_title_videostorage_health)) == 0)
                {
                    if(item.get_value().compareTo(Informations.SYSTEMSTATE_OK) == 0) {
                        view_item.infoserv_data.setTextColor(Color.GREEN);
                    } else if(item.get_value().compareTo(Informations.SYSTEMSTATE_ERROR) == 0) {
                        view_item.infoserv_data.setTextColor(Color.RED);
                    } else if(item.get_value().compareTo(Informations.SYSTEMSTATE_MAINTENANCE) == 0) {
                        view_item.infoserv_data.setTextColor(Color.argb(255, 255, 125, 0));
                    }
                    Glide.with(mContext).load(R.drawable.ic_harddisk_white_36dp).into(view_item.infoserv_Image);
                }

                // The value is read as a number and a unit separated by a space. For example, "450
                // kb/s" splits into 450 and "kb/s"; the unit contains "kb" and 450 lies in
                // 300..699, so the text turns orange. "250 kb/s" gives red, "900 kb/s" gives
                // green, and any unit without "kb", such as "2 Mb/s", gives green. A non-numeric
                // first token is caught, which keeps the theme color, and the icon is still
                // loaded.
                if (item.get_title().compareTo(mContext.getString(R.string.infoserv_title_bandwith)) == 0) {
                    try {
                        String[] split_language = item.get_value().split(" ");
                        int value = Integer.valueOf(split_language[0]);

                        if (split_language[1].contains("kb")){
                            if(value < 300) {
                                view_item.infoserv_data.setTextColor(Color.RED);
                            } else if (value >= 300 && value < 700) {
                                view_item.infoserv_data.setTextColor(Color.argb(255, 255, 125, 0));
                            } else {
                                view_item.infoserv_data.setTextColor(Color.GREEN);
                            }
                        } else {
                            view_item.infoserv_data.setTextColor(Color.GREEN);
                        }
                    }
                    catch (NumberFormatException exception)
                    {
                    }
                    Glide.with(mContext).load(R.drawable.bande_passante).into(view_item.infoserv_Image);
                }


                // These rows only get an icon; their text keeps the theme color.
                if (item.get_title().compareTo(mContext.getString(R.string.infoserv_title_sysload)) == 0)
                {
                    Glide.with(mContext).load(R.drawable.ic_gauge_white_36dp).into(view_item.infoserv_Image);
                }
                if (item.get_title().compareTo(mContext.getString(R.string.infoserv_title_recload)) == 0)
                {
                    Glide.with(mContext).load(R.drawable.charge_enregistrement).into(view_item.infoserv_Image);
                }
                if (item.get_title().compareTo(mContext.getString(R.string.infoserv_title_memory)) == 0)
                {
                    Glide.with(mContext).load(R.drawable.ic_memory_white_36dp).into(view_item.infoserv_Image);
                }
                if (item.get_title().compareTo(mContext.getString(R.string.infoserv_title_networkload)) == 0)
                {
                    Glide.with(mContext).load(R.drawable.charge_reseau).into(view_item.infoserv_Image);
                }
                if (item.get_title().compareTo(mContext.getString(R.string.infoserv_title_uptime)) == 0)
                {
                    Glide.with(mContext).load(R.drawable.ic_calendar_clock_white_36dp).into(view_item.infoserv_Image);
                }
                if (item.get_title().compareTo(mContext.getString(R.string.infoserv_title_enduser)) == 0)
                {
                    Glide.with(mContext).load(R.drawable.ic_license_white_36dp).into(view_item.infoserv_Image);
                }


                if (item.get_title().compareTo(mContext.getString(R.string.infoserv_title_server_version)) == 0)
                {
                    Glide.with(mContext).load(R.drawable.ic_git_white_36dp).into(view_item.infoserv_Image);
                }


                // Each data row's icon is tinted with the app color from the ServeurInfo
                // singleton, including an icon left empty because no title matched.
                int color = ServeurInfo.getInstance().get_app_color();
                view_item.infoserv_Image.setColorFilter(color);
            }

        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView shows no rows.
        if(items != null)
            return items.size();
        else
            return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot set to false leaves attaching the view to RecyclerView,
        // which is required for holder views.
        if(viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.info_serv_section, parent, false);
            return new ViewHolderSection(v);
        }
        else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.info_serv_row_info, parent, false);
            return new ViewHolderItem(v);
        }
    }


    /**
     * Holds the header text view of a section row. As a non-static inner class, each instance
     * keeps a reference to its adapter.
     */
    public class ViewHolderSection extends RecyclerView.ViewHolder {

        public TextView txtHeader;
        public ViewHolderSection(@NonNull View itemView) {
            super(itemView);
            txtHeader = itemView.findViewById(R.id.txtHeader);
        }
    }

    /**
     * Looks up the row's views once when the holder is created, so binding reuses them instead of
     * searching the layout each time.
     */
    public class ViewHolderItem extends RecyclerView.ViewHolder {

        public ViewGroup infoserv_holder;
        public TextView infoserv_name;
        public TextView infoserv_data;
        public ImageView infoserv_Image;
        public ViewHolderItem(@NonNull View itemView) {
            super(itemView);
            infoserv_holder = (ViewGroup) itemView.findViewById(R.id.mainHolder);
            infoserv_name = (TextView) itemView.findViewById(R.id.info_serv_name);
            infoserv_data = (TextView) itemView.findViewById(R.id.info_serv_data);
            infoserv_Image = (ImageView) itemView.findViewById(R.id.info_serv_img);
        }
    }


    /**
     * Resolves a color resource through the context's resources. It is used to restore the theme
     * text color on each bind.
     */
    public static final int getColor(Context context, int id) {
        final int version = Build.VERSION.SDK_INT;
        return context.getResources().getColor(id);
    }

    /**
     * Uses the position as the id, so an id belongs to a slot rather than an entry when the list
     * is reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

}
