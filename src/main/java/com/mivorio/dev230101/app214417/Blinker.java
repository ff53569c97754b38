package com.mivorio.dev230101.app214417;

/**
 * Holds the runnable that toggles a view on each blink tick.
 */
final class Blinker {
    private final Runnable tick;

    Blinker(Runnable tick) {
        this.tick = tick;
    }
}
