/*
 * Binds a mixed list of area headers and cameras to a RecyclerView, showing cameras either as grid
 * tiles or as detailed list rows. getItemViewType picks one of three view types from each entry
 * and the grid flag, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder casts the entry and holder to the same pair, so these three methods must stay
 * in step. Connected cameras show a snapshot that Glide loads from the server address held by the
 * ServeurInfo singleton, while disconnected ones show a placeholder image and a grey name. Taps on
 * a camera row are passed to the listener given to setOnItemClickListener.
 */
package com.melnevan.vxmobility.fragments.display.record.adapters;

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
import com.melnevan.vxmobility.vxobjects.areas.Areas;
import com.melnevan.vxmobility.vxobjects.cameras.Cameras;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CamerasRecordRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_GRIDITEM = 2;
    /**
     * The caller's list is kept as is, not copied, so later changes to it show up here; a null
     * list makes getItemCount return zero.
     */
    private ArrayList<VxCoreObject> items;
    /**
     * Decides whether camera entries use grid tiles or list rows; grid is the default.
     */
    private boolean isGridView = true;
    private OnItemClickListener mItemClickListener;

    public CamerasRecordRecyclerAdapter(Context mContext, ArrayList<VxCoreObject> items) {
        this.mContext = mContext;
        this.items = items;
    }

    /**
     * Only sets the flag; rows that already have holders keep their old type until the adapter is
     * refreshed.
     */
    public void    setGridView(boolean value) { this.isGridView = value; }

    @Override
    public int getItemCount() {
        if (items != null) {
            return this.items.size();
        }
        return 0;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list, and may return a null
     * entry.
     */
    public VxCoreObject    getItem(int index) { return (this.items.get(index)); }

    public ArrayList<VxCoreObject> getItems() { return (this.items); }

    @Override
    public int getItemViewType(int position) {
        final VxCoreObject item = this.items.get(position);
        // Area entries get a header in both modes; in grid mode every other entry is given the
        // grid tile type.
        if (item != null && item.isArea()) {
            return TYPE_HEADER;
        } else if (this.isGridView) {
            return TYPE_GRIDITEM;
        } else {
            // Areas have already returned TYPE_HEADER above, so this test yields TYPE_ITEM; a null
            // entry also gets TYPE_ITEM in list mode and TYPE_GRIDITEM in grid mode.
            if (item != null) {
                return (item.isArea()) ? TYPE_HEADER : TYPE_ITEM;
            } else {
                return TYPE_ITEM;
            }
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final VxCoreObject item = this.items.get(position);

        // Null entries are left unbound, so a recycled holder keeps whatever its previous entry
        // showed.
        if (item == null) {
        } else if (item.isArea()) {
            // Relies on every area entry being an Areas instance and on the holder being the
            // ViewHolderSection created for TYPE_HEADER.
            final Areas   areas = (Areas) item;

            final ViewHolderSection   viewHolder = (ViewHolderSection) holder;
            viewHolder.txtHeader.setText(areas.getName());
            final int   app_color = ServeurInfo.getInstance().get_app_color();
            viewHolder.txtHeader.setTextColor(app_color);
        } else if (this.isGridView) {
            // Any entry that is not an area must be a Cameras instance, or this cast throws
            // ClassCastException.
            final Cameras camera = (Cameras) item;

            final ViewHolderItem  viewHolder = (ViewHolderItem) holder;
            viewHolder.placeName.setText(camera.getName());
            viewHolder.placeName.setTextColor(0xFFFFFFFF);
            if ( camera.getConnected() != 0) {
                // Builds the view token by Base64-encoding "idcam=<id>", cutting off the trailing
                // newline that Base64.DEFAULT adds, then reversing it; for id 5, "aWRjYW09NQ=="
                // becomes "==QN90WYjRWa".
                String encoding = Base64.encodeToString(("idcam=" + camera.getId()).getBytes(), Base64.DEFAULT);
                encoding = encoding.substring(0, encoding.indexOf("\n"));
                encoding = new StringBuilder(encoding).reverse().toString();

                // The timestamp changes each minute, so the URL, and with it Glide's cache key,
                // changes too, and a fresh snapshot is fetched at most once per minute.
                final String now = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
                final String imgUrl = ServeurInfo.getInstance().getUri() + "/bin/view_m.php?view=" + encoding + "&now=" + now;

                Glide.with(this.mContext).load(imgUrl).into(viewHolder.placeImage);
            } else {
                // A disconnected camera gets a grey name and the no_video placeholder in place of
                // a snapshot.
                viewHolder.placeName.setTextColor(Color.GRAY);
                Glide.with(this.mContext).load(R.drawable.no_video).into(viewHolder.placeImage);

            }
        } else {
            final Cameras   camera = (Cameras) item;
            final ViewHolderItemList  viewHolder = (ViewHolderItemList) holder;
            viewHolder.placeName.setText(camera.getName());
            viewHolder.placeName.setTextColor(0xFFFFFFFF);
            if ( camera.getConnected() != 0) {
                // Builds one line per stream in the form "video<id> ~ <codec> : <codecsize>", so a
                // camera with two streams shows two lines.
                String camera_info = "";
                for(int index = 0; index < camera.getStreams().size(); index = index + 1) {
                    final Stream stream = camera.getStreams().get(index);
                    camera_info += "video" + stream.getId() + " ~ ";
                    camera_info += stream.getCodec() + " : " + stream.getCodecsize();
                    camera_info += "\n";
                }
                viewHolder.camera_info.setText(camera_info);
                viewHolder.camera_info.setTextColor(0xFFCCCCCC);
            }

            // Builds the snapshot URL the same way as the grid branch and also sets the recording
            // indicator.
            if ( camera.getConnected() != 0) {
                String encoding = Base64.encodeToString(("idcam=" + camera.getId()).getBytes(), Base64.DEFAULT);
                encoding = encoding.substring(0, encoding.indexOf("\n"));
                encoding = new StringBuilder(encoding).reverse().toString();

                final String now = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
                final String imgUrl = ServeurInfo.getInstance().getUri() + "/bin/view_m.php?view=" + encoding + "&now=" + now;


                Glide.with(this.mContext).load(imgUrl).into(viewHolder.placeImage);
                // Shows the "on" recording icon when getRecording is non-zero, otherwise the "off"
                // icon.
                if ( camera.getRecording() != 0) {
                    Glide.with(this.mContext).load(R.drawable.ic_manual_record_on3).into(viewHolder.img_rec);
                } else {
                    Glide.with(this.mContext).load(R.drawable.ic_manual_record_off).into(viewHolder.img_rec);
                }

            } else {
                viewHolder.placeName.setTextColor(Color.GRAY);
                // Clearing the stream text keeps a recycled row from showing a previous camera's
                // streams; the record icon gets an empty model instead of either indicator
                // drawable.
                viewHolder.camera_info.setText("");
                Glide.with(this.mContext).load(R.drawable.no_video).into(viewHolder.placeImage);
                Glide.with(this.mContext).load("").into(viewHolder.img_rec);

            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // TYPE_HEADER maps to the section layout and TYPE_GRIDITEM to the grid tile; every other
        // type, which here means TYPE_ITEM, gets the list row layout.
        if (viewType == TYPE_HEADER) {
            final View        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cameras_row_sections,  parent, false);
            return new ViewHolderSection(itemView);
        } else if (viewType == TYPE_GRIDITEM) {
            final View        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cameras_row_places_grid,  parent, false);
            return new CamerasRecordRecyclerAdapter.ViewHolderItem(itemView);
        } else {
            final View        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cameras_row_places,  parent, false);
            return new CamerasRecordRecyclerAdapter.ViewHolderItemList(itemView);
        }
    }

    public void setOnItemClickListener(final OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(final View view, final int position);
    }

    @Override
    public long getItemId(final int position) { return position; }

    /**
     * Holder for a grid tile; taps on the mainHolder view are forwarded to the adapter's click
     * listener.
     */
    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ViewGroup                placeHolder;
        public RelativeLayout           placeNameHolder;
        public TextView                 placeName;
        public ImageView                placeImage;
        public CardView                 camera_cardview;

        public ViewHolderItem(View itemView) {
            super(itemView);
            camera_cardview = (CardView) itemView.findViewById(R.id.camera_cardview);
            camera_cardview.setUseCompatPadding(true);
            camera_cardview.setPreventCornerOverlap(false);


            placeHolder = (ViewGroup) itemView.findViewById(R.id.mainHolder);
            placeName = (TextView)itemView.findViewById(R.id.camera_name);
            placeNameHolder = (RelativeLayout)itemView.findViewById(R.id.placeNameHolder);
            placeImage = (ImageView)itemView.findViewById(R.id.camera_photo);
            placeHolder.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener is read when the tap happens, so one set after the holders were created
            // still receives taps.
            if (mItemClickListener != null) {
                // Passes the row's root view rather than the tapped mainHolder view, together with
                // the holder's current position.
                mItemClickListener.onItemClick(this.itemView, this.getPosition());
            }
        }
    }

    /**
     * Holder for a list row; compared with the grid tile it adds the stream text and the recording
     * icon.
     */
    public class ViewHolderItemList extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ViewGroup                placeHolder;
        public RelativeLayout           placeNameHolder;
        public TextView                 placeName;
        public ImageView                placeImage, img_rec;
        public CardView                 camera_cardview;
        public TextView                 camera_info;

        public ViewHolderItemList(View itemView) {
            super(itemView);
            camera_cardview = (CardView) itemView.findViewById(R.id.camera_cardview);
            camera_cardview.setUseCompatPadding(true);
            camera_cardview.setPreventCornerOverlap(false);


            placeHolder = (ViewGroup) itemView.findViewById(R.id.mainHolder);
            placeName = (TextView)itemView.findViewById(R.id.camera_name);
            camera_info = (TextView)itemView.findViewById(R.id.camera_info);
            placeNameHolder = (RelativeLayout)itemView.findViewById(R.id.placeNameHolder);
            placeImage = (ImageView)itemView.findViewById(R.id.camera_photo);
            img_rec = (ImageView)itemView.findViewById(R.id.camera_rec);

            placeHolder.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(this.itemView, this.getPosition());
            }
        }
    }

    /**
     * Holder for an area header row, which has only a title and no click handling.
     */
    public class ViewHolderSection extends RecyclerView.ViewHolder {
        public TextView   txtHeader;

        public ViewHolderSection(final View view) {
            super(view);
            this.txtHeader = (TextView) view.findViewById(R.id.txtHeader);
        }
    }
}
