package com.mivorio.dev230101.app214417;

/**
 * The soundboard's player: an AudioService whose actions have their own prefix.
 */
public class SoundboardService extends AudioService {
    @Override
    String getActionPrefix() {
        return "com.mivorio.dev230101.app214417.soundboard.action.";
    }
}
