/*
 * Touch callbacks report item moves and swipes through this interface by adapter position.
 */
package com.telnodex.buscaptain.touch;

public interface ItemMoveListener {
    boolean onItemMoved(int from, int to);
    void onItemSwiped(int position);
}
