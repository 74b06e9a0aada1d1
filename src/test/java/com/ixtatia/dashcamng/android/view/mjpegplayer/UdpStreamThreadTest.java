/*
 * Acts as the camera for UdpStreamThread over a real UDP socket on port 9090. The thread sends its
 * request first, the test answers with frames split into datagrams, and a proxy SurfaceHolder
 * records the thread's frameWidth each time a canvas is locked. frame copies the header layout the
 * thread parses, so the first test pins which frames get assembled and drawn. The second test pins
 * that a camera that sends nothing is reported through stateListener.
 */
package com.ixtatia.dashcamng.android.view.mjpegplayer;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;

import android.view.SurfaceHolder;
import android.view.View;

import com.ixtatia.dashcamng.android.Idle;
import com.ixtatia.dashcamng.android.TestMedia;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Frame assembly of the live stream, against a camera scripted on dashcam.example:9090.
 */
@RunWith(RobolectricTestRunner.class)
public class UdpStreamThreadTest {
    /**
     * The stream thread writes to this list while the test thread reads it, so a copy-on-write
     * list is used.
     */
    private final List<Integer> drawn = new CopyOnWriteArrayList<>();
    private DatagramSocket camera;
    private SocketAddress client;

    private void send(byte[] data, int offset, int length) throws Exception {
        camera.send(new DatagramPacket(data, offset, length, client));
        Thread.sleep(1);
    }

    /**
     * Sends the first {@code length} bytes of a frame as the camera does: a header datagram with
     * "--jpeg--", the announced length as little-endian int32 and up to 1012 bytes, then the rest
     * in datagrams of 1024 bytes.
     */
    private void frame(byte[] jpeg, int length) throws Exception {
        // Worked example for a 3000-byte frame: one 1024-byte datagram (12 header bytes plus
        // 1012), then datagrams of 1024 and 964 bytes. The header always announces jpeg.length,
        // even when fewer bytes are sent.
        int first = Math.min(1012, length);
        ByteBuffer header = ByteBuffer.allocate(12 + first).order(ByteOrder.LITTLE_ENDIAN);
        header.put("--jpeg--".getBytes(US_ASCII)).putInt(jpeg.length).put(jpeg, 0, first);
        send(header.array(), 0, header.capacity());
        for (int offset = first; offset < length; offset += 1024) {
            send(jpeg, offset, Math.min(1024, length - offset));
        }
    }

    @Test
    public void drawsEachFrameWhoseBytesMatchItsAnnouncedLength() throws Exception {
        camera = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("dashcam.example"), 9090));
        camera.setSoTimeout(10000);
        // An array holder lets the proxy's lambda reach the thread, which is created only after
        // the proxy.
        UdpStreamThread[] thread = new UdpStreamThread[1];
        // records the width of every frame that reaches the surface
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("lockCanvas")) {
                        // The width is read by reflection at lockCanvas time, which tells which
                        // frame was being drawn.
                        drawn.add((Integer) TestMedia.field(thread[0], "frameWidth"));
                    }
                    return null;
                });
        // The receive timeout set above keeps the test from hanging if the thread never sends its
        // request.
        thread[0] = new UdpStreamThread(holder, true, new View(RuntimeEnvironment.getApplication()), "dashcam.example");
        try {
            thread[0].start();
            DatagramPacket request = new DatagramPacket(new byte[64], 64);
            camera.receive(request);
            // The thread opens the stream by sending live=0.
            assertEquals("live=0", new String(request.getData(), 0, request.getLength(), US_ASCII));
            // Frames are sent back to the address the request came from, which is the thread's own
            // socket.
            client = request.getSocketAddress();

            byte[] small = TestMedia.jpeg(40, 30);
            byte[] large = TestMedia.jpeg(64, 48);
            byte[] rear = TestMedia.jpeg(32, 24);
            frame(small, small.length);
            frame(large, large.length);
            // bytes beyond the announced length are dropped
            send(new byte[100], 0, 100);
            // a frame that falls short of its length is dropped
            frame(rear, rear.length - 500);
            // The dropped short frame must not stop the next full frame from being drawn.
            frame(small, small.length);
            // the next header ends the last frame
            frame(large, 0);
            Idle.until(() -> drawn.size() >= 3, 10000);
            // Only the first three draws are compared: the small frame, the large one, and the
            // small one again, with the 32-pixel frame never drawn.
            assertEquals(List.of(40, 64, 40), drawn.subList(0, 3));
        } finally {
            // stopStream and close in finally end the thread and free the port even when an
            // assertion fails.
            thread[0].stopStream();
            camera.close();
        }
    }

    @Test
    public void reportsAnErrorWhenTheCameraSendsNothing() throws Exception {
        camera = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("dashcam.example"), 9090));
        camera.setSoTimeout(10000);
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> null);
        UdpStreamThread thread = new UdpStreamThread(holder, true, new View(RuntimeEnvironment.getApplication()), "dashcam.example");
        List<Integer> states = new CopyOnWriteArrayList<>();
        // The listener gets ConnectionState ordinals as ints.
        thread.stateListener = states::add;
        try {
            thread.start();
            // Waiting for the request makes sure the thread is running; after that the camera
            // sends nothing back.
            camera.receive(new DatagramPacket(new byte[64], 64));
            // The longer wait leaves time for the thread to give up on its own.
            Idle.until(() -> !states.isEmpty(), 30000);
            // Exactly one state is expected, with no other state reported before the error.
            assertEquals(List.of(LiveViewUDP.ConnectionState.CONNECTION_ERROR.ordinal()), states);
        } finally {
            thread.stopStream();
            camera.close();
        }
    }
}
