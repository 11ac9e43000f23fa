/*
 * Backs a ListView with the same mixed list of areas and cameras. Each area becomes a disabled
 * title row, and each camera becomes a row with its name and a thumbnail loaded through Glide.
 * getBitmap downloads and decodes an image on its own and is not used by getView.
 */
package com.melnevan.vxmobility.vxobjects.areas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.cameras.Cameras;
import com.melnevan.vxmobility.vxobjects.http.HttpRequest;
import com.bumptech.glide.Glide;

import java.io.InputStream;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AreasZoneAdapter extends ArrayAdapter<VxCoreObject> {
    private Context context;
    private ArrayList<VxCoreObject> items;
    private LayoutInflater vi;
    public AreasZoneAdapter(Context context, ArrayList<VxCoreObject> items) {
        // Resource 0 is passed because getView inflates its own layouts and never relies on
        // ArrayAdapter's default view.
        super(context, 0, items);
        this.items = items;
        this.context = context;
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public VxCoreObject getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Disabled rows cannot be selected or clicked in the ListView, so area titles act only as
     * separators.
     */
    @Override
    public boolean isEnabled(int position) {
        //Affiche ou pas la ligne
        return !items.get(position).isArea();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VxCoreObject object = items.get(position);
        View v = convertView;
        if (object != null) {
            if (object.isArea()) {
                //Permet d'indiquer qu'il faut afficher l'en tête de la ligne
                Areas section = (Areas) object;
                // A new view is inflated on every call, and convertView is not reused, so each row
                // starts from the layout's defaults.
                v = vi.inflate(R.layout.detail_fragment_camera_row_title, null);

                // Clearing the click and long-click listeners keeps the title row from reacting to
                // touch.
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                final TextView sectionView = (TextView) v.findViewById(R.id.list_item_section_text);
                sectionView.setText(section.getName());
            } else {
                Cameras cam = (Cameras) object;
                v = vi.inflate(R.layout.detail_fragment_cameras_row, null);
                final TextView titleCam = (TextView) v.findViewById(R.id.titleCam);
                final ImageView imageCam = (ImageView) v.findViewById(R.id.list_image);
                titleCam.setText(cam.getName());
                // Only the first 15 positions, headers included, load a thumbnail or get the
                // disconnected styling; later rows keep the layout's default image.
                if (position < 15) {
                    if (cam.getConnected() != 0) {

                        // Same view parameter as in AreaRecyclerAdapter: idcam= plus the id,
                        // Base64-encoded, cut at the trailing newline and then reversed.
                        String newstring = "idcam=" + cam.getId();
                        byte[] mybytes = newstring.getBytes();
                        String param = android.util.Base64.encodeToString(mybytes, 0);
                        param = param.substring(0, param.indexOf("\n"));
                        // reverses string
                        String params = new StringBuilder(param).reverse().toString();

                        Format formatter = new SimpleDateFormat("yyyyMMddHHmm");
                        String date = formatter.format(new Date());

                        // Unlike the recycler adapter, this URL has no key parameter; the minute
                        // timestamp still changes the URL each minute.
                        String url = ServeurInfo.getInstance().getUri() + "/bin/view_m.php?view=" + params + "&now=" + date;
                        Glide.with(context)
                                .load(url)
                            .into(imageCam);
                    } else {
                        // A disconnected camera gets a grey name, the novideo picture, and no
                        // click handling.
                        titleCam.setTextColor(Color.GRAY);
                        imageCam.setImageResource(R.drawable.novideo);
                        v.setOnClickListener(null);
                        v.setOnLongClickListener(null);
                        v.setLongClickable(false);
                    }
                }

            }
        }
        return v;

    }

    /**
     * Récupère la miniature de la cameras
     *
     * @param url = l'url vers l'image
     * @return  = l'image en retour
     */
    public Bitmap getBitmap(String url) {
        // Any exception, from the request or the decoding, yields null; decodeStream also returns
        // null for data it cannot decode.
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = HttpRequest.getInstance().getImageInputStream(url);
            bitmap = BitmapFactory.decodeStream(in);
            // on retourne
            return bitmap;

        } catch (Exception e) {
            return null;
        } finally {
            // The stream is closed in finally on both the success and failure paths, and a failure
            // while closing is ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

}
