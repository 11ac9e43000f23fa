/*
 * Feeds a RecyclerView with a mixed list of areas and cameras: each area becomes a coloured header
 * row, and each camera becomes a card in grid or list layout, depending on isGridView.
 * getItemViewType picks the row kind from the item and the flag, onCreateViewHolder inflates the
 * matching layout and holder, and onBindViewHolder fills it. For a connected camera, the bind
 * loads a live thumbnail through Glide from a server URL built from the camera id. Clicks on a
 * card's main holder go to the registered OnItemClickListener with the adapter position. The list
 * is held by reference, and nothing in this class calls a notify method.
 */
package com.melnevan.vxmobility.vxobjects.areas;

import android.content.Context;
import android.graphics.Color;
import android.util.Base64;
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
import com.melnevan.vxmobility.vxobjects.Stream;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.cameras.Cameras;
import com.bumptech.glide.Glide;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AreaRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * View-type codes returned by getItemViewType and matched again in onCreateViewHolder; an area
     * row gets 0 in both grid and list mode.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_GRIDITEM = 2;
    /**
     * Shared by reference with the caller; getItemCount reports 0 for null, so the RecyclerView
     * never asks the other methods for a position in that case.
     */
    private ArrayList<VxCoreObject> items;
    private OnItemClickListener mItemClickListener;
    private Context mContext;
    /**
     * Starts in grid mode, and is read on every getItemViewType and onBindViewHolder call.
     */
    private boolean isGridView = true;

    public AreaRecyclerAdapter(Context context, ArrayList<VxCoreObject> items) {
        // s'initialise avec la liste des équipements
        this.mContext = context;
        this.items = items;
    }

    /**
     * onBindViewHolder chooses the holder class from this flag, not from the holder it receives,
     * so rows bound after a change must also have been created after it, or the cast to the other
     * holder class fails.
     */
    public void setGridView(boolean checked) {
        this.isGridView = checked;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public VxCoreObject getItem(int position) {
        return items.get(position);
    }

    public ArrayList<VxCoreObject> getItems() {
        return items;
    }

    /**
     * remplace la liste des équipements
     *
     * @param items = liste des équipements d'une ot
     */
    public void setItems(ArrayList<VxCoreObject> items) {
        // Only swaps the reference; the RecyclerView redraws nothing until this adapter is
        // notified of the change.
        this.items = items;
    }

    /**
     * affiche l'HEADER ou pas
     *
     * @param position = la position
     * @return 0 si un header, sinon 2 en mode grille, 1 pour les autres
     */
    @Override
    public int getItemViewType(int position) {
        // A null entry falls through to a camera type, and onBindViewHolder then leaves that row
        // unfilled.
        VxCoreObject object = this.items.get(position);
        // Areas are checked first, so they get a header row in both modes.
        if (object != null && object.isArea()) {
            return TYPE_HEADER;
        }
        if(isGridView){
            return TYPE_GRIDITEM;
        }
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        VxCoreObject object = this.items.get(position);
        if (object != null) {
            if (object.isArea()) {
                //Permet d'indiquer qu'il faut afficher l'en tête de la ligne
                Areas section = (Areas) object;
                // An area always arrives with a ViewHolderSection.
                if (holder instanceof ViewHolderSection) {
                    ViewHolderSection itemController = (ViewHolderSection) holder;
                    // mise à jour de la donnée
                    itemController.txtHeader.setText(section.getName());
                    // The colour is read from the ServeurInfo singleton at each bind, so a new app
                    // colour shows once the header is bound again.
                    int color = ServeurInfo.getInstance().get_app_color();
                    itemController.txtHeader.setTextColor(color);
                }
            } else {

                if(isGridView){
                    // Every non-area item is cast to Cameras, so the list may hold only Areas and
                    // Cameras; the holder is a ViewHolderItem because getItemViewType returned
                    // TYPE_GRIDITEM for this same flag.
                    Cameras camera = (Cameras) object;
                    ViewHolderItem itemController = (ViewHolderItem) holder;
                    itemController.placeName.setText(camera.getName());
                    itemController.placeName.setTextColor(Color.WHITE);

                    // getConnected is used as a flag: any non-zero value counts as connected and
                    // gets the live thumbnail, and zero gets the static no_video picture.
                    if (camera.getConnected() != 0) {

                        // The view parameter is the text idcam= plus the id, Base64-encoded with
                        // default flags.
                        String newstring = "idcam=" + camera.getId();
                        byte[] mybytes = newstring.getBytes();
                        String param = android.util.Base64.encodeToString(mybytes, 0);
                        // The default Base64 output ends with a newline, and cutting at its index
                        // keeps that newline out of the URL.
                        param = param.substring(0, param.indexOf("\n"));
                        // reverses string
                        String params = new StringBuilder(param).reverse().toString();

                        // Formatting the current time to the minute (twelve digits) makes the URL
                        // change each minute; since Glide caches by URL, a frame can only be
                        // reused within the same minute.
                        Format formatter = new SimpleDateFormat("yyyyMMddHHmm");
                        String date = formatter.format(new Date());

                        // Besides the reversed id and the time, the query carries the connection
                        // key held by ServeurInfo.
                        String url = ServeurInfo.getInstance().getUri() + "/bin/view_m.php?view=" + params + "&now=" + date + "&key=" + ServeurInfo.getInstance().getConnectionKey();
                        // into() replaces any earlier request on this recycled ImageView, so a
                        // late image from the row's previous camera does not overwrite this one.
                        Glide.with(mContext)
                                .load(url)
                                .into(itemController.placeImage);
                    } else {
                        itemController.placeName.setTextColor(Color.WHITE);
                        Glide.with(mContext)
                                .load(R.drawable.no_video)
                                .into(itemController.placeImage);
                    }
                }else {
                    Cameras camera = (Cameras) object;
                    // List mode gets a ViewHolderItemList, which adds the stream text and the
                    // recording icon to the grid card's fields.
                    ViewHolderItemList itemController = (ViewHolderItemList) holder;
                    itemController.placeName.setText(camera.getName());
                    itemController.placeName.setTextColor(Color.WHITE);

                    // Builds one line per stream, "video" + id + " ~ " + codec + " : " + size,
                    // each ending in a newline. The text is cleared first, so it stays empty when
                    // the stream list is null.
                    itemController.camera_info.setText("");
                    // The stream text needs both a connection and a non-null stream list, while
                    // the thumbnail below needs only the connection.
                    if (camera.getConnected() != 0 && camera.getStreams() != null) {
                        String info = "";
                        for (int i = 0; i < camera.getStreams().size(); i++) {
                            Stream st = camera.getStreams().get(i);
                            info = info + "video" + st.getId() + " ~ " + st.getCodec() + " : " + st.getCodecsize();
                            info = info + "\n";
                        }
                        itemController.camera_info.setText(info);
                        itemController.camera_info.setTextColor(Color.LTGRAY);
                    }
                    if (camera.getConnected() != 0) {

                        String newstring = "idcam=" + camera.getId();
                        byte[] mybytes = newstring.getBytes();
                        String param = android.util.Base64.encodeToString(mybytes, 0);
                        param = param.substring(0, param.indexOf("\n"));
                        // reverses string
                        String params = new StringBuilder(param).reverse().toString();

                        Format formatter = new SimpleDateFormat("yyyyMMddHHmm");
                        String date = formatter.format(new Date());

                        String url = ServeurInfo.getInstance().getUri() + "/bin/view_m.php?view=" + params + "&now=" + date + "&key=" + ServeurInfo.getInstance().getConnectionKey();
                        Glide.with(mContext)
                                .load(url)
                                .into(itemController.placeImage);
                        // A non-zero getRecording shows the "on" record icon; zero shows the "off"
                        // icon.
                        if (camera.getRecording() != 0) {
                            Glide.with(mContext)
                                    .load(R.drawable.ic_manual_record_on3)
                                    .into(itemController.img_rec);
                        } else {
                            Glide.with(mContext)
                                    .load(R.drawable.ic_manual_record_off)
                                    .into(itemController.img_rec);
                        }
                    } else {
                        itemController.placeName.setTextColor(Color.WHITE);
                        itemController.camera_info.setText("");
                        Glide.with(mContext)
                                .load(R.drawable.no_video)
                                .into(itemController.placeImage);
                        // Starting a load for an empty model on img_rec replaces any
                        // recording-icon request still tied to this recycled view.
                        Glide.with(mContext)
                                .load("")
                                .into(itemController.img_rec);
                    }
                }

            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Any code other than header or grid falls to the list layout; each layout is inflated
        // with attachToRoot false, because the RecyclerView attaches the row itself.
        if (viewType == TYPE_HEADER) {
            View section = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cameras_row_sections, parent, false);
            viewHolder = new ViewHolderSection(section);
        }else if (viewType == TYPE_GRIDITEM) {
            View section = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cameras_row_places_grid, parent, false);
            viewHolder = new ViewHolderItem(section);
        }else
        {
            View item = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cameras_row_places, parent, false);
            viewHolder = new ViewHolderItemList(item);
        }
        return viewHolder;
    }

    /**
     * Header row holding only the area name.
     */
    public class ViewHolderSection extends RecyclerView.ViewHolder {

        public TextView txtHeader;

        public ViewHolderSection(View itemView) {
            super(itemView);
            txtHeader = (TextView) itemView.findViewById(R.id.txtHeader);
        }
    }

    public class ViewHolderItemList extends RecyclerView.ViewHolder  implements View.OnClickListener {

        public CardView camera_cardview;
        public ViewGroup placeHolder;
        public RelativeLayout placeNameHolder;
        public ImageView placeImage;
        public TextView placeName;
        public TextView camera_info;
        public ImageView img_rec;


        public ViewHolderItemList(View itemView) {
            super(itemView);

            camera_cardview = (CardView) itemView.findViewById(R.id.camera_cardview);
            // Compat padding reserves room for the card shadow on every API level, and no extra
            // padding is added for rounded corners.
            camera_cardview.setUseCompatPadding(true);
            camera_cardview.setPreventCornerOverlap(false);

            this.placeHolder = (ViewGroup) itemView.findViewById(R.id.mainHolder);
            this.placeName = (TextView) itemView.findViewById(R.id.camera_name);
            this.camera_info = (TextView) itemView.findViewById(R.id.camera_info);
            this.placeNameHolder = (RelativeLayout) itemView.findViewById(R.id.placeNameHolder);
            this.placeImage = (ImageView) itemView.findViewById(R.id.camera_photo);
            this.img_rec = (ImageView) itemView.findViewById(R.id.camera_rec);

            // ajout du listener de click sur le conteneur principal
            placeHolder.setOnClickListener(this);
        }

        /**
         * The position comes from getPosition() and indexes items, header rows included; the
         * listener receives the whole row view, not the clicked holder v.
         */
        @Override
        public void onClick(View v) {
            // ajout d'une verification de l'interface
            if (mItemClickListener != null) {
                // déclanche l'interface
                mItemClickListener.onItemClick(itemView, getPosition());
            }
        }
    }

    /**
     * Grid card with only name and thumbnail; its click handling matches the list card's.
     */
    public class ViewHolderItem extends RecyclerView.ViewHolder  implements View.OnClickListener {

        public CardView camera_cardview;
        public ViewGroup placeHolder;
        public RelativeLayout placeNameHolder;
        public ImageView placeImage;
        public TextView placeName;

        public ViewHolderItem(View itemView) {
            super(itemView);

            camera_cardview = (CardView) itemView.findViewById(R.id.camera_cardview);
            camera_cardview.setUseCompatPadding(true);
            camera_cardview.setPreventCornerOverlap(false);

            this.placeHolder = (ViewGroup) itemView.findViewById(R.id.mainHolder);
            this.placeName = (TextView) itemView.findViewById(R.id.camera_name);
            this.placeNameHolder = (RelativeLayout) itemView.findViewById(R.id.placeNameHolder);
            this.placeImage = (ImageView) itemView.findViewById(R.id.camera_photo);

            // ajout du listener de click sur le conteneur principal
            placeHolder.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // ajout d'une verification de l'interface
            if (mItemClickListener != null) {
                // déclanche l'interface
                mItemClickListener.onItemClick(itemView, getPosition());
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they identify slots rather than items and shift whenever the
        // list changes.
        return position;
    }

    /**
     * Interface de click
     *
     */
    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        // onClick reads this field at click time, so it can be set before or after holders exist;
        // null turns clicks off.
        this.mItemClickListener = mItemClickListener;
    }

    /**
     * Equipements on click item listener
     *
     */
    public interface OnItemClickListener {
        /**
         * Quand on clique sur un item => récupère son paramètre via l'interface
         *
         * @param view = vue
         * @param position = position
         */
        void onItemClick(View view, int position);
    }
}
