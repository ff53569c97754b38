package com.mivorio.dev230101.app214417;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a web file with an HTTP GET, telling a listener how far it has got.
 */
final class Downloader {
    /**
     * Told the total size before the body is read, then the byte count every progress step.
     */
    interface Listener {
        int getProgressStep();

        /**
         * @return true to stop the download.
         */
        boolean onProgress(long progress);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * An HTTP error status, or a Content-Type whose media type is in unacceptableMimeTypes (e.g.
     * "text/html" for "text/html; charset=utf-8"), throws IOException before the file is touched.
     * An unknown length is told as 0. A download that is stopped or fails part way leaves no file.
     */
    static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if ((responseCode / 100) != 2) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long progress = 0;
                long nextReport = listener.getProgressStep();
                boolean stopped = false;
                int count;
                while (!stopped && ((count = input.read(buffer)) != -1)) {
                    output.write(buffer, 0, count);
                    progress += count;
                    if (progress >= nextReport) {
                        stopped = listener.onProgress(progress);
                        nextReport = progress + listener.getProgressStep();
                    }
                }
                complete = !stopped;
            } finally {
                output.close();
                input.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
