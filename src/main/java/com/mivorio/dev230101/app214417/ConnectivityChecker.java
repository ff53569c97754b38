package com.mivorio.dev230101.app214417;

// SKELETON: to be written by the audio cache work.
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    static boolean isAvailable() {
        return false;
    }
}
