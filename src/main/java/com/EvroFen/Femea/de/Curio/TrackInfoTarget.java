package com.EvroFen.Femea.de.Curio;

/**
 * Receiver of a track-info dialog's content (Audio474119 keeps one, and clears it on disconnect).
 */
public interface TrackInfoTarget {
}
