package com.mivorio.dev230101.app214417;

/**
 * How tracks are played: from local files or streamed. The ordinal is sent as the PLAYER_TYPE
 * extra, so STREAM is 1.
 */
enum PlayerType {
    LOCAL,
    STREAM
}
