/*
 * A single constant, so every PLAYER_TYPE extra carries 0.
 */
package com.EvroFen.Femea.de.Curio;

/**
 * How AudioService plays a track. Its ordinal travels as the PLAYER_TYPE extra; STREAM is 0.
 */
public enum PlayerType {
    STREAM
}
