/*
 * Plain mutable holder; each field is null until something sets it.
 */
package com.EvroFen.Femea.de.Curio;

/**
 * Artist, album and year tags of a track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
