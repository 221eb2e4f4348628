/*
 * Holds one favourite stop under a key and keeps the caller's position in direction. equals and
 * hashCode use only the key, so entries with the same key match whatever their stop data.
 */
package com.telnodex.buscaptain.prefs.model;

import com.telnodex.buscaptain.model.StopInfo;

public class FavouriteBusStop
{
    public StopInfo stop;
    public int direction;
    public String key;

    public FavouriteBusStop(String key, StopInfo stop, int position)
    {
        this.key = key;
        this.stop = stop;
        this.direction = position;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof FavouriteBusStop) {
            return this.key.equals(((FavouriteBusStop)o).key);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return this.key.hashCode();
    }

}
