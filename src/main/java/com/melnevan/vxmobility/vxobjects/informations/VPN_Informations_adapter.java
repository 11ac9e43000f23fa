/*
 * Displays VPN status entries in a RecyclerView as a mix of section headers and status rows.
 * getItemViewType checks each entry's section flag, onCreateViewHolder inflates the header or row
 * layout for that type, and onBindViewHolder fills the matching holder. The bind step keys on the
 * same flag, so the holder casts line up with the created type. A row shows a name, a state text,
 * an optional bandwidth label and an icon. The icon is tinted with the application color read from
 * the ServeurInfo singleton, and text colors follow the state string.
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

public class VPN_Informations_adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * Kept as the reference passed in, and getItems returns that same list. The adapter does not
     * observe it, so a caller that edits the list must call a notify method for the view to
     * refresh.
     */
    private ArrayList<VPN_Informations> items;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    public VPN_Informations_adapter(Context context, ArrayList<VPN_Informations> navItems){
        this.mContext = context;
        this.items = navItems;
    }

    public class ViewHolderItem extends RecyclerView.ViewHolder{

        public ViewGroup info_vpn_state_holder;
        public TextView info_vpn_state_name;
        public TextView info_vpn_state_data;
        public TextView info_vpn_state_bandwidth;
        public ImageView info_vpn_state_Image;
        /**
         * Read from the freshly inflated layout before any bind changes them. A recycled row whose
         * state matches no colored case is reset to these values.
         */
        private final int default_name_color;
        private final int default_data_color;

        public ViewHolderItem(View itemView) {
            super(itemView);
            info_vpn_state_holder = itemView.findViewById(R.id.mainHolder);
            info_vpn_state_name = itemView.findViewById(R.id.info_vpn_state_name);
            info_vpn_state_data = itemView.findViewById(R.id.info_vpn_state_data);
            info_vpn_state_bandwidth = itemView.findViewById(R.id.info_vpn_state_bandwidth);
            info_vpn_state_Image = itemView.findViewById(R.id.info_vpn_state_img);
            default_name_color = info_vpn_state_name.getCurrentTextColor();
            default_data_color = info_vpn_state_data.getCurrentTextColor();

        }
    }

    public class ViewHolderSection extends RecyclerView.ViewHolder{
        public TextView txtHeader;

        public ViewHolderSection(View itemView) {
            super(itemView);
            txtHeader = itemView.findViewById(R.id.txtHeader);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of failing.
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it changes whenever entries shift.
        return position;
    }

    public VPN_Informations getItem(int position) {
        return items.get(position);
    }

    public ArrayList<VPN_Informations> getItems(){
        return items;
    }

    @Override
    public int getItemViewType(int position) {
        VPN_Informations item = items.get(position);

        // A null entry is classed as a row, so it gets a row holder.
        if(item != null && item.get_is_section())
            return TYPE_HEADER;
        else
            return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        VPN_Informations currentItem = items.get(position);

        // A null entry is left unbound, and its row keeps whatever the holder last showed.
        if (currentItem == null)
            return;

        // The holder casts rely on getItemViewType having read the same section flag for this
        // position.
        if (currentItem.get_is_section()){
            ((ViewHolderSection) holder).txtHeader.setText(currentItem.getName());
        }else {
            ((ViewHolderItem) holder).info_vpn_state_name.setText(currentItem.getName());

            ((ViewHolderItem) holder).info_vpn_state_data.setText(currentItem.getState());

            String bw = currentItem.getBandwidth();

            // Bandwidth shows only for a non-null state without "DISCONNECT" and a non-null value.
            // The value is parsed as an integer and multiplied by 8, so "320" becomes 2560 and
            // displays as "[2.5 MB/s]". A non-numeric string makes Integer.parseInt throw
            // NumberFormatException.
            if(currentItem.getState() != null && !currentItem.getState().contains("DISCONNECT") && bw != null) {
                int bandwidth = (Integer.parseInt(bw) * 8);
                String hd = "[" + dataString(bandwidth) + "]";
                ((ViewHolderItem) holder).info_vpn_state_bandwidth.setText(hd);
                ((ViewHolderItem) holder).info_vpn_state_bandwidth.setVisibility(View.VISIBLE);

            }else {
                ((ViewHolderItem) holder).info_vpn_state_bandwidth.setVisibility(View.INVISIBLE);
            }

            //Set Image
            Glide.with(mContext).load(R.drawable.client_vpn).into(((ViewHolderItem)holder).info_vpn_state_Image);

            // The icon is tinted with the app color first, and only the "DISCONNECTED" branch
            // replaces that tint with gray.
            int get_app_color = ServeurInfo.getInstance().get_app_color();
            ((ViewHolderItem)holder).info_vpn_state_Image.setColorFilter(get_app_color);

            // State mapping: exactly "OK" gives white text with green state text. Exactly
            // "DISCONNECTED" turns everything gray. Any state containing "ERROR" gives white text
            // with red state text. Every other state restores the layout's default colors.
            if(currentItem.getState().compareTo("OK")==0){
                ( (ViewHolderItem) holder).info_vpn_state_name.setTextColor(Color.WHITE);
                ( (ViewHolderItem) holder).info_vpn_state_data.setTextColor(Color.GREEN);
                ((ViewHolderItem)holder).info_vpn_state_Image.setColorFilter(get_app_color);

            }else if (currentItem.getState().compareTo("DISCONNECTED")==0){
                ( (ViewHolderItem) holder).info_vpn_state_name.setTextColor(Color.GRAY);
                ( (ViewHolderItem) holder).info_vpn_state_data.setTextColor(Color.GRAY);
                ((ViewHolderItem)holder).info_vpn_state_Image.setColorFilter(Color.GRAY);

            }else if (currentItem.getState().contains("ERROR")){
                ( (ViewHolderItem) holder).info_vpn_state_name.setTextColor(Color.WHITE);
                ( (ViewHolderItem) holder).info_vpn_state_data.setTextColor(Color.RED);

                ((ViewHolderItem)holder).info_vpn_state_Image.setColorFilter(get_app_color);
            }else {
                ( (ViewHolderItem) holder).info_vpn_state_name.setTextColor(((ViewHolderItem) holder).default_name_color);
                ( (ViewHolderItem) holder).info_vpn_state_data.setTextColor(((ViewHolderItem) holder).default_data_color);
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // layout to inflate for item
         if(viewType == TYPE_HEADER){
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.info_vpn_state_section,parent,false);
            return new ViewHolderSection(itemView);

        }else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.info_vpn_state_row_info,parent,false);
            return new ViewHolderItem(itemView);

        }

    }

    /**
     * Resolves a color resource id through the context's Resources.getColor(int).
     */
    public static final int getColor(Context context, int id) {
        final int version = Build.VERSION.SDK_INT;
        return context.getResources().getColor(id);
    }

    private String dataString(int bandwidth) {

        String dataString = "";
        // Values under 1024 are printed unchanged with a kB/s suffix, e.g. 512 gives "512 kB/s".
        // Larger values are divided by 1024 and shown as MB/s with one decimal, e.g. 2560 gives "2.5 MB/s".
        if (bandwidth < 1024) {
            dataString = bandwidth + " kB/s";
        } else {
            int whole_mb = (bandwidth / 1024);
            // Integer math truncates instead of rounding. For 1100, the remainder is 76, 760 /
            // 1024 gives 0, and the result is "1.0 MB/s".
            int decimal = (bandwidth % 1024) * 10 / 1024;
            dataString = whole_mb + "." + decimal + " MB/s";
        }
        return dataString;
    }
}
