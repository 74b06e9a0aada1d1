package com.ixtatia.dashcamng.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.ixtatia.dashcamng.android.CameraRule;
import com.ixtatia.dashcamng.android.Idle;
import com.ixtatia.dashcamng.android.TestMedia;
import com.ixtatia.dashcamng.android.model.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    @Rule
    public CameraRule rule = new CameraRule();

    private static FileInfo file(String name) {
        FileInfo file = new FileInfo();
        file.setName(name);
        file.setUrl("http://dashcam.example/sd/" + name.substring(name.lastIndexOf('/') + 1));
        return file;
    }

    /**
     * A failed file does not stop the queue, a name that leaves the download folder is refused,
     * and the "n / total" status leaves rear photos out.
     */
    @Test
    public void goesOnPastFailedFilesAndCountsOnlyFrontPhotos() throws Exception {
        for (String name : new String[] {"20240101_120000F.jpg", "20240101_120000R.jpg", "20240102_090000F.jpg"}) {
            TestMedia.sd(rule.folder.getRoot(), name, new byte[20000]);
        }
        Context context = RuntimeEnvironment.getApplication();
        List<String> statuses = new ArrayList<>();
        AtomicReference<List<String>> finished = new AtomicReference<>();
        new Downloader(context).startDownload(Arrays.asList(file("20240101_120000F.jpg"), file("20240101_120000R.jpg"),
                file("20240103_000000F.jpg"), file("../20240102_090000F.jpg"), file("20240102_090000F.jpg")),
                new Downloader.DownloadListener() {
                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onStatus(String status) {
                        statuses.add(status);
                    }

                    @Override
                    public void onFinished(List<String> names) {
                        finished.set(names);
                    }
                });
        Idle.until(() -> finished.get() != null, 10000);

        assertEquals(List.of("0 / 4", "1 / 4", "2 / 4", "3 / 4"), statuses);
        assertEquals(5, finished.get().size());
        String[] saved = new File(StoragePaths.getInstance(context).getPrivateCameraRoot()).list();
        Arrays.sort(saved);
        assertEquals(List.of("20240101_120000F.jpg", "20240101_120000R.jpg", "20240102_090000F.jpg"), List.of(saved));
        assertFalse(new File(context.getFilesDir(), "20240102_090000F.jpg").exists());
    }
}
