/*
 * Holds one favourite bus, pairing its route data with the stop it was saved from under a key.
 * Identity rests on the key alone, so list removal and hash-based collections match entries by
 * key.
 */
package com.telnodex.buscaptain.prefs.model;

import com.telnodex.buscaptain.model.BusStop;
import com.telnodex.buscaptain.model.StopInfo;

public class FavouriteBus
{
    public StopInfo stop;
    public BusStop service;
    public int direction;
    public String key;

    public FavouriteBus(String key, BusStop service, StopInfo stop, int position)
    {
        this.key = key;
        this.service = service;
        this.stop = stop;
        // The caller's position is kept in direction.
        this.direction = position;
    }

    @Override
    public boolean equals(Object o)
    {
        // Stop and route data are ignored, and a null key throws here and in hashCode.
        if (o instanceof FavouriteBus) {
            return this.key.equals(((FavouriteBus)o).key);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return this.key.hashCode();
    }
}
