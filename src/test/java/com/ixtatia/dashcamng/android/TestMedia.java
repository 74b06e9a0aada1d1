/*
 * Test helper that is both a ContentProvider and a set of static utilities. install registers an
 * instance under the MediaStore authority. The instance grabs Robolectric's own media provider
 * when it is constructed, rewrites wildcard MIME types on insert and forwards every other call
 * unchanged. The static methods build test images, place files in the camera stub's SD folder or
 * in MediaStore, list MediaStore names, tap views, read texts and private fields, and confirm
 * dialogs.
 */
package com.ixtatia.dashcamng.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/**
 * Files and taps for the media tests. Robolectric's media provider refuses the MIME types "image/*"
 * and "video/*" that the app inserts with: {@link #install()} puts this provider in front of it,
 * which names a concrete type and hands every call on.
 */
public class TestMedia extends ContentProvider {
    private static final Uri FILES = MediaStore.Files.getContentUri("external");
    /**
     * Resolved while the instance is being built, before create registers it, so this is
     * Robolectric's provider and not this one.
     */
    private final ContentProvider media = ShadowContentResolver.getProvider(FILES);

    public static void install() {
        Robolectric.buildContentProvider(TestMedia.class).create(MediaStore.AUTHORITY);
    }

    /** A JPEG of noise: even a small one spans several datagrams of the live stream. */
    public static byte[] jpeg(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Seeded with the width, so the same size always gives the same bytes.
        Random random = new Random(width);
        for (int i = 0; i < width * height; i++) {
            // Pixels fill row by row: with width 4, i=6 is x=2, y=1. Random noise compresses
            // poorly, which keeps the JPEG large.
            image.setRGB(i % width, i / width, random.nextInt());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Writes a file to the stand-in camera's SD card. */
    public static File sd(File root, String name, byte[] data) throws IOException {
        // Files go under root/sd, and missing parent folders are created; Files.write replaces an
        // existing file.
        File file = new File(root, "sd/" + name);
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), data).toFile();
    }

    /** Puts a file where the app's transfer puts downloads; returns its content URI. */
    public static String add(String name, byte[] data) throws IOException {
        // Only a .mp4 name counts as video; every other name is stored as a JPEG image.
        boolean video = name.endsWith(".mp4");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, video ? "Movies/Dashcam" : "Pictures/Dashcam");
        values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = resolver.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The data is written through the resolver's stream to the row just inserted, and the
        // stream is closed even if the write fails.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(data);
        }
        return uri.toString();
    }

    /** Names of the files in MediaStore, sorted. */
    public static List<String> names() {
        List<String> names = new ArrayList<>();
        // Queries all external files, sorted by the provider on DISPLAY_NAME, and returns only
        // that column.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(FILES,
                new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, MediaStore.MediaColumns.DISPLAY_NAME)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    /** Clicks once the throttled click listeners' intervals have passed on the looper clock. */
    public static void tap(View view) {
        // Advances the main looper clock by one second, running any tasks that fall due, before
        // the click.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
    }

    public static String text(View root, int id) {
        // Throws ClassCastException when the view with that id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A private field's value. */
    public static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the object's own class, not its superclasses. Any
            // reflective failure fails the test as an AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Checks the message of the dialog shown and presses its left button. */
    public static void confirm(String message) {
        // Waits up to 10 s for a dialog to be showing.
        Idle.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must contain a TextView with id tv_message whose text matches exactly.
        assertEquals(message, text(dialog.getWindow().getDecorView(), R.id.tv_message));
        dialog.findViewById(R.id.btn_left).performClick();
    }

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded; it has no state of its own to set up.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String type = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        values.put(MediaStore.MediaColumns.MIME_TYPE, type.equals("image/*") ? "image/jpeg"
                : type.equals("video/*") ? "video/mp4" : type);
        return media.insert(uri, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // query, update, delete, getType and openFile all pass straight to the wrapped provider.
        return media.query(uri, projection, selection, args, order);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return media.update(uri, values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return media.delete(uri, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return media.getType(uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return media.openFile(uri, mode);
    }
}
