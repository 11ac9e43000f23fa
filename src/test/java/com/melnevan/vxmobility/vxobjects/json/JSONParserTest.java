/*
 * Tests JSONParser on list answers built by hand. The API version in the ServeurInfo singleton is
 * reset to 16.4.0 before each test, because whether the recording flag is required depends on it.
 */
package com.melnevan.vxmobility.vxobjects.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnevan.vxmobility.vxobjects.Profiles;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.Stream;
import com.melnevan.vxmobility.vxobjects.alarmsareas.Alarms;
import com.melnevan.vxmobility.vxobjects.areas.Areas;
import com.melnevan.vxmobility.vxobjects.cameras.Cameras;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The list answers of cameraslistarea / alarmslistarea, shaped as the server sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

    /**
     * Left without its closing brace, so each test appends its own remaining fields and the
     * closing "}". Stream ids come both as a string ("video1") and as a number (2).
     */
    private static final String CAMERA = "{\"id\":\"1\",\"name\":\"Entrance\",\"connected\":\"1\",\"ptzon\":1,"
            + "\"videostreams\":[{\"id\":\"video1\",\"codec\":\"MJPEG\",\"codecsize\":\"640x480\"},"
            + "{\"id\":2,\"codec\":\"H264\",\"codecsize\":\"1920x1080\"}],"
            + "\"videoprofiles\":[{\"id\":\"video2\",\"profile\":\"LAN\",\"fps\":\"25\"}]";

    private final JSONParser parser = new JSONParser();

    @Before
    public void newServer() {
        // The singleton keeps its value across tests, and one test lowers it to 16.3.6, so it has
        // to be reset here.
        ServeurInfo.getInstance().setApiVersion("16.4.0");
    }

    @Test
    public void camerasComeWithTheirStreamsAndProfiles() throws Exception {
        List<Cameras> cameras = parser.CamerasParse(new JSONObject("{\"cameras\":[" + CAMERA + ",\"recording\":\"1\"}]}"));

        Cameras camera = cameras.get(0);
        assertEquals(1, camera.getRecording());
        assertTrue(camera.isPtz());
        // The second stream, whose id was sent as the number 2.
        Stream hd = camera.getStreams().get(1);
        assertEquals(2, hd.getId());
        assertEquals("1920x1080", hd.getCodecsize());
        Profiles lan = camera.getProfiles().get(0);
        // The profile sent as "video2" is read back with the id "2".
        assertEquals("2", lan.getId());
        assertEquals("LAN", lan.getProfile());
    }

    @Test
    public void onlyANewServerMustSendTheRecordingFlag() throws Exception {
        JSONObject noRecording = new JSONObject("{\"cameras\":[" + CAMERA + "}]}");
        // At 16.4.0 a camera without the recording field makes the whole parse return null, while
        // at 16.3.6 the same answer gives one camera.
        assertNull(parser.CamerasParse(noRecording));

        ServeurInfo.getInstance().setApiVersion("16.3.6");
        assertEquals(1, parser.CamerasParse(noRecording).size());
    }

    @Test
    public void areasKeepTheirCamerasAndAlarmsOnly() throws Exception {
        // The door entry is dropped; only camera and alarm objects go into the area's lists.
        List<Areas> areas = parser.ZoneParse(new JSONObject("{\"areas\":[{\"id\":\"4\",\"name\":\"Hall\",\"content\":["
                + "{\"objecttype\":\"camera\",\"objectid\":\"1\"},{\"objecttype\":\"alarm\",\"objectid\":\"3\"},"
                + "{\"objecttype\":\"door\",\"objectid\":\"9\"}]}]}"), null);

        Areas hall = areas.get(0);
        assertEquals(4, hall.getId());
        assertEquals("[1]", hall.getCamList().toString());
        assertEquals("[3]", hall.getAlarmList().toString());
        // An area without a content array makes the parse return null.
        assertNull(parser.ZoneParse(new JSONObject("{\"areas\":[{\"id\":\"4\",\"name\":\"Hall\"}]}"), null));
    }

    @Test
    public void alarmsWithoutCameraNeedTheParseWithoutAssociation() throws Exception {
        JSONObject json = new JSONObject("{\"alarms\":[{\"id\":\"3\",\"name\":\"Door\",\"status\":\"1\","
                + "\"last_alarm\":\"00000000000000\",\"last_alarmlog\":\"00000000000000\"}]}");

        // With the flag true, an alarm without a camera field makes the parse return null; with
        // false, it yields the alarm with no associated camera.
        assertNull(parser.AlarmsParse(json, true));
        List<Alarms> alarms = parser.AlarmsParse(json, false);
        assertNull(alarms.get(0).getAssociatedCamera());
    }
}
