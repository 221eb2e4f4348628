/*
 * Optional view holder hooks run when a drag or swipe starts and ends.
 */
package com.telnodex.buscaptain.touch;

public interface SelectionAware {
    void onSelected();
    void onCleared();
}
