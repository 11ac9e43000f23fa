/*
 * Hosts the tabbed start screen and, when opened from a push notification, connects to the
 * notifying server before anything else is shown. onCreateView builds a ViewPager with three pages
 * in a fixed order: favorites (0), connection (1) and scan (2), and binds the tab strip to it.
 * onResume reads the fragment arguments and takes one of three paths. Full push data shows a
 * blocking dialog while a background thread connects and then opens NavigationConnectedActivity.
 * Push data with an empty key and login only shows a failure toast. Otherwise the fragment jumps
 * to the connection page when no favorites are stored.
 */
package com.melnevan.vxmobility.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.activity.NavigationConnectedActivity;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.favoris.Favoris;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class FragmentNavigationGlobalMenu extends Fragment {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private View selfView;

    public FragmentNavigationGlobalMenu() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.e(false, "NavigationGlobalMenu", "onCreateView");

        selfView = inflater.inflate(R.layout.detail_fragment_navigation_global_menu, container,
                false);
        viewPager = (ViewPager) selfView.findViewById(R.id.viewpager);
        // The adapter must be set before setupWithViewPager is called, because the tab strip takes
        // its tab count and titles from the pager's adapter at that moment.
        setupViewPager(viewPager);

        tabLayout = (TabLayout) selfView.findViewById(R.id.fragment_connection_viewpager_tabs);
        tabLayout.setupWithViewPager(viewPager);

        return selfView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.e(false, "NavigationGlobalMenu", "onActivityCreated");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.e(false, "NavigationGlobalMenu", "onResume");

        String uri = null;
        String key = null;
        String login = null;
        String alarmtime = null;
        String alarmcamera = null;
        String alarmname = null;
        String isvxhub = null;

        // -1 stands for an absent int argument; the push branch needs notif above 1 and alarmid of
        // 0 or more, so either default makes it fall through.
        int notif = -1;
        int alarmid = -1;

        // Lecture des arguments du bundle
        if (getArguments() != null) {
            notif = getArguments().getInt("vxnotif", -1);

            alarmid = getArguments().getInt("vxalarmid", -1);

            key = getArguments().getString("vxkey");
            uri = getArguments().getString("vxserv");
            login = getArguments().getString("vxlogin");
            alarmtime = getArguments().getString("vxalarmtime");
            alarmcamera = getArguments().getString("vxalarmcamera");
            alarmname = getArguments().getString("vxalarmname");
            isvxhub = getArguments().getString("isvxhub");
        }

        // Push path example: vxnotif=2, a non-empty vxkey and vxalarmid=7 take this branch;
        // vxnotif=1, an empty key or a missing alarm id do not.
        if ((notif > 1) && (key != null && !key.isEmpty()) && (alarmid > -1)) {
            Bundle args = new Bundle();
            // The arguments are replaced by a bundle holding only vxpush, so a later onResume
            // finds no vxkey or vxnotif and takes the normal branch instead of reconnecting.
            args.putInt("vxpush", -1);
            setArguments(args);

            Logger.e(false, "NavigationGlobalMenu", "PUSH NOTIFICATION RAISED");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflaterLogin = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialog_view = inflaterLogin.inflate(R.layout.dialog_connect, (ViewGroup) getActivity().findViewById(R.id.layout_root));
            TextView dialog_title = (TextView) dialog_view.findViewById(R.id.title);
            TextView dialog_text = (TextView) dialog_view.findViewById(R.id.text);

            dialog_title.setText(R.string.connection);
            dialog_text.setText(R.string.loading);
            builder.setView(dialog_view);

            // With cancelling disabled the dialog can be closed only by its Cancel button or by
            // the thread after a successful switch.
            builder.setCancelable(false);
            final Dialog dialog_cnx = builder.create();

            // Final copies of the locals, so that the anonymous Runnable below can capture them.
            final String finalNotificatin_vxuri = uri;
            final String finalNotificatin_vxkey = key;
            final String finalNotificatin_vxlogin = login;
            final int finalNotificatin_vxalarmid = alarmid;
            final String finalNotificatin_vxalarmtime = alarmtime;
            final String finalNotificatin_vxalarmcamera = alarmcamera;
            final String finalNotificatin_vxalarmname = alarmname;

            final Thread cnxThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONParser jsonparser = new JSONParser();
                    // The server and activity are switched only when InitialParsing succeeds and
                    // neither Cancel nor the end of the screen came first. Otherwise the dialog
                    // stays up until Cancel is pressed.
                    if (jsonparser.InitialParsing(finalNotificatin_vxuri, finalNotificatin_vxkey, finalNotificatin_vxlogin, null, null)
                            && !Thread.currentThread().isInterrupted() && getActivity() != null) {
                        // The current server is cleared and then rebuilt as a Favoris from the
                        // uri, server name and user key that ServeurInfo holds, plus the push
                        // login and an empty fourth field.
                        ServeurInfo.getInstance().setServeur_actuel(null);

                        ServeurInfo.getInstance().setServeur_actuel(new Favoris(ServeurInfo.getInstance().getUri(),
                                ServeurInfo.getInstance().getServName(), finalNotificatin_vxlogin, "", ServeurInfo.getInstance().getUserKey()));

                        // Mise a jour des variables de l'utilisateur
                        ServeurInfo.getInstance().setLogin(finalNotificatin_vxlogin);

                        Intent intent = new Intent(FragmentNavigationGlobalMenu.this.getActivity().getApplicationContext(),
                                NavigationConnectedActivity.class);

                        // Information a passé pour lancer la notification
                        intent.putExtra("vxpush", 1);
                        // The alarm id, time, camera and name from the push arguments are handed
                        // on to NavigationConnectedActivity, together with vxpush=1.
                        intent.putExtra("vxalarmid", finalNotificatin_vxalarmid);
                        intent.putExtra("vxalarmtime", finalNotificatin_vxalarmtime);
                        intent.putExtra("vxalarmcamera", finalNotificatin_vxalarmcamera);
                        intent.putExtra("vxalarmname", finalNotificatin_vxalarmname);

                        startActivityForResult(intent, 0);

                        dialog_cnx.cancel();
                    }
                }
            });

            Button cancelButton = (Button) dialog_view.findViewById(R.id.buttonCancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // interrupt only raises the thread's flag. run() checks that flag after
                    // InitialParsing returns, so a Cancel during parsing stops the switch to the
                    // connected screen but does not stop the request itself.
                    if (cnxThread != null) {
                        if (cnxThread.isAlive())
                            cnxThread.interrupt();
                    }
                    dialog_cnx.cancel();
                }
            });

            // Affichage du dialog de connection et lancement du thread de connection
            dialog_cnx.show();
            // The thread starts after show, so the loading dialog is already up while the
            // connection runs.
            cnxThread.start();
        } else if (key != null && key.isEmpty() && login != null && login.isEmpty() && uri != null) {
            // Reached when the push arguments carry a server uri but an empty key and an empty
            // login. The toast names that server.
            Logger.e(false, "NavigationGlobalMenu", "PUSH NOTIFICATION RAISED ERROR");

            Toast.makeText(
                    getContext(),
                    getString(R.string.str_push_connection_failed) + " " + uri,
                    Toast.LENGTH_SHORT
            ).show();
        } else {
            Logger.e(false, "NavigationGlobalMenu", "Normal loading");

            // Normal start. The preferences file is read only to find out whether any favorites
            // were ever saved.
            SharedPreferences nb = getActivity().getSharedPreferences(getActivity().getString(R.string.app_prefs_name),
                    Context.MODE_PRIVATE);

            int nbfavoris = nb.getInt("nbfavoris", -1);

            // getInt returns the -1 default when no nbfavoris entry exists; page 1 is
            // FragmentConnection in the order used by setupViewPager.
            if (nbfavoris == -1) {
                Logger.e(false, "NavigationGlobalMenu", "No favoris detected - switch to connection screen");

                // No favoris detected switch to connection page
                viewPager.setCurrentItem(1);
            }
        }
    }

    /**
     * The page order set here (favorites 0, connection 1, scan 2) is relied on by onResume and by
     * FragmentScan, which both jump to index 1 for the connection page.
     */
    private void setupViewPager(ViewPager viewPage) {
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getActivity().getSupportFragmentManager());
        adapter.addFragment(new FragmentFavorite(), getString(R.string.title_activity_favorite));
        adapter.addFragment(new FragmentConnection(), getString(R.string.title_activity_connection));
        adapter.addFragment(new FragmentScan(), getString(R.string.title_activity_scan));
        viewPage.setAdapter(adapter);
    }


    /**
     * Pager adapter over two parallel lists: the page fragments and their tab titles.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter{
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches the
            // resumed state, so onResume of the other pages runs only once they become visible.
            super(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Appends to both lists at once, which keeps them the same length so that one position
         * indexes a fragment and its title alike.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

}
