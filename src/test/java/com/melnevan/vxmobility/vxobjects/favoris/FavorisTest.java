/*
 * Tests the static Favoris methods that store saved servers and notification settings in
 * SharedPreferences, using a Robolectric activity as the Context. Saved servers are indexed from
 * 0. registerFavoris with -1 appends and with an index replaces. checkFavoris gives the index or
 * -1, and getFavoris gives null when no URL and login match. Notified alarms are kept per server
 * and login as id_time strings, one for each alarm id.
 */
package com.melnevan.vxmobility.vxobjects.favoris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;

import com.melnevan.vxmobility.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What Favoris leaves in the app's SharedPreferences, read back as a later start of the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class FavorisTest {

    private static final String URL = "http://127.0.0.1:8080";

    /**
     * Built but not set up, since it is used only as a Context; Robolectric builds a fresh
     * application for each test, so preferences start empty.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @Test
    public void savedServersAreCountedAndFoundAgainByUrlAndLogin() {
        Favoris.registerFavoris(new Favoris(URL, "StandIn", "admin", "pw", "uk-admin"), -1, "Site", activity);
        Favoris.registerFavoris(new Favoris(URL, "StandIn", "guard", "", "uk-guard"), -1, "Site guard", activity);

        // the count the start screen reads to choose its first tab
        assertEquals(2, activity.getSharedPreferences(activity.getString(R.string.app_prefs_name), Context.MODE_PRIVATE)
                .getInt("nbfavoris", -1));
        Favoris guard = Favoris.getFavoris(URL, "guard", activity);
        assertEquals("uk-guard", guard.getUserKey());
        // guard was appended second, so it sits at index 1.
        assertEquals(1, Favoris.checkFavoris(guard, activity));
        assertNull(Favoris.getFavoris(URL, "nobody", activity));
        // A different port gives -1, so the URL takes part in the match.
        assertEquals(-1, Favoris.checkFavoris(new Favoris("http://127.0.0.1:9", "", "admin", "", ""), activity));
    }

    @Test
    public void aServerIsReplacedAtItsIndexAndRemovedWithoutGaps() {
        Favoris.registerFavoris(new Favoris(URL, "StandIn", "admin", "old", ""), -1, "Site", activity);
        Favoris.registerFavoris(new Favoris(URL, "StandIn", "guard", "", ""), -1, "Site guard", activity);
        // Index 0 replaces the admin entry in place instead of appending a third.
        Favoris.registerFavoris(new Favoris(URL, "StandIn", "admin", "new", ""), 0, "Renamed", activity);

        assertEquals("new", Favoris.getFavoris(URL, "admin", activity).getPass());
        Favoris.removeFavoris(0, activity);
        assertEquals(1, Favoris.getFavorisList(activity).size());
        // Removing index 0 moves guard from 1 to 0, leaving no gap.
        assertEquals(0, Favoris.checkFavoris(new Favoris(URL, "", "guard", "", ""), activity));
        assertNull(Favoris.getFavoris(URL, "admin", activity));
    }

    @Test
    public void notifiedAlarmsKeepOneEntryEachAndTheServerListFollowsTheSwitch() {
        // An empty string, not null, before anything is registered.
        assertEquals("", Favoris.getNotificationServerConnectionKey(URL, "admin", activity));
        Favoris.registerNotification(URL, "admin", true, activity);
        Favoris.registerNotification(URL, "admin", 3, "20240115103000", activity);
        // A second entry for alarm 3 replaces the first, so only the later time is kept.
        Favoris.registerNotification(URL, "admin", 3, "20240116080000", activity);
        Favoris.registerNotification(URL, "admin", 12, "00000000000000", activity);

        // The server list holds the URL joined to the login with a hyphen.
        assertEquals(Collections.singletonList(URL + "-admin"), Favoris.getNotificationServers(activity));
        assertEquals(new HashSet<>(Arrays.asList("3_20240116080000", "12_00000000000000")),
                Favoris.getNotificationAlarmsSet(URL, "admin", activity));
        Favoris.removeNotification(URL, "admin", 3, activity);
        assertEquals(Collections.singleton("12_00000000000000"), Favoris.getNotificationAlarmsSet(URL, "admin", activity));

        // Switching the only server off leaves notifications disabled overall.
        Favoris.registerNotification(URL, "admin", false, activity);
        assertFalse(Favoris.isNotificationEnable(activity));
    }
}
