/*
 * Base for parcelable items that carry a favourite flag and its label.
 */
package com.telnodex.buscaptain.model;

import android.os.Parcelable;

public abstract class FavouriteItem implements Parcelable {
    public boolean favourite;
    public String favouriteLabel;
}
