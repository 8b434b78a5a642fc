package com.VelviFen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the /7.html statistics page of the server of a live stream. The listener hears the
 * result on the main thread; on failure it hears onError and then the empty info, and nothing
 * at all when the task was cancelled.
 */
final class Downloader extends InfoTask<String, StreamInfo> {
    interface Listener {
        void onStreamInfo(StreamInfo streamInfo);
        void onError(String url, int code);
    }

    /** The page is not in the 7.html format. */
    private static final int ERROR_NOT_7HTML = -1;
    /** No answer: I/O error or timeout. */
    private static final int ERROR_IO = -2;
    /** The server answered with another status than 200. */
    private static final int ERROR_HTTP_STATUS = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;
    private String url;
    private int errorCode;

    Downloader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers give the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            StreamInfo info = StreamInfo.parse(read(connection.getInputStream()));
            if (info == null) {
                errorCode = ERROR_NOT_7HTML;
            }
            return info;
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            // The listeners close their progress dialog only here.
            info = StreamInfo.empty();
        }
        listener.onStreamInfo(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
