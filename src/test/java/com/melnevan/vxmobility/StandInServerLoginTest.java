package com.melnevan.vxmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.alarmsareas.Alarms;
import com.melnevan.vxmobility.vxobjects.cameras.Cameras;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vxstub.StandInServer;

/** The app's own login and list requests against the stand-in server; the lists follow its data file. */
@RunWith(RobolectricTestRunner.class)
public class StandInServerLoginTest {

    private StandInServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0, Paths.get("stubs/server/data.json"));
        url = "http://127.0.0.1:" + server.port();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theAppLogsInAndReadsTheCamerasAndAlarmsOfTheDataFile() {
        JSONParser parser = new JSONParser();
        assertTrue(parser.InitialParsing(url, null, "admin", "vx-admin-pass", null));
        ServeurInfo info = ServeurInfo.getInstance();
        String key = info.getConnectionKey();
        assertFalse(key.isEmpty());
        assertEquals("uk-admin-5f1c", info.getUserKey());
        assertEquals("127.0.0.1", info.getServeur());
        assertEquals(String.valueOf(server.port()), info.getPort());

        List<Cameras> cameras = parser.CamerasParse(parser.getJSONFromAPI(url, key, JSONParser.JSON_CAMERASLISTAREA, 0, null));
        List<String> names = new ArrayList<>();
        for (Cameras c : cameras) names.add(c.getId() + " " + c.getName());
        assertEquals("[1 Entrance, 2 Parking, 3 Warehouse]", names.toString());
        assertTrue(cameras.get(0).isPtz());
        assertEquals(2, cameras.get(0).getStreams().size());

        server.addAlarmLog(12, "20240116070000", "20240116070010");
        List<String> alarms = new ArrayList<>();
        for (Object o : parser.AlarmsParse(parser.getJSONFromAPI(url, key, JSONParser.JSON_ALARMSLISTAREA, 0, null), true)) {
            Alarms a = (Alarms) o;
            alarms.add(a.getId() + " " + a.getName() + " " + a.getLastAlarm());
        }
        assertEquals("[3 Door 20240115141210, 7 Parking motion 20240115093000, 12 Fire panel 20240116070000]", alarms.toString());

        // a key the server never issued gets an error inside the answer, and no list
        assertNotNull(parser.errorParse(parser.getJSONFromAPI(url, "not-a-session", JSONParser.JSON_CAMERASLISTAREA, 0, null)));
        assertNull(parser.CamerasParse(parser.getJSONFromAPI(url, "not-a-session", JSONParser.JSON_CAMERASLISTAREA, 0, null)));
    }
}
