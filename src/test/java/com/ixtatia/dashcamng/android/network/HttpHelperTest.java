/*
 * Tests HttpHelper.post and HttpHelper.get against the camera rule's server and against a raw
 * socket. The outcome helper turns each asynchronous callback into one string, so every
 * expectation is a plain equality check. POST needs both status 200 and a usable body, while GET
 * accepts any 200. The last test has the server stop partway through a reply and expects an error
 * once the read times out.
 */
package com.ixtatia.dashcamng.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtatia.dashcamng.android.CameraRule;
import com.ixtatia.dashcamng.android.Idle;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    private static final String CAMERA = "http://dashcam.example";

    @Rule
    public CameraRule rule = new CameraRule();

    /**
     * Runs one request and gives "ok:<data>" or "error:<message>", as the callback was told.
     */
    private static String outcome(boolean post, String url, String params) {
        // The callback may run on another thread, hence the AtomicReference. The 30 s limit leaves
        // room for the 20 s read timeout in getFailsWhenTheReplyStops.
        AtomicReference<String> result = new AtomicReference<>();
        HttpHelper.ResponseCallback callback = new HttpHelper.ResponseCallback() {
            @Override
            public void onSuccess(String data) {
                result.set("ok:" + data);
            }

            @Override
            public void onError(String error) {
                result.set("error:" + error);
            }
        };
        // params are used only for POST; GET sends the URL as it is.
        if (post) {
            HttpHelper.post(url, params, callback);
        } else {
            HttpHelper.get(url, callback);
        }
        Idle.until(() -> result.get() != null, 30000);
        return result.get();
    }

    /**
     * POST: only a 200 with a body that starts with neither "Failed" nor "error" is a success,
     * and the body is handed on as it came; a refused connection is an error too.
     */
    @Test
    public void postSuccessNeedsStatus200AndAUsableBody() {
        // The leading space and trailing newline return unchanged in the expected result, which
        // shows that the body is not trimmed.
        rule.camera.settings().put("wifi_ap_ssid", " My Cam\n");
        assertEquals("ok: My Cam\n", outcome(true, CAMERA + "/req-get.cgi", "?wifi_ap_ssid"));
        rule.camera.settings().put("hw_version", "");
        // An empty value gives an empty body, which POST reports as an error even with status 200.
        assertEquals("error:error : response empty", outcome(true, CAMERA + "/req-get.cgi", "?hw_version"));
        assertEquals("error:error : response failed", outcome(true, CAMERA + "/req-cmd.cgi", "?unknown_command"));
        rule.camera.settings().put("wifi_ap_ssid", "error_cam");
        // A body that starts with "error" is handed to onError as the message itself.
        assertEquals("error:error_cam", outcome(true, CAMERA + "/req-get.cgi", "?wifi_ap_ssid"));
        assertEquals("error:error : network response : 404", outcome(true, CAMERA + "/other.cgi", "?settings"));
        rule.camera.stop();
        // The camera is stopped, so the connection fails; only the prefix is checked because the
        // rest of the message comes from the exception.
        assertTrue(outcome(true, CAMERA + "/req-cmd.cgi", "?photo_shot").startsWith("error:error : "));
    }

    /**
     * GET: a 200 is a success even with an empty body; other codes are errors.
     */
    @Test
    public void getSuccessIsAnyStatus200() throws Exception {
        // The file is created empty, so GET gets a 200 with no body and reports success with empty
        // data, "ok:".
        new File(rule.folder.getRoot(), "sd/empty.txt").createNewFile();
        assertEquals("ok:", outcome(false, CAMERA + "/sd/empty.txt", null));
        assertEquals("error:error : responseCode 404", outcome(false, CAMERA + "/sd/missing.txt", null));
    }

    /**
     * GET gives up (after the 20 s read timeout) on a camera that stops in the middle of a reply.
     */
    @Test
    public void getFailsWhenTheReplyStops() throws Exception {
        // Port 0 picks any free port and the backlog of 1 accepts a single client, bound to
        // loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread camera = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // The header promises 10 bytes but only the 2 bytes of "OK" are sent, so the
                    // client keeps waiting for the other 8 until its read times out.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nOK".getBytes());
                    // Reading until end of stream keeps the socket open, so the client sees a
                    // stalled reply rather than a closed connection.
                    while (socket.getInputStream().read() != -1) {
                        // holds the reply until the app closes the connection
                    }
                } catch (IOException ignored) {
                }
            });
            // A daemon thread cannot keep the JVM alive if accept or read never returns.
            camera.setDaemon(true);
            camera.start();
            assertTrue(outcome(false, "http://127.0.0.1:" + server.getLocalPort() + "/sd/a.txt", null)
                    .startsWith("error:error : "));
        }
    }
}
