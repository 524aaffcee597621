package com.lormelix.mydu;

/**
 * The kinds of audio player. AudioService streams or plays files itself, which is STREAM.
 */
public enum PlayerType {
    STREAM
}
