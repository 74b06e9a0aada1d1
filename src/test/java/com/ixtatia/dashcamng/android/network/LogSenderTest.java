/*
 * Tests the support link on the software screen. With a camera, the tap sends save_report, copies
 * the four report files from the card into the app's files directory under Report, and starts an
 * ACTION_SEND_MULTIPLE mail whose attachments are FileProvider URIs for those copies. Without a
 * camera, the mail is a plain ACTION_SEND with no attachments and firmware 0.00 in its subject.
 * tapSupport checks the recipient, the mailto selector and the body text that both cases share.
 */
package com.ixtatia.dashcamng.android.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.firmware.FirmwareFragment;
import com.ixtatia.dashcamng.android.settings.recording.CameraScreens;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LogSenderTest extends CameraScreens {
    /**
     * The order matters: attachment i is compared with REPORTS.get(i).
     */
    private static final List<String> REPORTS = List.of("Report.txt", "setup.cfg", "system_info1.txt", "system_info2.txt");

    /**
     * FileProvider keeps the roots it found in a static cache, while Robolectric gives each test
     * another files folder; cleared after too, for other tests that share files.
     */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        // sCache is a private static field, so it is opened by reflection and cleared before and
        // after each test.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private Intent tapSupport() {
        FirmwareFragment software = open(FirmwareFragment.class, R.id.btn_software);
        tap(button(software, R.id.btn_support_link));
        // peek leaves the intent queued; getNextStartedActivity then takes it off the queue.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertArrayEquals(new String[] {"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(Uri.parse("mailto:"), mail.getSelector().getData());
        assertEquals(str(R.string.support_link_describe), mail.getStringExtra(Intent.EXTRA_TEXT));
        return mail;
    }

    @Test
    public void mailsTheCameraReports() throws Exception {
        // the card's listing is one of the reports, and an empty one would not be attached
        Files.write(new File(rule.folder.getRoot(), "sd/clip.mp4").toPath(), new byte[] {1});
        Intent mail = tapSupport();
        assertTrue(rule.camera.commands().contains("/req-cmd.cgi?save_report"));
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // The subject carries the firmware version, 1.05 here, which the camera rule reports.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(", FW 1.05, "));
        List<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(REPORTS.size(), attached.size());
        for (int i = 0; i < REPORTS.size(); i++) {
            // Each copy under Report must match its source file on the card byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(rule.folder.getRoot(), "sd/" + REPORTS.get(i)).toPath()),
                    Files.readAllBytes(new File(app.getFilesDir(), "Report/" + REPORTS.get(i)).toPath()));
            // The URI authority must equal the package name, so the provider is looked up under
            // that name.
            assertEquals(app.getPackageName(), attached.get(i).getAuthority());
            assertTrue(attached.get(i).getPath().endsWith("/Report/" + REPORTS.get(i)));
        }
    }

    @Test
    public void withoutCameraMailsNoAttachments() {
        rule.camera.stop();
        Intent mail = tapSupport();
        // With no reports to copy, the mail falls back to a single send with no EXTRA_STREAM.
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(", FW 0.00, "));
    }
}
