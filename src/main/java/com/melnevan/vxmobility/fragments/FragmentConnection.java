/*
 * The screen's two buttons lead to connect or vxhub_login, and both run their network work through
 * run_with_dialog on a new thread while a loading dialog stays up. The workers report back through
 * show_error, which writes into that dialog, or through connected, which saves a favourite and
 * opens NavigationConnectedActivity on the UI thread. The hub path has a fixed order: vxhub_login
 * fetches the lists, a TabbedDialog picks an entry, vxhub_connect asks the hub for a redirect, and
 * only then does connected run. All paths share the ServeurInfo singleton, whose name, key and
 * cloud host are set before or during the login that connected reads from.
 */
package com.melnevan.vxmobility.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.activity.NavigationConnectedActivity;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VXConnection;
import com.melnevan.vxmobility.vxobjects.VXVideosystem;
import com.melnevan.vxmobility.vxobjects.favoris.Favoris;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;
import com.melnevan.vxmobility.vxobjects.tabbeddialog.TabbedDialog;

import org.json.JSONObject;

import java.util.List;

/**
 * The connection tab: server address, https switch, port, login and password. "Connect" logs in
 * on the server, saves it as a favourite and opens the connected screens; "VX Hub" logs in on a
 * hub, lets the user choose one of its servers or systems, and connects to it through the hub.
 */
public class FragmentConnection extends Fragment {

    /**
     * The five inputs are bound once in onCreateView and read again at each click, so edits made
     * after a failed attempt are used on the next one.
     */
    private EditText serveur_text;
    private Switch switch_connexion;
    private EditText port_text;
    private EditText login_text;
    private EditText password_text;

    /**
     * Replaced at each run_with_dialog call, so show_error and connected act on the dialog of the
     * latest attempt.
     */
    private Dialog dialog_cnx;
    private TextView dialog_text;

    public FragmentConnection() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View selfView = inflater.inflate(R.layout.detail_fragment_connection, container, false);

        // These lookups must finish before any click, because server_value, protocol and the login
        // fields are all read from them.
        serveur_text = (EditText) selfView.findViewById(R.id.serveur_text);
        switch_connexion = (Switch) selfView.findViewById(R.id.switch_connexion);
        port_text = (EditText) selfView.findViewById(R.id.port_text);
        login_text = (EditText) selfView.findViewById(R.id.login_text);
        password_text = (EditText) selfView.findViewById(R.id.password_text);

        selfView.findViewById(R.id.button_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect();
            }
        });
        selfView.findViewById(R.id.button_vxhub).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vxhub_login();
            }
        });
        return selfView;
    }

    /**
     * "host" or "host:port" as typed, without the protocol.
     */
    private String server_value() {
        // Both parts are trimmed, so a port of only spaces counts as empty.
        String serveur = serveur_text.getText().toString().trim();
        String port = port_text.getText().toString().trim();
        // For example "cam1" with port "8080" gives "cam1:8080", and "cam1" with an empty port
        // gives "cam1".
        return port.isEmpty() ? serveur : serveur + ":" + port;
    }

    private String protocol() {
        return switch_connexion.isChecked() ? "https" : "http";
    }

    /**
     * Shows dialog_connect and runs the job on a thread; Cancel closes the dialog and interrupts it.
     */
    private void run_with_dialog(Runnable job) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialog_view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_connect, null);
        ((TextView) dialog_view.findViewById(R.id.title)).setText(R.string.connection);
        dialog_text = (TextView) dialog_view.findViewById(R.id.text);
        dialog_text.setText(R.string.loading);
        builder.setView(dialog_view);
        // Not cancelable, so the Cancel button is the only way out, and it is the path that also
        // interrupts the worker.
        builder.setCancelable(false);
        dialog_cnx = builder.create();

        // Built before the Cancel listener so the listener can reach this thread, and started only
        // after show so the worker never writes into a dialog that is not up yet.
        final Thread cnxThread = new Thread(job);
        ((Button) dialog_view.findViewById(R.id.buttonCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An interrupt only sets the worker's flag; connected and vxhub_login check that
                // flag before acting, so a cancelled login opens no screen.
                if (cnxThread.isAlive())
                    cnxThread.interrupt();
                dialog_cnx.cancel();
            }
        });
        dialog_cnx.show();
        cnxThread.start();
    }

    /**
     * Leaves the dialog up with the error in place of "loading".
     */
    private void show_error(final String error) {
        // A detached fragment has no activity, so the error is dropped instead of posted.
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because the worker cannot touch the view, and it leaves
                // the dialog open so the user can read the error and press Cancel.
                dialog_text.setText(error);
            }
        });
    }

    private void connect() {
        final String value = server_value();
        final String proto = protocol();
        final String login = login_text.getText().toString();
        final String pass = password_text.getText().toString();

        // A new server: its name comes from the login answer, and it is not reached through a hub.
        ServeurInfo.getInstance().setServName(null);
        ServeurInfo.getInstance().set_favoris_clood_hostname(null);

        run_with_dialog(new Runnable() {
            @Override
            public void run() {
                JSONParser jsonparser = new JSONParser();
                // Without a key (null) and with the typed password and chosen protocol; on false
                // the parser's own error text replaces "loading".
                if (jsonparser.InitialParsing(value, null, login, pass, proto)) {
                    connected(login);
                } else {
                    show_error(jsonparser.getErrorValue());
                }
            }
        });
    }

    /**
     * Saves the server the login reached as a favourite (with its user key, no password) and opens
     * the connected screens.
     */
    private void connected(final String login) {
        final Context context = getActivity();
        // Stops here when the fragment is gone or the user pressed Cancel, so no favourite is
        // saved for an abandoned login.
        if (context == null || Thread.currentThread().isInterrupted())
            return;
        ServeurInfo info = ServeurInfo.getInstance();
        // The favourite is built from what ServeurInfo holds after the login, with an empty
        // password so only the user key is kept.
        Favoris favori = new Favoris(info.getUri(), info.getServName(), login, "", info.getUserKey());
        info.setServeur_actuel(favori);
        info.setLogin(login);
        Favoris.registerFavoris(favori, Favoris.checkFavoris(favori, getActivity()), info.getServName(), getActivity());
        Logger.e(false, "FragmentConnection", "connected to " + info.getUri());

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog_cnx.cancel();
                // Cancels the loading dialog first so it does not stay over the new screen.
                startActivityForResult(new Intent(context, NavigationConnectedActivity.class), 0);
            }
        });
    }

    private void vxhub_login() {
        final String hub_uri = protocol() + "://" + server_value();
        final String login = login_text.getText().toString();
        final String pass = password_text.getText().toString();

        run_with_dialog(new Runnable() {
            @Override
            public void run() {
                final JSONParser jsonparser = new JSONParser();
                JSONObject hub = jsonparser.initialVXHubParsing(hub_uri, null, login, pass, protocol());
                // Both lists are parsed only when the hub answered; a null list from either parse
                // is treated like a failed login below.
                final List<VXConnection> connections = hub == null ? null : jsonparser.vxconnections_parse(hub);
                final List<VXVideosystem> systems = hub == null ? null : jsonparser.vxvideosystems_parse(hub);
                if (connections == null || systems == null) {
                    // With no answer at all the message is fixed; otherwise the hub's "vxcore_err"
                    // text is shown.
                    show_error(hub == null ? "Connexion impossible" : "Connection error : " + hub.optString("vxcore_err"));
                    return;
                }
                // The names keep the order of their lists, so the position the dialog reports
                // indexes connections and systems directly.
                final String[] connection_names = new String[connections.size()];
                for (int i = 0; i < connections.size(); i++)
                    connection_names[i] = connections.get(i).get_name();
                final String[] system_names = new String[systems.size()];
                for (int i = 0; i < systems.size(); i++)
                    system_names[i] = systems.get(i).get_name();

                // Checked again after parsing, because Cancel may have been pressed while the hub
                // was answering.
                if (getActivity() == null || Thread.currentThread().isInterrupted())
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loading dialog is closed before the choice dialog opens;
                        // vxhub_connect will show a fresh one.
                        dialog_cnx.cancel();
                        TabbedDialog choice = new TabbedDialog();
                        choice.set_str_connection_list_array(connection_names);
                        choice.set_str_systems_list_array(system_names);
                        choice.setDataListener(new TabbedDialog.TabbedDialogDataListener() {
                            @Override
                            public void OnSelectedItem(String fragment_name, int position, String name) {
                                choice.dismiss();
                                VXConnection chosen = null;
                                // On the servers tab the position picks the connection itself; on
                                // the systems tab the connection is the one whose id matches the
                                // system's serveur id, the last match winning if several do.
                                if (fragment_name.equals(getString(R.string.str_connection_tab_servers))) {
                                    chosen = connections.get(position);
                                } else {
                                    for (VXConnection c : connections)
                                        if (c.get_id().equals(systems.get(position).get_serveur_id()))
                                            chosen = c;
                                }
                                // When no connection matches the chosen system, the choice is
                                // silently dropped and nothing happens.
                                if (chosen != null)
                                    vxhub_connect(hub_uri, chosen, login, pass);
                            }
                        });
                        choice.show(getChildFragmentManager(), "vxhub");
                    }
                });
            }
        });
    }

    /**
     * Asks the hub to open the chosen server, then logs in there with the key the hub hands back.
     * The hub's user key stays the user key, and the hub is kept as the favourite's cloud host.
     */
    private void vxhub_connect(final String hub_uri, final VXConnection chosen, final String login, final String pass) {
        // Set on the UI thread before the worker starts, so the name is in place when connected
        // builds the favourite.
        ServeurInfo.getInstance().setServName(chosen.get_name());
        run_with_dialog(new Runnable() {
            @Override
            public void run() {
                JSONParser jsonparser = new JSONParser();
                // The hub is given the chosen connection's id and answers with where and how to
                // log in on that server.
                JSONObject redirect = jsonparser.initialVXHubConnect(hub_uri, "/vxhub2/vxhubconnect.php?id=" + chosen.get_id(), login, pass);
                // An empty or missing redirect key is an error even when the hub answered, since
                // the next login needs that key.
                if (redirect == null || redirect.optString("server_redirect_key").isEmpty()) {
                    show_error(redirect == null ? "Connexion impossible" : "Connection error : " + redirect.optString("vxcore_err"));
                    return;
                }
                String host = redirect.optString("server_redirect_hostname");
                // The hub's key is stored before the server login, and the hub address is kept as
                // the cloud host of the favourite that connected will save.
                ServeurInfo.getInstance().setUserKey(redirect.optString("user_autokey"));
                ServeurInfo.getInstance().set_favoris_clood_hostname(hub_uri);
                // The server address is host:port from the redirect; the protocol is left null
                // when the host already has one, and forced to https otherwise, and the key
                // replaces the password.
                if (jsonparser.InitialParsing(host + ":" + redirect.optString("server_redirect_port"),
                        redirect.optString("server_redirect_key"), login, null, host.contains("://") ? null : "https")) {
                    connected(login);
                } else {
                    show_error(jsonparser.getErrorValue());
                }
            }
        });
    }
}
