/*
 * Fetches the statistics page on AsyncTask's worker thread and parses it into an ItemResult. On
 * the main thread it then calls the TaskListener with the result, or with an error code followed
 * by the onFailed runnable. Background failures are recorded in errorCode and signalled by a null
 * result. Cancelling the task drops both callbacks.
 */
package com.mivorio.dev27966.app213835;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the SHOUTCAST v1 statistics page (/7.html) of a live stream's server. Its body is
 * "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 */
public final class OnlineInfoTask extends AsyncTask<String, Void, ItemResult> implements MetadataCallback {

    public interface TaskListener {
        void onResult(ItemResult result);

        /**
         * @param url the stream URL that was asked for
         * @param code -1 connection or I/O failure, -3 unparsable page, -2 any other failure
         */
        void onError(String url, int code);
    }

    private static final int TIMEOUT_MILLIS = 5000;
    // The page is one short line; a server that streams audio here instead is not read for good.
    private static final int MAX_PAGE_CHARS = 8192;

    private TaskListener listener;
    private Runnable onFailed;
    private String url;
    /**
     * Set on the background thread only when a null result is returned, and read in onPostExecute.
     */
    private int errorCode;

    public OnlineInfoTask(TaskListener listener, Runnable onFailed) {
        this.listener = listener;
        this.onFailed = onFailed;
    }

    @Override
    protected ItemResult doInBackground(String... urls) {
        // Kept so that onError can report the URL that was asked for.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTCAST servers send the stream itself, not the page, unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A reply other than 200 counts as a connection failure, code -1.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -1;
                return null;
            }
            StringBuilder body = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int count;
                // The limit is checked before each read, so the body can end up to 1023 characters
                // past it.
                while (body.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            ItemResult result = parse(body.toString());
            if (result == null) {
                // A page that downloaded but did not parse is reported with -3.
                errorCode = -3;
            }
            return result;
        } catch (MalformedURLException e) {
            errorCode = -2;
        } catch (IOException e) {
            errorCode = -1;
        } catch (RuntimeException e) {
            // Any other unchecked failure also maps to -2.
            errorCode = -2;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Parses the page body with its HTML tags stripped; null when it has not the seven values.
     */
    private static ItemResult parse(String html) {
        // Example: "<html><body>12,1,40,100,10,128,A, B</body></html>" becomes
        // "12,1,40,100,10,128,A, B".
        String text = html.replaceAll("<[^>]*>", "").trim();
        // The song title is last and may itself hold commas.
        String[] values = text.split(",", 7);
        // Six numbers plus a title are required. In the example above the limit keeps the title as
        // "A, B", while "12,1,40" alone gives three values and null.
        if (values.length < 7) {
            return null;
        }
        try {
            // A number field that is not an integer also yields null, which is reported as -3.
            return new ItemResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        // No result is delivered after cancellation, even if the background work finished.
        if (isCancelled()) {
            return;
        }
        if (result != null) {
            if (listener != null) {
                listener.onResult(result);
            }
        } else {
            // Both failure callbacks run, the listener first. onFailed runs even when the listener
            // is null.
            if (listener != null) {
                listener.onError(url, errorCode);
            }
            if (onFailed != null) {
                onFailed.run();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Clearing both callbacks means a cancelled task never calls back into the screen.
        listener = null;
        onFailed = null;
    }
}
