/*
 * Builds and shows the application info dialog from inside its constructor, so creating an
 * instance is all a caller needs to do. The title shows the version string and also acts as a
 * hidden switch: the fifth tap turns debug mode on in the shared ServeurInfo instance.
 */
package com.melnevan.vxmobility.vxobjects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevan.vxmobility.R;

public class Info_Alert {
    /**
     * The tap counter belongs to this dialog instance and starts at 0 each time the dialog is
     * built, so all five taps must happen within one showing.
     */
    int set_debug_count = 0;
    public Info_Alert(Context context) {

        // Permet le lancement de la boite de dialogue "Info concernant l'application"
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The context is cast to Activity, so passing any other kind of Context throws
        // ClassCastException.
        final View dialogLayout = inflater.inflate(R.layout.dialog_info, (ViewGroup) ((Activity) context).findViewById(R.id.layout_root));

        // 5 appuis sur le titre activent le mode debug
        TextView tittle = dialogLayout.findViewById(R.id.title);
        tittle.setText(ServeurInfo.VERSION());
        tittle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                set_debug_count +=1;
                // Once debug is on, get_is_debug returns true and later taps do nothing visible.
                // For example, tap 5 enables debug and shows the toast, while tap 6 shows nothing.
                if (set_debug_count >=5 && !ServeurInfo.getInstance().get_is_debug()){
                    Toast.makeText(context.getApplicationContext(), "MODE DEBUG ACTIVE", Toast.LENGTH_SHORT).show();
                    ServeurInfo.getInstance().set_is_debug(true);
                }
            }
        });

        TextView text_web = dialogLayout.findViewById(R.id.text_web);
        TextView text_contact = dialogLayout.findViewById(R.id.text_contact);

        // Crée l'alerte : le bouton "Back" ne ferme pas la boite de dialogue.
        builder.setView(dialogLayout);
        builder.setCancelable(false);

        // The three handlers are empty; AlertDialog dismisses itself on any button click, so each
        // button just closes the dialog.
        builder.setNeutralButton("Web", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setPositiveButton("Contact", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Ouvre la fenêtre de dialogue
        AlertDialog alert_info = builder.create();
        alert_info.show();
    }
}
