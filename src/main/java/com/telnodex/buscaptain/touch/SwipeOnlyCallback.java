package com.telnodex.buscaptain.touch;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Touch callback that allows items to be swiped away but not dragged.
 */
public class SwipeOnlyCallback extends android.support.v7.widget.helper.ItemTouchHelper.Callback {

    /**
     * Only onItemSwiped is ever called on it; it must not be null.
     */
    private final ItemMoveListener listener;

    public SwipeOnlyCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    // Movement flags: no drag, swipe start/end.
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = 0;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    // Long press starts a drag.
    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    // Items cannot be moved.
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Refusing every move means onItemMoved is never reached from this callback.
        return false;
    }

    // Item swiped away.
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    // Items can be swiped.
    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    // Selection state changed; a non-zero state means the item is being swiped.
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The base behaviour runs before the holder is notified.
        super.onSelectedChanged(viewHolder, actionState);

        // A zero state never calls onSelected; other holders are ignored.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof SelectionAware) {
            final SelectionAware itemViewHolder = (SelectionAware) viewHolder;
            itemViewHolder.onSelected();
        }
    }

    // Interaction with the item has finished.
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Called for every finished interaction, so onCleared follows onSelected.
        if (viewHolder instanceof SelectionAware) {
            final SelectionAware itemViewHolder = (SelectionAware) viewHolder;
            itemViewHolder.onCleared();
        }
    }
}
