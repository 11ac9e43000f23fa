/*
 * Lists the saved servers and lets the user connect to one with a tap or delete one with a long
 * press. The list is filled in onResume from the stored favourites. A tap runs the login on a
 * background thread, then returns to the main thread to show the error or open the connected
 * activity. The shared listFavoris must be created in onCreateView before onResume refills it. The
 * click handler and the context menu both use row positions as indexes into it.
 */
package com.melnevan.vxmobility.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.VXMobility;
import com.melnevan.vxmobility.activity.NavigationConnectedActivity;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VXConnection;
import com.melnevan.vxmobility.vxobjects.VXVideosystem;
import com.melnevan.vxmobility.vxobjects.favoris.Favoris;
import com.melnevan.vxmobility.vxobjects.favoris.FavorisAdapter;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;
import com.melnevan.vxmobility.vxobjects.tabbeddialog.TabbedDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFavorite extends Fragment {

	private ListView lvListe;
	private FavorisAdapter adapter;
    /**
     * Created once in onCreateView and afterwards only cleared, refilled or shrunk, never
     * reassigned, so list-view positions index straight into it.
     */
    private List<Favoris> listFavoris;
    private TextView m_txt_version;

    private boolean first_launch = true;

    /**
     * Kept in a field so the Cancel button and the background callback act on the same dialog; its
     * isShowing state is how the callback learns the user cancelled.
     */
    private Dialog	dialog_cnx;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View selfView = inflater.inflate(R.layout.detail_fragment_favorite, container, false);
        lvListe = (ListView) selfView.findViewById(R.id.favoris_list);
        listFavoris = new ArrayList<Favoris>();
        adapter = new FavorisAdapter(getActivity(), listFavoris);
        lvListe.setAdapter(adapter);
        // Makes a long press on a row call onCreateContextMenu, and the chosen item then reaches
        // onContextItemSelected.
        registerForContextMenu(lvListe);
        lvListe.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connect(listFavoris.get(position));
            }
        });
        return selfView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded each time the tab shows, so a server saved from the connection tab appears.
        listFavoris.clear();
        listFavoris.addAll(Favoris.getFavorisList(getActivity()));
        adapter.notifyDataSetChanged();
    }

    /**
     * Logs in with the favourite's saved user key (or its login and password when it has no key),
     * then opens the connected screens; a refusal is shown in the dialog.
     */
    private void connect(final Favoris favori) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialog_view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_connect, null);
        ((TextView) dialog_view.findViewById(R.id.title)).setText(R.string.connection);
        final TextView dialog_text = (TextView) dialog_view.findViewById(R.id.text);
        dialog_text.setText(R.string.loading);
        builder.setView(dialog_view);
        // Back key and outside taps cannot close it, so only Cancel or a successful login
        // dismisses the dialog.
        builder.setCancelable(false);
        dialog_cnx = builder.create();
        dialog_view.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_cnx.cancel();
            }
        });
        dialog_cnx.show();

        ServeurInfo.getInstance().setServName(favori.getName());
        // The server name comes from the favourite and set_favoris_clood_hostname is reset to null
        // before the request runs.
        ServeurInfo.getInstance().set_favoris_clood_hostname(null);
        // Captured on the main thread, because getActivity() can return null once the fragment is
        // detached while the request is still running.
        final Context context = getActivity().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONParser jsonparser = new JSONParser();
                // A null or empty key counts as no key; for example, a key of "" sends null, so
                // the login and password are what authenticate.
                boolean withKey = favori.getUserKey() != null && !favori.getUserKey().isEmpty();
                // The blocking request runs on this worker thread, and only its boolean result and
                // error text are used afterwards.
                final boolean ok = jsonparser.InitialParsing(favori.getUrl(), withKey ? favori.getUserKey() : null,
                        favori.getLogin(), favori.getPass(), null);
                // Views may only be changed on the main thread, so the outcome is posted to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // After Cancel (the dialog is closed) or once the screen is left, the
                        // answer is dropped.
                        if (!dialog_cnx.isShowing() || !isAdded()) {
                            return;
                        }
                        if (!ok) {
                            dialog_text.setText(jsonparser.getErrorValue());
                            return;
                        }
                        // The current server and login are stored only on success, before the
                        // connected activity starts and reads them.
                        ServeurInfo.getInstance().setServeur_actuel(favori);
                        ServeurInfo.getInstance().setLogin(favori.getLogin());
                        dialog_cnx.cancel();
                        startActivityForResult(new Intent(context, NavigationConnectedActivity.class), 0);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onCreateContextMenu(ContextMenu pMenu, View pV, ContextMenu.ContextMenuInfo pMenuInfo) {
        super.onCreateContextMenu(pMenu, pV, pMenuInfo);
        getActivity().getMenuInflater().inflate(R.menu.favoris_delete, pMenu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the index of the long-pressed row in listFavoris.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.favoris_delete:
                // Storage and the in-memory list are both trimmed by the same index, which assumes
                // the stored order matches the list loaded in onResume; deleting row 2 removes
                // entry 2 from both.
                Favoris.removeFavoris(info.position, getActivity());
                listFavoris.remove(info.position);
                adapter.notifyDataSetChanged();
                return true;
            default:
                // Returning false leaves unknown menu items to other handlers.
                return false;
        }
    }
}
