/*
 * Robolectric tests place FragmentAdvanced alone in a plain AppCompatActivity, logged in to a
 * StandInServer through JSONParser, and check its tabs. login sets the session and the VPN flag,
 * show() adds the fragment, and each tab is opened by its ViewPager index while waitUntil polls
 * until its rows are bound. texts and switchAt read the bound rows, and the server's own getters
 * confirm what a switch click wrote there. Tests also cover a first read with the server down, a
 * reply that arrives after the screen is gone, and tabs dropped by flags or user rights. stop()
 * destroys the activity before stopping the server.
 */
package com.melnevan.vxmobility.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.informations.VPN_Informations;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import vxstub.StandInServer;

/** The "more" screen's tabs against the stand-in server, logged in through the app's own parser. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp") // tall enough to lay out every row
public class FragmentAdvancedTest {

    private StandInServer server;
    private ActivityController<AppCompatActivity> controller;
    private ViewPager pager;
    private View screen;

    /** Logs in, then sets the VPN flag as the connected screen does (VPN_Informations.check_vpn_error). */
    private void login(String login, String pass) throws Exception {
        server = StandInServer.start(0, Paths.get("stubs/server/data.json"));
        assertTrue(new JSONParser().InitialParsing("http://127.0.0.1:" + server.port(), null, login, pass, null));
        // The VPN tab depends on this flag, which the login alone does not set.
        ServeurInfo.getInstance().setVXvpn(new VPN_Informations().check_vpn_error() ? "1" : "0");
    }

    private void show() {
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = controller.get();
        FrameLayout container = new FrameLayout(activity);
        // The fragment transaction needs the container's id to place the fragment.
        container.setId(View.generateViewId());
        activity.setContentView(container);
        FragmentAdvanced fragment = new FragmentAdvanced();
        // commitNow adds the fragment synchronously, so getView() is ready on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
        screen = fragment.getView();
        pager = screen.findViewById(R.id.fragment_advanced_viewpager);
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy(); // no polling is left for the next test
        if (server != null) server.stop();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls the same way as the connected-screen tests: 400 rounds of 50 ms, each after idling
        // the main looper.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) { // 20 s at most
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<String> tabs() {
        TabLayout tabLayout = screen.findViewById(R.id.fragment_advanced_tabs);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++)
            out.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        return out;
    }

    /** Shows tab `position` and waits until its list has `rows` rows laid out. */
    private RecyclerView tab(int position, int recycler_id, int rows) throws InterruptedException {
        pager.setCurrentItem(position, false);
        waitUntil(() -> {
            RecyclerView list = pager.findViewById(recycler_id);
            // Also requires the last row to be bound, so every row can be read; the tall screen in
            // Config lets all of them lay out.
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                    && list.findViewHolderForAdapterPosition(rows - 1) != null;
        });
        return pager.findViewById(recycler_id);
    }

    /** Leaves tab `position` and comes back, as a user does, until its list is read again. */
    private RecyclerView reread(int position, int recycler_id, int rows) throws InterruptedException {
        // Remembers the current adapter, since a fresh read installs a new one.
        RecyclerView.Adapter<?> before = ((RecyclerView) pager.findViewById(recycler_id)).getAdapter();
        pager.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        // Coming back waits for the row count, then for a new adapter; the second tab call makes
        // sure the new rows are bound too.
        tab(position, recycler_id, rows);
        waitUntil(() -> ((RecyclerView) pager.findViewById(recycler_id)).getAdapter() != before);
        return tab(position, recycler_id, rows);
    }

    /** Shows the eRec tab and waits until it shows `status`; returns its switch. */
    private Switch erec(String status) throws InterruptedException {
        // Index 4 is the eRec tab when all five tabs are present.
        pager.setCurrentItem(4, false);
        waitUntil(() -> pager.findViewById(R.id.textView_status_value) != null
                && status.contentEquals(((TextView) pager.findViewById(R.id.textView_status_value)).getText()));
        return pager.findViewById(R.id.rec_switch);
    }

    private static List<String> texts(RecyclerView list, int... ids) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            for (int id : ids) {
                TextView text = list.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
                // Header and item rows hold different ids, so an id missing from a row is skipped.
                if (text != null) out.add(text.getText().toString());
            }
        return out;
    }

    private static Switch switchAt(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private String string(int id) {
        return screen.getContext().getString(id);
    }

    @Test
    public void eachTabListsWhatTheServerHolds() throws Exception {
        login("admin", "vx-admin-pass");
        show();
        assertEquals(List.of(string(R.string.area_infos), string(R.string.area_confidentiality), string(R.string.area_agents),
                string(R.string.area_vpn), string(R.string.area_erec)), tabs());

        // Thirteen rows of headers and server data; only some of their values are checked.
        List<String> info = texts(tab(0, R.id.recycler_infoserv, 13), R.id.txtHeader, R.id.info_serv_name, R.id.info_serv_data);
        assertTrue(info.toString(), info.containsAll(List.of(string(R.string.infoserv_title_state), string(R.string.infoserv_title_system_health),
                "OK", "800 kb/s", "CONNECTED", "0.3", "35%", "STANDIN-0001", "16.4.0", "Stand-in")));

        RecyclerView confidentiality = tab(1, R.id.recycler_confidentiality, 2);
        assertEquals(List.of(string(R.string.str_confidentiality_net_access), string(R.string.str_confidentiality_net_access_and_videostream)),
                texts(confidentiality, R.id.confidentiality_name));
        assertTrue(switchAt(confidentiality, 0, R.id.confidentiality_switch).isChecked());

        RecyclerView agents = tab(2, R.id.recycler_agents, 5);
        assertEquals(List.of(string(R.string.area_agents_security), "Night", "Weekend", string(R.string.area_agents_monitoring), "Heartbeat"),
                texts(agents, R.id.txtHeader, R.id.agent_name));
        // Position 0 is the "security" header, so 1 and 2 are the agents "Night" and "Weekend".
        assertTrue(switchAt(agents, 1, R.id.agent_switch).isChecked());
        assertFalse(switchAt(agents, 2, R.id.agent_switch).isChecked());

        RecyclerView vpn = tab(3, R.id.recycler_vpnstate, 2);
        assertEquals(List.of("Site A", "OK", "Site B", "DISCONNECTED"), texts(vpn, R.id.info_vpn_state_name, R.id.info_vpn_state_data));
        // The VPN bandwidth is shown in brackets.
        assertEquals("[2.5 MB/s]", texts(vpn, R.id.info_vpn_state_bandwidth).get(0));

        assertFalse(erec("OFF").isChecked());
    }

    @Test
    public void eachSwitchChangesTheServerAndTheNextReadShowsIt() throws Exception {
        login("admin", "vx-admin-pass");
        show();

        RecyclerView confidentiality = tab(1, R.id.recycler_confidentiality, 2);
        // Clicking the second option writes it to the server at once.
        switchAt(confidentiality, 1, R.id.confidentiality_switch).performClick();
        assertEquals("novideostream", server.masterControl());
        // a pull to refresh shows the server's setting and changes nothing
        SwipeRefreshLayout refresh = pager.findViewById(R.id.swipeRefreshLayout_confidentiality);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        ShadowLooper.idleMainLooper();
        // After the refresh both switches follow the server's setting.
        assertFalse(switchAt(confidentiality, 0, R.id.confidentiality_switch).isChecked());
        assertFalse(switchAt(confidentiality, 1, R.id.confidentiality_switch).isChecked());
        assertEquals("novideostream", server.masterControl());

        // Turns "Weekend", agent position 2, on.
        switchAt(tab(2, R.id.recycler_agents, 5), 2, R.id.agent_switch).performClick();
        assertEquals("on", server.agentStatus(2));
        assertTrue(switchAt(reread(2, R.id.recycler_agents, 5), 2, R.id.agent_switch).isChecked());

        erec("OFF").performClick();
        // The click turns recording on, and the tab then shows ON.
        assertTrue(erec("ON").isChecked());
        assertEquals("on", server.erecStatus());
        pager.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        // Leaving the tab and returning still shows the server's state.
        assertTrue(erec("ON").isChecked());
    }

    @Test
    public void confidentialityFirstReadWithTheServerDownFillsOnAPull() throws Exception {
        login("admin", "vx-admin-pass");
        show();
        // The port is kept so the server can come back at the same URL.
        int port = server.port();
        server.stop();
        pager.setCurrentItem(1, false);
        waitUntil(() -> pager.findViewById(R.id.recycler_confidentiality) != null
                && pager.findViewById(R.id.recycler_confidentiality).getVisibility() == View.VISIBLE);
        // The failed first read leaves the list visible but without an adapter.
        assertEquals(null, ((RecyclerView) pager.findViewById(R.id.recycler_confidentiality)).getAdapter());

        server = StandInServer.start(port, Paths.get("stubs/server/data.json"));
        // Logs in again, since the new server instance needs a fresh session.
        assertTrue(new JSONParser().InitialParsing("http://127.0.0.1:" + port, null, "admin", "vx-admin-pass", null));
        SwipeRefreshLayout refresh = pager.findViewById(R.id.swipeRefreshLayout_confidentiality);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        tab(1, R.id.recycler_confidentiality, 2);
    }

    @Test
    public void anERecAnswerThatComesAfterTheUserLeftIsDropped() throws Exception {
        login("admin", "vx-admin-pass");
        show();
        Switch rec = erec("OFF");
        // Waits for the page's first two reads before testing a late answer.
        waitUntil(() -> server.erecReads() >= 2); // the page's first two reads (timer and resume) end
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        int reads;
        // The click and the teardown happen while this thread holds the server's lock, and the
        // read count is taken then too.
        synchronized (server) { // the server answers once the screen is gone
            rec.performClick();
            controller.pause().stop().destroy();
            controller = null;
            reads = server.erecReads();
        }
        // The server does apply the change once it answers.
        waitUntil(() -> "on".equals(server.erecStatus()));
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);
        // No read has been made since the screen was destroyed.
        assertEquals(reads, server.erecReads()); // and no polling started
    }

    @Test
    public void aTabIsOfferedOnlyWhenItsFlagAndTheUsersRightAllowIt() throws Exception {
        login("guard", "guard-pass");
        // Set by hand, as the login sets it for a server without agents.
        ServeurInfo.getInstance().setVXagent("0"); // as the login sets it for a server without agents
        show();
        // guard lacks the sysstat right, and the agents flag is off
        assertEquals(List.of(string(R.string.area_confidentiality),
                string(R.string.area_vpn), string(R.string.area_erec)), tabs());
    }
}
