package com.telnodex.buscaptain.touch;

import android.support.v7.widget.RecyclerView;

/**
 * Touch callback that allows items to be swiped away but not dragged.
 */
public class SwipeOnlyCallback extends android.support.v7.widget.a.a.a_2 {

    /**
     * Only onItemSwiped is ever called on it; it must not be null.
     */
    private final ItemMoveListener listener;

    public SwipeOnlyCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    // Movement flags: no drag, swipe start/end.
    @Override
    public int a(RecyclerView recyclerView, RecyclerView.w viewHolder) {
        final int dragFlags = 0;
        final int swipeFlags = 48;
        return b(dragFlags, swipeFlags);
    }

    // Long press starts a drag.
    @Override
    public boolean a() {
        return true;
    }

    // Items cannot be moved.
    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.w viewHolder, RecyclerView.w target) {
        // Refusing every move means onItemMoved is never reached from this callback.
        return false;
    }

    // Item swiped away.
    @Override
    public void a(RecyclerView.w viewHolder, int direction) {
        listener.onItemSwiped(viewHolder.e());
    }

    // Items can be swiped.
    @Override
    public boolean b() {
        return true;
    }

    // Selection state changed; a non-zero state means the item is being swiped.
    @Override
    public void b(RecyclerView.w viewHolder, int actionState) {
        // The base behaviour runs before the holder is notified.
        super.b(viewHolder, actionState);

        // A zero state never calls onSelected; other holders are ignored.
        if (actionState != 0 && viewHolder instanceof SelectionAware) {
            final SelectionAware itemViewHolder = (SelectionAware) viewHolder;
            itemViewHolder.onSelected();
        }
    }

    // Interaction with the item has finished.
    @Override
    public void d(RecyclerView recyclerView, RecyclerView.w viewHolder) {
        super.d(recyclerView, viewHolder);

        // Called for every finished interaction, so onCleared follows onSelected.
        if (viewHolder instanceof SelectionAware) {
            final SelectionAware itemViewHolder = (SelectionAware) viewHolder;
            itemViewHolder.onCleared();
        }
    }
}
