/*
 * Downloads lists of files over HTTP, one at a time, into app-private folders and reports progress
 * to a listener. startDownload walks a FileInfo list with MediaDownloadTask into the private
 * camera folder, and startUrlDownload walks a URL list with UrlDownloadTask into the report
 * folder. Each task's onPostExecute starts the next one, so the downloads of a chain run one after
 * another. Both chains share index, totalCount and listener, and cancel() stops the current task
 * and deletes its files.
 */
package com.ixtatia.dashcamng.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtatia.dashcamng.android.model.FileInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Downloader {
    /**
     * For a FileInfo run this is the number of non-rear files; for a URL run it is the URL count.
     * completedCount counts the non-rear files started after the first.
     */
    private int totalCount = 0;
    private int completedCount;
    /**
     * Position of the running task's item in files or fileNames. onPreExecute and cancel() read
     * it, so it must point at the item before that task is executed.
     */
    private int index;
    private List<FileInfo> files;
    private List<String> downloadedNames;
    private DownloadListener listener;
    private StoragePaths storage;
    private MediaDownloadTask currentTask;
    private List<String> fileNames;

    public interface DownloadListener {
        void onProgress(int progress);
        void onStatus(String status);
        void onFinished(List<String> downloadedNames);
    }

    public Downloader(Context context) {
        storage = StoragePaths.getInstance(context);
    }

    /**
     * The current name is recorded only when its task saved the file; onPostExecute also runs
     * after a failure.
     */
    private void downloadNext(boolean downloaded) {
        if (downloaded) {
            downloadedNames.add(files.get(index).getName());
        }
        // index is advanced before execute so that onPreExecute reads the new file. With three
        // files, the results for index 0 and 1 each start the next task, and the result for index
        // 2 ends the run.
        if (index < files.size() - 1) {
            currentTask = new MediaDownloadTask();
            index += 1;
            if(!files.get(index).isRear()) {
                completedCount += 1;
            }

            currentTask.execute(files.get(index));
        } else {
            if (listener != null) {
                listener.onFinished(downloadedNames);
                downloadedNames = new ArrayList<>();
                files = new ArrayList<>();
                index = 0;
                completedCount = 0;
                totalCount = 0;
            }
        }
    }

    /**
     * For event types starting with P, _P is inserted before the extension, so A.mp4 becomes
     * A_P.mp4; other names pass unchanged. doInBackground and cancel() both compute the name this
     * way, so they address the same file.
     */
    private String fileNameFor(FileInfo fileInfo) {
        String fileName = fileInfo.getName();
        String eventType = fileInfo.getEventType();

        Logger.debugTagged("DashCamNg", "download file Name : " + fileName, true);
        if(eventType != null && eventType.startsWith("P")) {
            String[] comp = fileInfo.getName().split("\\.");
            fileName = comp[0] + "_P." + comp[1];
        }
        Logger.debugTagged("DashCamNg", "download replace file Name : " + fileName, true);

        return fileName;
    }

    /**
     * Throws IOException unless the canonical result lies strictly inside baseDir, so a name like
     * ../a.mp4, or one that resolves to baseDir itself, is refused. Inside the tasks this lands in
     * the catch and counts as a failed download.
     */
    private static File fileInside(String baseDir, String name) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    /**
     * Moves to the next URL whatever the last result was. onFinished gets null because URL runs
     * record no names.
     */
    private void downloadNextUrl() {
        if (index < fileNames.size() - 1) {
            index += 1;
            new UrlDownloadTask().execute(fileNames.get(index));
        } else {
            if (listener != null) {
                listener.onFinished(null);
                fileNames = new ArrayList<>();
                index = 0;
                totalCount = 0;
            }
        }
    }

    /**
     * A task cancelled before it finishes goes to onCancelled instead of onPostExecute, so the
     * chain stops there. The file at index is deleted under its saved name and again with every F
     * replaced by R, as with A_F.mp4 and A_R.mp4.
     */
    public void cancel() {
        if (currentTask != null) {
            currentTask.cancel(true);
        }

        if (files != null && files.size() > 0) {
            FileInfo fileInfo = files.get(index);

            String fileName;
            if(fileInfo.getFileType() == FileInfo.FileType.FILE_TYPE_PHOTO ) {
                fileName = fileInfo.getName();
            } else {
                fileName = fileNameFor(fileInfo);
            }
            storage.deleteFile(fileName);
            storage.deleteFile(fileName.replace("F", "R"));
        }

        // Reports the names saved so far and leaves the counters and lists as they are until the
        // next start.
        if (listener != null) {
            listener.onFinished(downloadedNames);
        }
    }

    /**
     * files must hold at least one entry, because the first is executed at once. For example,
     * front, rear, front, rear gives totalCount 2 and the status texts 0 / 2, then 1 / 2.
     */
    public void startDownload(List<FileInfo> files, DownloadListener listener) {
        this.files = files;
        this.downloadedNames = new ArrayList<>();
        this.index = 0;
        this.completedCount = 0;
        this.totalCount = 0;
        for(FileInfo info : files) {
            if(!info.isRear()) {
                this.totalCount += 1;
            }
        }
        this.listener = listener;
        this.currentTask = new MediaDownloadTask();
        this.currentTask.execute(this.files.get(this.index));
    }

    /**
     * index is reset here, so the first URL is taken even after a cancelled run or one that
     * finished without a listener.
     */
    public void startUrlDownload(List<String> fileNames, DownloadListener listener) {
        this.fileNames = fileNames;
        this.listener = listener;
        this.index = 0;
        // fileNames must hold at least one URL.
        new UrlDownloadTask().execute(this.fileNames.get(this.index));
        this.totalCount = fileNames.size();
    }

    @SuppressLint("StaticFieldLeak")
    private class MediaDownloadTask extends AsyncTask<FileInfo, String, String> {
        /**
         * Kept as fields so the finally block can close whatever was opened before a failure and
         * the catch can delete outputFile.
         */
        InputStream input;
        OutputStream output;
        HttpURLConnection connection;
        File outputFile;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                // index already points at this task's file, set by startDownload or downloadNext
                // before execute.
                FileInfo fileInfo = files.get(index);
                if(!fileInfo.isRear()) {
                    listener.onStatus(completedCount + " / " +  totalCount);
                    listener.onProgress(0);
                }
            }
        }

        @Override
        protected String doInBackground(FileInfo... fileInfos) {
            try {
                FileInfo fileInfo = fileInfos[0];
                URL url = new URL(fileInfo.getUrl());
                connection = (HttpURLConnection) url.openConnection();
                int fileLength = connection.getContentLength();

                input = new BufferedInputStream(connection.getInputStream(), 8192);

                // mkdir creates only the last folder; the private root above it already exists.
                File dir = new File (storage.getPrivateCameraRoot());
                if (!dir.exists()){
                    dir.mkdir();
                }

                String name;
                if(fileInfo.getFileType() == FileInfo.FileType.FILE_TYPE_PHOTO ) {
                    name = fileInfo.getName();
                } else {
                    name = fileNameFor(fileInfo);
                }

                outputFile = fileInside(storage.getPrivateCameraRoot(), name);


                long total = 0;
                output = new FileOutputStream(outputFile);

                byte[] data = new byte[8192];
                int count;
                // Stops at end of stream or once cancelled. A cancelled task still returns the
                // success string here but does not reach onPostExecute.
                while ((count = input.read(data)) > 0 && !this.isCancelled()) {
                    total += count;

                    if(!fileInfo.isRear() && fileLength > 0) {
                        // total is a long, so total * 100 cannot overflow for large files. For
                        // example, 4096 of 8192 bytes gives 50. An unknown length (-1) gives none.
                        int progress = (int) (total * 100 / fileLength);
                        publishProgress("" + progress);
                    }
                    output.write(data, 0, count);
                }

                output.flush();

                // onPostExecute tests for this exact prefix, so the two strings must stay in step.
                return "Downloaded at: " + name;
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                // The partial file is not kept.
                if (outputFile != null) {
                    outputFile.delete();
                }
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                    ignored.printStackTrace();
                }
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException ignored) {
                    ignored.printStackTrace();
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

            return "Something went wrong";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if (listener != null) {
                listener.onProgress(Integer.parseInt(progress[0]));
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (listener != null) {
                // Sent for every finished task, failed ones and rear files included, before the
                // next task starts.
                listener.onProgress(100);
            }
            downloadNext(result.startsWith("Downloaded at: "));
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class UrlDownloadTask extends AsyncTask<String, String, String> {
        InputStream input;
        OutputStream output;
        HttpURLConnection connection;
        File outputFile;

        @Override
        protected String doInBackground(String... urls) {
            try {
                String urlString = urls[0];
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.getContentLength();

                input = new BufferedInputStream(connection.getInputStream(), 8192);

                File dir = new File (storage.getReportRoot());
                if (!dir.exists()){
                    dir.mkdir();
                }

                // The saved name is the text after the first /sd in the URL, so a URL ending in
                // /sd/a.txt saves as a.txt in the report folder. A URL without /sd throws here and
                // counts as failed.
                String fileName = urlString.split("/sd")[1];
                outputFile = fileInside(storage.getReportRoot(), fileName);

                output = new FileOutputStream(outputFile);

                byte[] data = new byte[8192];
                int count;
                while ((count = input.read(data)) > 0 && !this.isCancelled()) {
                    output.write(data, 0, count);
                }

                output.flush();

                return "Downloaded at: " + fileName;
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                // The partial file is not kept.
                if (outputFile != null) {
                    outputFile.delete();
                }
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                    ignored.printStackTrace();
                }
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException ignored) {
                    ignored.printStackTrace();
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

            return "Something went wrong";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            // The result is not checked, so a failed URL is simply skipped.
            downloadNextUrl();
        }
    }
}
