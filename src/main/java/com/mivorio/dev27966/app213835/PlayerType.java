/*
 * Audio source choices for the player, read back by name from preferences.
 */
package com.mivorio.dev27966.app213835;

/**
 * How the player gets its audio; the screens only ever use STREAM.
 */
public enum PlayerType {
    STREAM
}
