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

/**
 * Fragment for the favourites list; its rows use a context menu built from favoris_delete.
 */
public class FragmentFavorite extends Fragment {

	private ListView lvListe;
	private FavorisAdapter adapter;
    private List<Favoris> listFavoris;
    private TextView m_txt_version;

    private boolean first_launch = true;

    private Dialog	dialog_cnx;

    @Override
    public void onCreateContextMenu(ContextMenu pMenu, View pV, ContextMenu.ContextMenuInfo pMenuInfo) {
        // The base call runs first, so anything it adds to the menu comes before the
        // favoris_delete entries.
        super.onCreateContextMenu(pMenu, pV, pMenuInfo);
        getActivity().getMenuInflater().inflate(R.menu.favoris_delete, pMenu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItItemIdPlaceholder()) {
            // Returning false leaves the selection unhandled, so Android keeps offering it to
            // other handlers, including other fragments that got the same context menu event.
            default:
                return false;
        }
    }
}
