package com.mivorio.dev230101.app214417;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its SHOUTcast server's /7.html page.
 */
class StreamInfoTask extends MetadataTask<String> {
    StreamInfoTask(Callback callback) {
        super(callback);
    }

    /**
     * @param urls the stream's URL; its server's host and port give the statistics page.
     * @return the statistics, or StreamInfo.empty() when the page can't be read or parsed.
     */
    @Override
    protected StreamInfo doInBackground(String... urls) {
        try {
            URL streamUrl = new URL(urls[0]);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
            try {
                // A SHOUTcast server sends the page only to browsers; other clients get the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return parse(out.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return StreamInfo.empty();
        }
    }

    /**
     * Parses CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE,
     * possibly wrapped in html and body tags. The song title may itself hold commas.
     */
    private static StreamInfo parse(String page) {
        String[] fields = page.replaceAll("(?is)^.*<body>|</body>.*$", "").trim().split(",", 7);
        if (fields.length < 7) {
            return StreamInfo.empty();
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
        info.songTitle = fields[6];
        return info;
    }
}
