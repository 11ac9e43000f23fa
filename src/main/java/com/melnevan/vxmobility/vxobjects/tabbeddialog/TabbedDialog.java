/*
 * Shows a dialog with two tabs, servers and systems, each a TabbedDialogFragment that lists one
 * string array, plus a search field that filters both lists. The arrays must be set through the
 * setters before onCreateView, which hands them to the fragments. Each fragment, once its activity
 * is created, calls setSearchAdapter back on this dialog, and that call swaps both lists to
 * filterable adapters. A tapped row comes back through OnSelectedItem and is forwarded to the
 * dialog's own listener.
 */
package com.melnevan.vxmobility.vxobjects.tabbeddialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.google.android.material.tabs.TabLayout;

public class TabbedDialog extends DialogFragment implements TabbedDialogFragment.TabbedDialogFragmentDataListener {

    //*********************************************************** DATA LISTENER
    public interface TabbedDialogDataListener {
        public void OnSelectedItem(String fragment_name, int position, String name);
    }
    /**
     * m_listener is used without a null check, so setDataListener must be called before any row
     * can be tapped.
     */
    private TabbedDialogDataListener m_listener = null;

    public void setDataListener(TabbedDialogDataListener data)
    {
        m_listener = data;
    }
    //************************************************************************

    ViewPager viewPager;
    TabLayout tabLayout;

    String[] m_str_connection_list_array = null;
    public String[] get_str_connection_list_array() {return m_str_connection_list_array;};
    public void set_str_connection_list_array(String[] databases) {m_str_connection_list_array = databases;}

    String[] m_str_systems_list_array = null;
    public String[] get_str_systems_list_array() {return m_str_systems_list_array;};
    public void set_str_systems_list_array(String[] databases) {m_str_systems_list_array = databases;}

    EditText searchEditText;

    TabbedDialogFragment m_connection = null;
    TabbedDialogFragment m_systems = null;


    //***********************************************************************************************
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.tabbed_dialog, container, false);

        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        viewPager = (ViewPager) view.findViewById(R.id.masterViewPager);
        searchEditText = (EditText) view.findViewById(R.id.searchEditText);

        // The child fragment manager is used because the tab pages are nested inside this dialog
        // fragment.
        TabbedDialogAdapter adapter = new TabbedDialogAdapter(getChildFragmentManager());

        // Each tab gets this dialog as its parent, for the setSearchAdapter callback, and as its
        // selection listener.
        m_connection = TabbedDialogFragment.createInstance(this, getString(R.string.str_connection_tab_servers), m_str_connection_list_array);
        m_connection.setDataListener(this);
        adapter.addFragment(getString(R.string.str_connection_tab_servers), m_connection);

        m_systems = TabbedDialogFragment.createInstance(this, getString(R.string.str_connection_tab_systems), m_str_systems_list_array);
        m_systems.setDataListener(this);
        adapter.addFragment(getString(R.string.str_connection_tab_systems), m_systems);

        viewPager.setAdapter(adapter);
        // setupWithViewPager builds the tabs from the pager's adapter, so it must follow
        // setAdapter.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    /**
     * This runs once per tab fragment, so it can run twice. Each run builds two new
     * SearchableAdapters and adds two more watchers to the same search field. Earlier watchers
     * stay attached and keep filtering the adapters they captured.
     */
    public void setSearchAdapter() {
        final SearchableAdapter searchAdapter_connection  = new SearchableAdapter(getContext(), m_str_connection_list_array);
        // One text field drives both lists: every change filters the servers and the systems
        // adapters with the same text.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchAdapter_connection.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        final SearchableAdapter searchAdapter_systems  = new SearchableAdapter(getContext(), m_str_systems_list_array);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchAdapter_systems.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // A tab whose list view is not created yet is skipped with a log line; the other tab's
        // later call to this method sets it.
        if (m_connection != null) {
            if (m_connection.m_listview != null) {
                m_connection.m_listview.setAdapter(searchAdapter_connection);
            } else
                Logger.e(false, "TABBEDDIALOG", "m_connection.m_listview is NULL");
        }

        if (m_systems != null) {
            if (m_systems.m_listview != null) {
                m_systems.m_listview.setAdapter(searchAdapter_systems);
            } else
                Logger.e(false, "TABBEDDIALOG", "m_systems.m_listview is NULL");
        }
    }

    @Override
    public void OnSelectedItem(String fragment_name, int position, String name) {
        Logger.e(false, "TABBEDDIALOG", "fragment   " + fragment_name);
        Logger.e(false, "TABBEDDIALOG", "name       " + name);
        m_listener.OnSelectedItem(fragment_name, position, name);
    }
}
