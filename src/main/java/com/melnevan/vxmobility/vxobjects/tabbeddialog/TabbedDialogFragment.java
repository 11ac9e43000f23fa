/*
 * One tab page of TabbedDialog: a ListView of the strings given to createInstance. After the
 * activity is created, it fills the list, installs a click handler, then asks the parent dialog to
 * replace the list's adapter with a searchable one. A tap is mapped back to its index in the full
 * array and reported, with the tab's name, to the listener.
 */
package com.melnevan.vxmobility.vxobjects.tabbeddialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melnevan.vxmobility.R;

public class TabbedDialogFragment extends Fragment {

    //*********************************************************** DATA LISTENER
    public interface TabbedDialogFragmentDataListener {
        public void OnSelectedItem(String fragment_name, int position, String name);
    }
    private TabbedDialogFragmentDataListener m_listener = null;

    public void setDataListener(TabbedDialogFragmentDataListener data)
    {
        m_listener = data;
    }
    //************************************************************************

    //*********************************************************
    private TabbedDialog m_parent;
    private String[] m_str_list = null;
    private String m_fragment_name = "";
    private View m_view = null;
    public ListView m_listview = null;

    //***********************************************************************************************
    public static TabbedDialogFragment createInstance(TabbedDialog parent, String name, String[] list){
        // The fields are set directly on the new instance rather than through a Bundle of
        // arguments.
        TabbedDialogFragment fragment = new TabbedDialogFragment();
        fragment.m_str_list = list;
        fragment.m_fragment_name = name;
        fragment.m_parent = parent;
        return fragment;
    }

    //***************************************************************************************************
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        m_view = inflater.inflate(R.layout.tabbed_dialog_fragment, container, false);
        m_listview = (ListView)m_view.findViewById(R.id.listView);

        return m_view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no array, no adapter or click handler is installed, but the parent's search setup
        // below still runs.
        if (m_view != null && m_str_list != null) {
            final ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(m_view.getContext(), android.R.layout.simple_list_item_1, m_str_list);

            m_listview.setAdapter(myAdapter);

            m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                    // position counts the rows left by the search, which keeps their order, so the
                    // n-th shown copy of the name is its n-th copy in m_str_list; that index is passed on.
                    String name = (String) arg0.getItemAtPosition(position);
                    // Example: the list {a, b, a, c} is filtered to {a, a, c} and the tap is at
                    // position 1. At i=0 the name matches and index stops at 0. At i=1 it matches
                    // again and index moves past b to 2, so index 2 is reported. The name must
                    // appear in m_str_list, or the scan runs past the end of the array.
                    int index = -1;
                    for (int i = 0; i <= position; i++) {
                        if (name.equals(arg0.getItemAtPosition(i))) {
                            do { index++; } while (!name.equals(m_str_list[index]));
                        }
                    }
                    if (m_listener != null)
                        m_listener.OnSelectedItem(m_fragment_name, index, name);
                }

            });
        }
        if (m_parent != null)
            m_parent.setSearchAdapter();
    }

}
