/*
 * Single-method interface, so a lambda or method reference can implement it.
 */
package com.EvroFen.Femea.de.Curio;

/**
 * Receives the tags read from a track, or null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
