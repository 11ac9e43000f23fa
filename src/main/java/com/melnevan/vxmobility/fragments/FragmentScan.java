/*
 * Scans the local IPv4 /24 network for servers and lets the user pick one for the connection tab.
 * onCreateView finds the device's first non-loopback IPv4 address and keeps its prefix up to the
 * last dot. A click on the scan button splits hosts 0–254 into blocks of five and starts one
 * AsyncTask per block on the thread pool. Each task probes its block through Scan, which writes
 * into the shared list adapter. A finished task adds 2 % progress, and the button is enabled again
 * once the task counter returns to zero. Clicking a found server fills the connection tab's
 * address, HTTPS switch and port, then moves the pager to that tab.
 */
package com.melnevan.vxmobility.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.scanner.Scan;
import com.melnevan.vxmobility.vxobjects.scanner.ScannerListAdapter;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentScan extends Fragment {

    private Button scan_button;
    private ScannerListAdapter adapter = null;

    /**
     * Number of scan tasks still running. Raised for each task launched and lowered in
     * onPostExecute.
     */
    private int async_count;

    /**
     * Percentage shown in the progress bar and text, reset to 0 at the start of each scan.
     */
    private int progressStatus = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.e(false, "FragmentScan", "onConfigurationChanged");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View selfView = inflater.inflate(R.layout.detail_fragment_scan, container,
                false);

        final TextView titleScanHeader = (TextView) selfView.findViewById(R.id.title_scan_header);
        final ProgressBar progressbar_scan = (ProgressBar) selfView.findViewById(R.id.marker_progress_scan);
        final TextView text_scan_progress = (TextView) selfView.findViewById(R.id.value_scan_progress);
        final TextView title_server_found_header = (TextView) selfView.findViewById(R.id.title_server_found_header);
        final ListView scanListView = (ListView) selfView.findViewById(R.id.scan_list_ipadress);

        View title_server_found_separator = selfView.findViewById(R.id.title_server_found_separator);

        View progress_separator = selfView.findViewById(R.id.progress_separator);

        final LinearLayout linearlayout_progress = (LinearLayout) selfView.findViewById(R.id.linearlayout_progress);

        // The progress row stays hidden until the first scan starts.
        progressbar_scan.setVisibility(View.INVISIBLE);
        linearlayout_progress.setVisibility(View.INVISIBLE);
        progress_separator.setVisibility(View.INVISIBLE);

        progressbar_scan.setScaleY(1.5f);
        progressbar_scan.setProgress(100);
        text_scan_progress.setVisibility(View.VISIBLE);

        scan_button = (Button) selfView.findViewById(R.id.button_scan);
        titleScanHeader.setText(getString(R.string.title_scan_header_txt));

        String local_ip = getIPAddress(true);

        title_server_found_header.setVisibility(View.INVISIBLE);
        title_server_found_separator.setVisibility(View.INVISIBLE);

        title_server_found_header.setText("0 " + getString(R.string.scan_server_found));

        final String ipParse = local_ip.substring(0, (local_ip.lastIndexOf(".")) + 1);

        // One adapter is shared by every scan task, so all results collect in the same list.
        adapter = new ScannerListAdapter(getActivity(), new ArrayList<>());
        scanListView.setAdapter(adapter);

        scan_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The button stays disabled until the last task's onPostExecute brings async_count
                // back to zero.
                scan_button.setEnabled(false);

                // Results of an earlier scan are cleared before a new one starts.
                if (adapter.getCount() > 0) {
                    adapter.removeAll();
                    adapter.notifyDataSetChanged();
                }

                async_count = 0;
                progressStatus = 0;

                // Affication des separators
                title_server_found_header.setVisibility(View.VISIBLE);
                title_server_found_separator.setVisibility(View.VISIBLE);

                // Affichage de la barre de progression
                linearlayout_progress.setVisibility(View.VISIBLE);
                progress_separator.setVisibility(View.VISIBLE);
                progressbar_scan.setVisibility(View.VISIBLE);
                text_scan_progress.setVisibility(View.VISIBLE);

                progressbar_scan.setProgress(progressStatus);
                text_scan_progress.setText(String.valueOf(progressStatus) + " %");

                ConnectivityManager connManager =
                        (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                // The Wi-Fi state ends the launch loop early when Wi-Fi is unavailable, after only
                // the first block.
                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                // Attribution des plage d'adresse ips a venir scanner
                for (int i = 0, c = 5; true; i = i + 5, c = c + 5) {
                    // Each task receives a start and an end host number, probes that range on a
                    // pool thread, then refreshes the list on the UI thread.
                    class DownloadImageTask extends AsyncTask<Object, Object, Object> {
                        protected void onPostExecute(Object result) {
                            // All tasks are launched inside this click handler on the UI thread,
                            // and onPostExecute runs on that same thread. So no decrement can
                            // happen before every increment, and the counter reaches zero only
                            // after the last task.
                            async_count--;

                            // A full scan launches 51 tasks (starts 0, 5, … 250), so the total
                            // would reach 102; the value is capped at 100 before the text is
                            // updated.
                            progressStatus = progressStatus + 2;
                            progressbar_scan.setProgress(progressStatus);

                            if (progressStatus > 100) {
                                progressStatus = 100;
                            }

                            text_scan_progress.setText(String.valueOf(progressStatus) + " %");

                            // Test si c la fin des threads execution http
                            if (async_count <= 0) {
                                // A la fin de l'execution des threads http raffrechie l'interface
                                scan_button.setEnabled(true);
                            }

                            adapter.notifyDataSetChanged();

                            title_server_found_header.setText(adapter.getCount() + " " + getString(R.string.scan_server_found));
                        }

                        @Override
                        protected Object doInBackground(Object... params) {
                            // Scan receives the range bounds, the address prefix and the adapter,
                            // and adds any server it finds straight to the adapter.
                            Scan http = new Scan(((Integer) params[0]), ((Integer) params[1]), ipParse, adapter);
                            http.probe_range();

                            return null;
                        }
                    }

                    // Test si fin d'execution + lancement
                    if (((i + 5) >= 254)) {
                        // The last block is 250 to 254. Setting i to 254 makes the check below end
                        // the loop, because the loop header has no exit condition.
                        new DownloadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i, 254);

                        i = 254;

                        // Incrementation du compteur de taches http
                        async_count++;
                    } else {
                        // Regular blocks: (0,5), (5,10) … (245,250).
                        new DownloadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i, c);
                        // Incrementation du compteur de taches http
                        async_count++;
                    }

                    // Test si execution ou non de scan via http (BOUCLE INFINIE -> I)
                    if ((i >= 254) || (!mWifi.isAvailable())) {

                        // If Wi-Fi is not connected when the loop stops, the pager switches to the
                        // connection tab.
                        if (!mWifi.isConnected()) {
                            // Switch to connection tab
                            ViewPager pager = (ViewPager) getActivity().findViewById(R.id.viewpager);
                            pager.setCurrentItem(1);
                        }

                        break;
                    }
                }
            }
        });

        scanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.e(false, "FragmentScan", "setOnItemClickListener");

                // The views filled below belong to the connection tab and are found through the
                // activity, which holds all the pager pages.
                String uri = adapter.getItem(position).getAddress();
                boolean isHttps = adapter.getItem(position).getHttps();

                ViewPager pager = (ViewPager) getActivity().findViewById(R.id.viewpager);

                ((EditText) getActivity().findViewById(R.id.serveur_text)).setText(uri);

                // HTTPS servers get the switch on and port 443; the others get it off and port 80.
                if (isHttps) {
                    ((Switch) getActivity().findViewById(R.id.switch_connexion)).setChecked(true);
                    ((EditText) getActivity().findViewById(R.id.port_text)).setText("443");
                } else {
                    ((Switch) getActivity().findViewById(R.id.switch_connexion)).setChecked(false);
                    ((EditText) getActivity().findViewById(R.id.port_text)).setText("80");
                }
                pager.setCurrentItem(1);
            }
        });

        return selfView;
    }


    /**
     * Returns the first non-loopback address whose text matches the requested family; IPv4 is told
     * apart by having no ':'. IPv6 results are uppercased. Any exception, or no match, yields an
     * empty string.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        } // exceptions are ignored
        // Reached both when no address matched and after an exception.
        return "";
    }
}
