package com.melnevan.vxmobility.vxobjects.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.melnevan.vxmobility.vxobjects.ServeurInfo;

import java.net.ServerSocket;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vxstub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void noSession() {
        ServeurInfo.getInstance().setConnectionKey(null);
    }

    @Test
    public void aRefusedLoginOpensNoSessionAndTellsTheServersReason() throws Exception {
        StandInServer server = StandInServer.start(0, Paths.get("stubs/server/data.json"));
        try {
            JSONParser parser = new JSONParser();
            assertFalse(parser.InitialParsing("http://127.0.0.1:" + server.port(), null, "admin", "wrong", null));
            assertEquals("Connection error on StandIn : Bad login\n serveur block : 0", parser.getErrorValue());
            assertNull(ServeurInfo.getInstance().getConnectionKey());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aServerThatDoesNotAnswerIsReported() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        JSONParser parser = new JSONParser();
        assertFalse(parser.InitialParsing("http://127.0.0.1:" + closedPort, null, "admin", "vx-admin-pass", null));
        assertEquals("Connexion impossible", parser.getErrorValue());
    }
}
