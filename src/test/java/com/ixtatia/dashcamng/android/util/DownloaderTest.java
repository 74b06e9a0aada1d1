/*
 * Exercises Downloader and MediaFileManager on files that CameraRule's camera serves from a
 * temporary SD folder, on a local HTTP server, and on a media store that fails every write.
 * Downloads run in the background, so each test waits either for the listener's onFinished or,
 * when no listener is given, for the AsyncTask in currentTask to finish. Only then does it look
 * into the folders from StoragePaths. The listener puts status strings and progress integers into
 * one list in the order they arrive, so a test can check both the n / total steps and the progress
 * values.
 */
package com.ixtatia.dashcamng.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.ixtatia.dashcamng.android.CameraRule;
import com.ixtatia.dashcamng.android.Idle;
import com.ixtatia.dashcamng.android.TestMedia;
import com.ixtatia.dashcamng.android.model.FileInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    @Rule
    public CameraRule rule = new CameraRule();

    /**
     * The name may hold a path, but the URL keeps only the part after the last slash, so ../X
     * still points at a file the camera serves.
     */
    private static FileInfo file(String name) {
        FileInfo file = new FileInfo();
        file.setName(name);
        file.setUrl("http://dashcam.example/sd/" + name.substring(name.lastIndexOf('/') + 1));
        return file;
    }

    /**
     * Adds each status and progress value to told, and gives the finished names (none for
     * report downloads) to finished.
     */
    private static Downloader.DownloadListener listener(List<Object> told, AtomicReference<List<String>> finished) {
        return new Downloader.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                told.add(progress);
            }

            @Override
            public void onStatus(String status) {
                told.add(status);
            }

            @Override
            public void onFinished(List<String> names) {
                // A null list from report downloads becomes an empty one, so the value set is
                // never null and the wait ends.
                finished.set(names == null ? List.of() : names);
            }
        };
    }

    /**
     * A failed file does not stop the queue and is not reported as downloaded, a name that leaves
     * the download folder is refused, and the "n / total" status leaves rear photos out.
     */
    @Test
    public void goesOnPastFailedFilesAndCountsOnlyFrontPhotos() throws Exception {
        // Only three of the five requested names exist on the camera; 20240103_000000F.jpg is
        // missing.
        for (String name : new String[] {"20240101_120000F.jpg", "20240101_120000R.jpg", "20240102_090000F.jpg"}) {
            TestMedia.sd(rule.folder.getRoot(), name, new byte[20000]);
        }
        Context context = RuntimeEnvironment.getApplication();
        List<Object> told = new ArrayList<>();
        AtomicReference<List<String>> finished = new AtomicReference<>();
        new Downloader(context).startDownload(Arrays.asList(file("20240101_120000F.jpg"), file("20240101_120000R.jpg"),
                file("20240103_000000F.jpg"), file("../20240102_090000F.jpg"), file("20240102_090000F.jpg")),
                listener(told, finished));
        Idle.until(() -> finished.get() != null, 10000);

        // The total of 4 is the five requested files minus the one R name, with the refused ../
        // entry still counted.
        assertEquals(List.of("0 / 4", "1 / 4", "2 / 4", "3 / 4"), told.stream().filter(String.class::isInstance).toList());
        // The missing file and the refused ../ name are left out of the finished names, and the
        // run went on past both of them.
        assertEquals(List.of("20240101_120000F.jpg", "20240101_120000R.jpg", "20240102_090000F.jpg"), finished.get());
        String[] saved = new File(StoragePaths.getInstance(context).getPrivateCameraRoot()).list();
        Arrays.sort(saved);
        assertEquals(List.of("20240101_120000F.jpg", "20240101_120000R.jpg", "20240102_090000F.jpg"), List.of(saved));
        // The refused ../ name wrote nothing into the app's files folder, even though the same
        // plain name downloaded normally.
        assertFalse(new File(context.getFilesDir(), "20240102_090000F.jpg").exists());
    }

    /**
     * An address that is no URL fails that file only; a report download on the same downloader
     * after a run that ended without a listener starts at its first address.
     */
    @Test
    public void badAddressFailsAloneAndReportsStartAtTheFirst() throws Exception {
        for (String name : new String[] {"20240101_120000F.jpg", "Report.txt", "setup.cfg"}) {
            TestMedia.sd(rule.folder.getRoot(), name, new byte[100]);
        }
        Context context = RuntimeEnvironment.getApplication();
        Downloader downloader = new Downloader(context);
        FileInfo bad = file("20240102_090000F.jpg");
        // Without a scheme the address is no URL, so this entry fails on its own.
        bad.setUrl("dashcam.example/sd/20240102_090000F.jpg");
        downloader.startDownload(Arrays.asList(bad, file("20240101_120000F.jpg")), null);
        // With a null listener nothing else marks the end of the run, so the task is read from
        // currentTask and polled until it is FINISHED.
        Idle.until(() -> ((AsyncTask<?, ?, ?>) TestMedia.field(downloader, "currentTask")).getStatus()
                == AsyncTask.Status.FINISHED, 10000);
        // The good file after the bad one was still downloaded.
        assertTrue(new File(StoragePaths.getInstance(context).getPrivateCameraRoot(), "20240101_120000F.jpg").exists());

        AtomicReference<List<String>> finished = new AtomicReference<>();
        downloader.startUrlDownload(Arrays.asList("http://dashcam.example/sd/Report.txt", "dashcam.example/sd/x.txt",
                "http://dashcam.example/sd/setup.cfg"), listener(new ArrayList<>(), finished));
        Idle.until(() -> finished.get() != null, 10000);
        String[] reports = new File(StoragePaths.getInstance(context).getReportRoot()).list();
        Arrays.sort(reports);
        // Report.txt being there shows that the report run began at its first address and not
        // where the earlier run stopped.
        assertEquals(List.of("Report.txt", "setup.cfg"), List.of(reports));
    }

    /**
     * A reply without a length (chunked) downloads with no progress between the 0 and the 100.
     */
    @Test
    public void replyWithoutLengthShowsNoNegativeProgress() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 makes the server send the body chunked, so the client gets no
            // Content-Length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100]);
            }
        });
        server.start();
        try {
            FileInfo photo = file("20240101_120000F.jpg");
            photo.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/sd/20240101_120000F.jpg");
            List<Object> told = new ArrayList<>();
            AtomicReference<List<String>> finished = new AtomicReference<>();
            new Downloader(RuntimeEnvironment.getApplication()).startDownload(List.of(photo), listener(told, finished));
            Idle.until(() -> finished.get() != null, 10000);
            // With an unknown length only the starting 0 and the final 100 are reported, with
            // nothing in between.
            assertEquals(List.of("0 / 1", 0, 100), told);
            assertEquals(List.of("20240101_120000F.jpg"), finished.get());
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * A download whose copy into the media store fails (storage full) is neither published nor
     * deleted.
     */
    @Test
    public void failedSaveKeepsTheDownload() throws Exception {
        // Registers Unwritable under MediaStore.AUTHORITY, so the media store the transfer uses is
        // this failing provider.
        Robolectric.buildContentProvider(Unwritable.class).create(MediaStore.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        // A file already in the private camera root stands for a finished download waiting to be
        // moved into the media store.
        File download = new File(StoragePaths.getInstance(context).getPrivateCameraRoot(), "20240101_120000F.jpg");
        Files.write(download.toPath(), new byte[100]);
        AtomicBoolean complete = new AtomicBoolean();
        // transferDownloads reports that it is done through the Runnable, which the wait below
        // polls.
        new MediaFileManager().transferDownloads(context, () -> complete.set(true));
        Idle.until(complete::get, 10000);
        assertTrue(download.exists());
        assertEquals(List.of(), TestMedia.names());
    }

    /**
     * A media store whose new files cannot be opened for writing.
     */
    public static class Unwritable extends TestMedia {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every open fails no matter the uri or mode, so no copy into the media store can
            // succeed.
            throw new FileNotFoundException("No space left on device");
        }
    }
}
