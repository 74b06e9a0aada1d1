/*
 * Moves dashcam photos and videos from the app's private camera folder into shared storage, and
 * later lists or deletes them through MediaStore. transferDownloads stores the listener and starts
 * MediaSaveTask. In the background, that task lists the private folder, saves each JPG or MP4 with
 * saveMediaFile and deletes each source that was saved. It then calls the listener on the main
 * thread. queryPhotos and queryVideos read back the MediaStore rows whose file path contains
 * "/Dashcam", which getAllMedia combines; the content URIs they put in each label are the form
 * deleteFiles accepts.
 */
package com.ixtatia.dashcamng.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.ixtatia.dashcamng.android.model.FileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MediaFileManager {

    /**
     * Used as the log tag only for the per-file message in listDownloadedFiles.
     */
    private final String tag = MediaFileManager.class.getSimpleName();
    /**
     * Set by transferDownloads and read once in MediaSaveTask.onPostExecute; starting a second
     * transfer before the first ends replaces it, so both tasks notify the newer listener.
     */
    private SaveCompleteListener listener;
    /**
     * Collects each URL whose delete in deleteFiles needed the user's consent.
     */
    private List<String> pendingUris;

    public MediaFileManager() {
        pendingUris = new ArrayList<>();
    }

    /**
     * Both types use "/Dashcam", so photos go to Pictures/Dashcam and videos to Movies/Dashcam;
     * the "%/Dashcam%" filter in the query methods matches these paths.
     */
    public enum MediaType {
        IMAGE(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*", "/Dashcam"),
        VIDEO(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*", "/Dashcam");

        private final Uri contentUri;
        private final String mimeType;
        /**
         * Keeps its leading slash because it is appended directly to a base directory name, e.g.
         * "Movies" + "/Dashcam".
         */
        private final String directory; // Relative path

        MediaType(Uri contentUri, String mimeType, String directory) {
            this.contentUri = contentUri;
            this.mimeType = mimeType;
            this.directory = directory;
        }
    }

    /**
     * Returns true only when an existing source was copied in full; a null or missing source, or
     * a copy that fails, gives false.
     */
    private boolean copyFile(File file, String copyPath) {
        boolean copied = false;
        if (file != null && file.exists()) {
            // Try-with-resources closes both streams on success and on failure; an existing file
            // at copyPath is overwritten, not appended to.
            try (FileInputStream inputStream = new FileInputStream(file);
                 FileOutputStream fileOutputStream = new FileOutputStream(copyPath)) {

                byte[] buffer = new byte[4096];
                int len;
                // read returns -1 at end of file, and only len bytes are written so the last,
                // shorter chunk is not padded with stale buffer bytes.
                while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    fileOutputStream.write(buffer, 0, len);
                }
                copied = true;

            } catch (Exception e) {
                e.printStackTrace();
                copied = false;
            }
        }
        Log.d("jdoe", "copyFile completed");
        return copied;
    }

    /**
     * Copies a file into shared storage: through MediaStore on Android 10 and later,
     * otherwise by copying it into the public directory and registering it. Returns false when
     * the copy was not saved in full.
     */
    private boolean saveMediaFile(Context context, String fileName, MediaType mediaType, String sourceFilePath) {
        ContentValues values = new ContentValues();
        Logger.debug("create scope storage file : " + mediaType + " :: " + sourceFilePath);
        // On Android 10 and later no file path is used: the bytes go through a content URI that
        // the resolver hands out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            switch (mediaType) {
                case IMAGE:
                    Logger.debug("Media Type : " + mediaType + " " + fileName);
                    // RELATIVE_PATH becomes e.g. "Pictures/Dashcam" for IMAGE or "Movies/Dashcam"
                    // for VIDEO.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH
                            , Environment.DIRECTORY_PICTURES + mediaType.directory);
                    break;
                case VIDEO:
                    Logger.debug("Media Type : " + mediaType + " " + fileName);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_MOVIES + mediaType.directory);
                    break;
                default:
                    break;
            }

            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mediaType.mimeType);

            // While IS_PENDING is 1, other apps do not see the entry; it is cleared only after
            // every byte was written.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            ContentResolver resolver = context.getApplicationContext().getContentResolver();

            // Insert can return null; then nothing is written and false is returned.
            Uri uri = resolver.insert(mediaType.contentUri, values);
            Logger.debug("uri : " + uri);

            FileOutputStream fos = null;
            boolean saved = false;
            try {
                if (uri != null) {

                    // A null descriptor skips the copy, so saved stays false and the pending entry
                    // is deleted below; an IOException from opening is caught by the outer
                    // handler.
                    ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "w", null);
                    if (fd != null) {
                        fos = new FileOutputStream(fd.getFileDescriptor());

                        // The input stream closes itself, but fos was opened outside this try, so
                        // it is closed in the finally block instead; read or write errors are
                        // logged here and leave saved false.
                        try (FileInputStream fin = new FileInputStream(sourceFilePath)) {

                            // 40 KiB (40960-byte) buffer.
                            byte[] fileContent = new byte[1024 * 40];
                            int byteRead;
                            while ((byteRead = fin.read(fileContent)) != -1) {
                                fos.write(fileContent, 0, byteRead);
                            }
                            saved = true;

                        } catch (Exception e) {
                            Logger.debug("file to byte array exception : " + e.getMessage());
                        }
                    }
                }
            } catch (IOException e) {
                Logger.debug("ParcelFileDescriptor error : " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A failed copy is not published: its pending entry is removed.
            if (!saved) {
                if (uri != null) {
                    resolver.delete(uri, null, null);
                }
                return false;
            }

            // Cleared so the update sends only IS_PENDING; the name, type and path were already
            // set at insert.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);

            // saved can only be true when uri was non-null, so this update always runs on the
            // success path; its row count is only logged.
            if (uri != null) {
                int result = resolver.update(uri, values, null, null);
                Logger.debug("update scope storage result : " + result);
            }

            Logger.debug("create scope storage file completed : " + uri);
        } else {

            // Before Android 10 the file is copied by path; this DCIM-based default is replaced in
            // both switch cases and kept only for a type outside them.
            String outPutDcimDirectoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() +
                    mediaType.directory;

            Logger.debug("Media Type : " + mediaType + " " + fileName);
            switch (mediaType) {
                case IMAGE:
                    outPutDcimDirectoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                    File photoDir = new File(outPutDcimDirectoryPath);
                    if (!photoDir.exists()) {
                        // mkdir creates only the last path segment and its result is not checked.
                        photoDir.mkdir();
                    }
                    break;
                case VIDEO:
                    outPutDcimDirectoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString();
                    File movieDir = new File(outPutDcimDirectoryPath);
                    if (!movieDir.exists()) {
                        movieDir.mkdir();
                    }
                    break;
                default:
                    break;
            }

            // Gives e.g. ".../Pictures/Dashcam" for IMAGE or ".../Movies/Dashcam" for VIDEO.
            outPutDcimDirectoryPath += mediaType.directory;
            File filePath = new File(outPutDcimDirectoryPath);
            if (!filePath.exists()) {
                filePath.mkdir();
            }

            File outputDirectory = new File(outPutDcimDirectoryPath);
            if (!outputDirectory.exists()) {
                outputDirectory.mkdir();
            }

            // E.g. ".../Movies/Dashcam/clip.mp4"; the file keeps its source name.
            String copyPath = outPutDcimDirectoryPath + File.separator + fileName;
            if (!copyFile(new File(sourceFilePath), copyPath)) {
                return false;
            }

            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            // The DATA column ties the new MediaStore row to the copied file's absolute path,
            // which is what the "_data like" queries later match.
            values.put(MediaStore.MediaColumns.DATA, copyPath);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mediaType.mimeType);

            Logger.debug("copyPath : " + copyPath);

            // The insert result is not checked; once the copy succeeded the method returns true.
            context.getApplicationContext().getContentResolver().insert(mediaType.contentUri, values);
        }
        return true;
    }

    /**
     * Holds one private-folder file between listing and saving; mediaType is always set before the
     * entry is added to the list.
     */
    private static class MediaFile {
        String filePath;
        String fileName;
        MediaType mediaType;
    }

    private List<MediaFile> listDownloadedFiles(Context context) {
        List<MediaFile> mediaFiles = new ArrayList<>();

        final String downloadPath = StoragePaths.getInstance(context).getPrivateCameraRoot();
        Logger.debug("download path : " + downloadPath);

        File downloadFolder = new File(downloadPath);

        // listFiles gives null when the path is not a readable directory; the method then returns
        // an empty list.
        if (downloadFolder.listFiles() != null) {
            for (File file : Objects.requireNonNull(downloadFolder.listFiles())) {
                String filePath = file.getPath();
                // Keeps the part after the last '/', e.g. "clip.mp4" from ".../clip.mp4".
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

                final MediaFile mediaFile = new MediaFile();
                mediaFile.fileName = fileName;
                mediaFile.filePath = filePath;

                Logger.debugTagged(tag,"fileName : " + fileName,true);

                // The type is chosen by substring anywhere in the lowercased name, not by
                // extension. "A.JPG" becomes IMAGE, and "a.jpg.mp4" also becomes IMAGE because
                // "jpg" is tested first. Directories and files containing neither substring are
                // skipped.
                if (file.isFile() && fileName.toLowerCase().contains("jpg")) {
                    mediaFile.mediaType = MediaType.IMAGE;
                } else if (file.isFile() && fileName.toLowerCase().contains("mp4")) {
                    mediaFile.mediaType = MediaType.VIDEO;
                } else {
                    continue;
                }

                mediaFiles.add(mediaFile);
            }
        }

        return mediaFiles;
    }

    /**
     * Each non-null string is parsed as a content URI and deleted. A SecurityException is rethrown
     * below Android 10. From Android 10 on, a recoverable one launches the system consent dialog
     * instead, and any other is rethrown. The loop goes on after launching, so one call can start
     * several dialogs.
     */
    public void deleteFiles(Activity activity, final List<String> filesUrl) {
        if (filesUrl != null) {
            for (String url : filesUrl) {
                Logger.debug("delete Files : " + url);
                if (url != null) {
                    try {
                        activity.getContentResolver().delete(Uri.parse(url), null, null);
                    } catch (SecurityException e) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) throw new RuntimeException(e.getMessage(), e);
                        if (e instanceof RecoverableSecurityException) {
                            RecoverableSecurityException exception = ((RecoverableSecurityException) e);
                            IntentSender intentSender = exception.getUserAction().getActionIntent().getIntentSender();
                            try {
                                pendingUris.add(url);
                                Intent intent = new Intent();
                                intent.setData(Uri.parse(url));
                                // The activity receives the user's answer in its result callback
                                // with request code 3001.
                                activity.startIntentSenderForResult(intentSender, 3001, null, 0, 0, 0, null);
                                // Sets the result this activity returns to its own caller when it
                                // finishes: code 100, with the URI as data.
                                activity.setResult(100, intent);
                            } catch (IntentSender.SendIntentException intentSendException) {
                                intentSendException.printStackTrace();
                            }
                        } else {
                            throw new RuntimeException(e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * listener must be non-null, since onPostExecute calls it unconditionally; AsyncTask.execute
     * must be called on the main thread.
     */
    public void transferDownloads(Context context, SaveCompleteListener listener) {
        this.listener = listener;
        new MediaSaveTask(context).execute();
    }

    public interface SaveCompleteListener {
        void onComplete();
    }

    /**
     * As an inner class, the task keeps the outer manager and the given context reachable until it
     * finishes.
     */
    @SuppressLint("StaticFieldLeak")
    public class MediaSaveTask extends AsyncTask<String, Void, Void> {

        Context context;

        public MediaSaveTask(Context context) {
            this.context = context;
        }

        /**
         * Runs off the main thread; files are handled one at a time, and a failure only leaves
         * that file's source in place.
         */
        @Override
        protected Void doInBackground(String... strings) {
            List<MediaFile> mediaFiles = listDownloadedFiles(context);

            for (MediaFile mediaFile : mediaFiles) {

                Logger.debug("mediaFiles : " + mediaFile.mediaType.contentUri);
                boolean saved = saveMediaFile(context, mediaFile.fileName, mediaFile.mediaType, mediaFile.filePath);

                // The source is deleted only once its copy was saved; a failed one stays for the
                // next transfer.
                File file = new File(mediaFile.filePath);
                if (saved && file.exists()) {
                    file.delete();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            listener.onComplete();
        }
    }

    /**
     * Get all(image,video..) MediaStore
     */
    public List<FileInfo> getAllMedia(Context context) {
        List<FileInfo> fileInfos = new ArrayList<>();
        List<FileInfo> photos = queryPhotos(context);
        List<FileInfo> videos = queryVideos(context);
        fileInfos.addAll(photos);
        fileInfos.addAll(videos);
        return fileInfos;
    }

    /**
     * Get Image MediaStore
     */
    public List<FileInfo> queryPhotos(Context context) {
        final Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final String[] projection = new String[]{
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.DATA,
                "isprivate"
        };
        // The pattern matches any path containing "/Dashcam", e.g. ".../Pictures/Dashcam/a.jpg"
        // but also ".../Dashcam2/b.jpg"; a null cursor yields an empty list.
        final Cursor cursor = context.getApplicationContext().getContentResolver()
                .query(queryUri, projection, "_data like ? ", new String[]{"%/Dashcam%"}, null);

        List<FileInfo> fileInfos = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Logger.debug("result : " + cursor.getColumnName(0) + " -> " + cursor.getString(0));
                Logger.debug("         " + cursor.getColumnName(1) + " -> " + cursor.getString(1));
                Logger.debug("         " + cursor.getColumnName(2) + " -> " + cursor.getString(2));
                Logger.debug("         " + cursor.getColumnName(3) + " -> " + cursor.getString(3));
                Logger.debug("         " + cursor.getColumnName(4) + " -> " + cursor.getString(4));

                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(cursor.getString(1));
                Uri url = ContentUris.withAppendedId(queryUri, cursor.getLong(0));
                fileInfo.setUrl(cursor.getString(3));
                fileInfo.setFileType(FileInfo.FileType.FILE_TYPE_PHOTO);
                fileInfo.setLabel(url.toString());
                fileInfos.add(fileInfo);
            }
            cursor.close();
        }
        return fileInfos;
    }

    /**
     * Get Video MediaStore
     */
    public List<FileInfo> queryVideos(Context context) {
        // Same as queryPhotos for the video collection, with four columns at indices 0 to 3.
        final Uri queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        final String[] projection = new String[]{
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.MIME_TYPE,
                MediaStore.Video.VideoColumns.DATA};
        final Cursor cursor = context.getApplicationContext().getContentResolver()
                .query(queryUri, projection, "_data like ? ", new String[]{"%/Dashcam%"}, null);

        List<FileInfo> fileInfos = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Logger.debug("result : " + cursor.getColumnName(0) + " -> " + cursor.getString(0));
                Logger.debug("         " + cursor.getColumnName(1) + " -> " + cursor.getString(1));
                Logger.debug("         " + cursor.getColumnName(2) + " -> " + cursor.getString(2));
                Logger.debug("         " + cursor.getColumnName(3) + " -> " + cursor.getString(3));

                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(cursor.getString(1));
                Uri url = ContentUris.withAppendedId(queryUri, cursor.getLong(0));
                fileInfo.setUrl(cursor.getString(3));
                fileInfo.setFileType(FileInfo.FileType.FILE_TYPE_VIDEO);
                fileInfo.setLabel(url.toString());
                fileInfos.add(fileInfo);

            }
            cursor.close();
        }
        return fileInfos;
    }
}
