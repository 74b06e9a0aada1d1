/*
 * Collects diagnostic files from the camera and hands them to a mail app. downloadLogs asks the
 * device client to save a report, then on success downloads four fixed files with Downloader and
 * tells the listener. sendEmail separately looks up the same four names under the local report
 * root, attaches the non-empty ones as content URIs, and starts a send intent limited to mail
 * handlers. The subject, carrying app, firmware and Android versions, is built once in the
 * constructor. sendEmail does not check whether downloadLogs ran.
 */
package com.ixtatia.dashcamng.android.network;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.util.Downloader;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.util.StoragePaths;
import com.ixtatia.dashcamng.android.util.DashCamClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LogSender {
    /**
     * Put into EXTRA_EMAIL as the preset recipient list.
     */
    private static final String[] RECIPIENTS = new String[]{"support@mail.example"};
    private LogSenderListener listener;
    private Context context;
    private StoragePaths storage;
    private String subjectText;
    private String bodyText;
    private DashCamClient deviceManager;
    /**
     * Rebuilt on each successful saveReport; it is only read within downloadLogs.
     */
    private List<String> attachmentPaths;


    /**
     * Each format takes one directory argument at position 1, e.g. "/r" gives "/r/Report.txt"; the
     * same four names are used for download and for attachment.
     */
    private static String reportNameFormat = "%1$s/Report.txt";
    private static String setupNameFormat = "%1$s/setup.cfg";
    private static String systemInfo1NameFormat = "%1$s/system_info1.txt";
    private static String systemInfo2NameFormat = "%1$s/system_info2.txt";


    public LogSender(Context context, DashCamClient deviceManager, LogSenderListener listener) {
        this.context = context;
        this.listener = listener;
        this.deviceManager = deviceManager;
        this.storage = StoragePaths.getInstance(context);


        // The firmware version is read here once, so later changes are not reflected; e.g. app
        // "1.2", empty firmware and release "13" give "<title> App Version 1.2, FW 0.00, AOS 13".
        this.subjectText = buildSubject(context.getString(R.string.support_link_title) + " App Version %1$s, FW %2$s, AOS %3$s");
        this.bodyText = context.getString(R.string.support_link_describe);
    }

    private String buildSubject(String format) {
        String firmwareVersion = deviceManager.getSettings().getString("fw_version");
        // TextUtils.isEmpty also covers null, so a missing setting becomes "0.00".
        if (TextUtils.isEmpty(firmwareVersion)) {
            firmwareVersion = "0.00";
        }
        String appVersion = getAppVersion();
        String androidVersion = Build.VERSION.RELEASE;

        return String.format(format, appVersion, firmwareVersion, androidVersion);
    }

    /**
     * Returns null when the package lookup throws, which String.format prints as "null".
     */
    private String getAppVersion() {
        String myVersionName = null;
        try {
            myVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return myVersionName;
    }

    public void downloadLogs() {
        Logger.debug("start download logs");

        // The response text passed to onSuccess is not used; only success or failure of the save
        // request matters.
        deviceManager.saveReport(new HttpHelper.ResponseCallback() {
            @Override
            public void onSuccess(String data) {
                Downloader downloader = new Downloader(context);

                attachmentPaths = new ArrayList<>();


                attachmentPaths.add(String.format(reportNameFormat,
                        "http://dashcam.example/sd/"));
                attachmentPaths.add(String.format(setupNameFormat,
                        "http://dashcam.example/sd/"));
                attachmentPaths.add(String.format(systemInfo1NameFormat,
                        "http://dashcam.example/sd/"));
                attachmentPaths.add(String.format(systemInfo2NameFormat,
                        "http://dashcam.example/sd/"));

                // onFinished reports completion whatever filePaths contains; status and progress
                // are ignored.
                downloader.startUrlDownload(attachmentPaths, new Downloader.DownloadListener() {
                    @Override
                    public void onStatus(String message) {
                    }

                    @Override
                    public void onProgress(int percent) {
                    }

                    @Override
                    public void onFinished(List<String> filePaths) {
                        if (listener != null) {
                            listener.onDownloadComplete();
                        }
                        Logger.debug("download completed");
                    }
                });

            }

            @Override
            public void onError(String error) {
                if (listener != null) {
                    listener.onDownloadFailed();
                }
            }
        });
    }

    public void sendEmail() {
        // Used below as the selector, so only apps that handle mailto are offered while sendIntent
        // carries the attachments.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));


        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // covers the report root.
        String authority = context.getApplicationContext().getPackageName();

        File file1 = new File(String.format(reportNameFormat, storage.getReportRoot()));
        Uri attachment1 =
                FileProvider.getUriForFile(context, authority, file1);

        File file2 = new File(String.format(setupNameFormat, storage.getReportRoot()));
        Uri attachment2 =
                FileProvider.getUriForFile(context, authority, file2);


        File file3 = new File(String.format(systemInfo1NameFormat, storage.getReportRoot()));
        Uri attachment3 =
                FileProvider.getUriForFile(context, authority, file3);

        File file4 = new File(String.format(systemInfo2NameFormat, storage.getReportRoot()));
        Uri attachment4 =
                FileProvider.getUriForFile(context, authority, file4);

        ArrayList<Uri> uris = new ArrayList<>();

        // File.length returns 0 for a missing file too, so missing and empty files are both left
        // out.
        if (file1.length() > 0) {
            uris.add(attachment1);
        }

        if (file2.length() > 0) {
            uris.add(attachment2);
        }

        if (file3.length() > 0) {
            uris.add(attachment3);
        }

        if (file4.length() > 0) {
            uris.add(attachment4);
        }

        Intent sendIntent;
        // Example: two non-empty files give ACTION_SEND_MULTIPLE with two URIs; none gives
        // ACTION_SEND with text only.
        if (uris.size() > 0) {
            sendIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        }

        sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, RECIPIENTS);
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectText);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText);
        // Lets the receiving app open the content URIs.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        sendIntent.setSelector(intent);
        context.startActivity(sendIntent);


    }

    public interface LogSenderListener {
        void onDownloadComplete();

        void onDownloadFailed();
    }


}
