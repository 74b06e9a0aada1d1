/*
 * Runs HTTP GET and POST requests on AsyncTask background threads and reports the result through
 * ResponseCallback on the main thread. Each task folds every outcome into one string: the body
 * text on success, or a string starting with "error" for a non-200 status or an exception, and for
 * POST also an empty or "Failed"-prefixed body. onPostExecute then routes only by that prefix, so
 * a successful body that itself begins with "error" reaches onError. Readers are closed and
 * connections disconnected in finally blocks on every path.
 */
package com.ixtatia.dashcamng.android.network;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixtatia.dashcamng.android.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {
    private static final String TAG = HttpHelper.class.getSimpleName();

    /**
     * Values are in milliseconds: 1 s to connect for POST, 3 s for GET, and a 20 s read timeout
     * used by both.
     */
    private static final Integer POST_CONNECT_TIMEOUT = 1000;
    private static final Integer GET_CONNECT_TIMEOUT = 3000;
    private static final Integer READ_TIMEOUT = 20000;


    public static void get(String url, ResponseCallback callback) {
        Logger.debugTagged(TAG, "request get url : " + url, true);

        // Returns at once; the callback fires later from onPostExecute.
        new GetTask(callback).execute(url);
    }

    public static void post(String url, String params, ResponseCallback callback) {
        Logger.debugTagged(TAG, "request post url : " + url, true);
        Logger.debugTagged(TAG, "request post params : " + params, true);

        // The URL becomes info[0] and the params info[1] in doInBackground.
        new PostTask(callback).execute(url, params);
    }


    private static class PostTask extends AsyncTask<String, Void, String> {
        ResponseCallback callback;

        PostTask(ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... info) {
            HttpURLConnection conn = null;
            StringBuilder result = new StringBuilder();
            BufferedReader bufreader = null;

            try {
                URL url = new URL(info[0]);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(POST_CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setDoInput(true);
                // The params travel only as a request header named "Params"; no request body is
                // written.
                conn.setRequestProperty("Params", info[1]);

                // getResponseCode sends the request and waits, so the 1 s connect timeout and 20 s
                // read timeout apply from here.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    bufreader = new BufferedReader(new InputStreamReader(is));

                    // Reads in 8192-char chunks until read returns -1; InputStreamReader decodes
                    // with the platform default charset.
                    char[] buffer = new char[8 * 1024];
                    int read;
                    while ((read = bufreader.read(buffer, 0, buffer.length)) > 0) {
                        result.append(new String(buffer, 0, read));
                    }
                    bufreader.close();

                    // A 200 with an empty body is still reported as an error for POST.
                    if (TextUtils.isEmpty(result.toString())) {
                        return "error : response empty";

                    } else if (result.toString().startsWith("Failed")) {
                        return "error : response failed";
                    }

                    Logger.debug("result : " + result.toString());

                    return result.toString();

                } else {
                    // Example: a 404 gives "error : network response : 404".
                    return "error : network response : " + conn.getResponseCode();
                }
            } catch (Exception e) {
                // If the exception has no message this yields "error : null".
                return "error : " + e.getMessage();

            } finally {
                try {
                    if (bufreader != null) {
                        bufreader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null) conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String info) {
            if (callback != null) {
                // info is never null here, because every path of doInBackground returns a string.
                if (info.startsWith("error")){
                    callback.onError(info);
                } else {
                    callback.onSuccess(info);
                }
            }
            super.onPostExecute(info);
        }
    }

    private static class GetTask extends AsyncTask<String, Void, String> {
        ResponseCallback callback;

        private GetTask(ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... info) {
            HttpURLConnection conn = null;
            StringBuilder result = new StringBuilder();
            BufferedReader bufreader = null;

            try {
                URL url = new URL(info[0]);
                conn = (HttpURLConnection) url.openConnection();

                // If conn were null the method falls through and returns the empty builder, which
                // reaches onSuccess as "".
                if (conn != null) {
                    conn.setConnectTimeout(GET_CONNECT_TIMEOUT);
                    conn.setReadTimeout(READ_TIMEOUT);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);


                    int responseCode = conn.getResponseCode();
                    Logger.debugTagged(TAG, "network response code : " + responseCode, true);

                    // Unlike POST, an empty 200 body is returned as "" and goes to onSuccess.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        bufreader = new BufferedReader(
                                new InputStreamReader(conn.getInputStream()));

                        char[] buffer = new char[8 * 1024];
                        int read;
                        while ((read = bufreader.read(buffer, 0, buffer.length)) > 0) {
                            result.append(new String(buffer, 0, read));
                        }

                    } else {
                        // Example: a 500 gives "error : responseCode 500".
                        return "error : responseCode " + responseCode;
                    }
                }
                return result.toString();
            } catch (Exception e) {
                return "error : " + e.getMessage();
            } finally {

                if (bufreader != null) {
                    try {
                        bufreader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String info) {
            // Logs the whole response, success or error, before dispatch.
            Logger.debugTagged(TAG, "get response : " + info, true);

            if (callback != null) {
                if (info.startsWith("error")){
                    callback.onError(info);
                } else {
                    callback.onSuccess(info);
                }
            }
            super.onPostExecute(info);
        }
    }

    /**
     * Both methods are called on the main thread from onPostExecute, and exactly one of them per
     * request when a callback is given.
     */
    public interface ResponseCallback {
        void onSuccess(String data);

        void onError(String error);
    }
}
