package com.mivorio.dev230101.app214417;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

// SKELETON: to be written by the audio cache work.
final class Downloader {
    interface Listener {
        int getProgressStep();

        boolean onProgress(long progress);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         Listener listener) throws IOException {
        throw new IOException("not written yet");
    }
}
