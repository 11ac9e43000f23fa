package com.melnevan.vxmobility.vxobjects.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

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
