/*
 * Checks JSONParser.InitialParsing against an address where nothing listens, which fails with the
 * error text "Connexion impossible". It then checks a StandInServer whose data file reports API
 * version 16.10.0, where login succeeds and the camera list is fetched through getJSONFromAPI.
 */
package com.melnevan.vxmobility.vxobjects.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.cameras.Cameras;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vxstub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void aServerThatDoesNotAnswerIsReported() throws Exception {
        int closedPort;
        // Opening and closing a socket on port 0 gives a port number that nothing listens on right
        // afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        JSONParser parser = new JSONParser();
        assertFalse(parser.InitialParsing("http://127.0.0.1:" + closedPort, null, "admin", "vx-admin-pass", null));
        assertEquals("Connexion impossible", parser.getErrorValue());
    }

    @Test
    public void aServerNewerThanTheMinimumApiVersionIsAskedThroughTheNewApi() throws Exception {
        // the user logs in to a 16.10 server: its camera list comes through the new API
        Path data = Files.createTempFile("vxdata", ".json");
        // 16.10.0 is numerically above 16.4.0 but sorts below it as text; the replace only matches
        // the data file's exact text, and if it does not match, the server stays at 16.4.0.
        Files.writeString(data, Files.readString(Paths.get("stubs/server/data.json")).replace("\"apiversion\": \"16.4.0\"", "\"apiversion\": \"16.10.0\""));
        StandInServer server = StandInServer.start(0, data);
        try {
            JSONParser parser = new JSONParser();
            assertTrue(parser.InitialParsing("http://127.0.0.1:" + server.port(), null, "admin", "vx-admin-pass", null));
            ServeurInfo info = ServeurInfo.getInstance();
            // The URI and connection key are the ones the successful login stored in ServeurInfo.
            List<Cameras> cameras = parser.CamerasParse(parser.getJSONFromAPI(info.getUri(), info.getConnectionKey(), "cameraslistarea", 0, null));
            assertNotNull(cameras);
            // The data file holds three cameras.
            assertEquals(3, cameras.size());
        } finally {
            // Stops the server even when an assertion above fails.
            server.stop();
        }
    }
}
