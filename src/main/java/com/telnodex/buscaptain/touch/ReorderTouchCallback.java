package com.telnodex.buscaptain.touch;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Touch callback that allows items to be dragged up and down and swiped away.
 */
public class ReorderTouchCallback extends android.support.v7.widget.helper.ItemTouchHelper.Callback {

    /**
     * Never null-checked before use, so a listener must be supplied.
     */
    private final ItemMoveListener moveListener;

    public ReorderTouchCallback (ItemMoveListener listener) {
        this.moveListener = listener;
    }

    // Movement flags: drag up/down, swipe start/end.
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    // Long press starts a drag.
    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    // Items can be swiped.
    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    // Item moved onto the target position.
    @Override
    public boolean onMove(final RecyclerView recyclerView,
                     final RecyclerView.ViewHolder viewHolder,
                     final RecyclerView.ViewHolder target) {

        // The listener's result is ignored; true is returned whatever it reports.
        moveListener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    // Item swiped away.
    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
        moveListener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    // Selection state changed; a non-zero state means the item is being dragged or swiped.
    @Override
    public void onSelectedChanged(final RecyclerView.ViewHolder viewHolder, int actionState) {
        // The base behaviour runs before the holder is notified.
        super.onSelectedChanged(viewHolder, actionState);

        // A zero state never triggers onSelected, and holders without SelectionAware get no
        // notification.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof SelectionAware) {
            final SelectionAware itemViewHolder = (SelectionAware) viewHolder;
            itemViewHolder.onSelected();
        }
    }

    // Interaction with the item has finished.
    @Override
    public void clearView(final RecyclerView recyclerView,
                  final RecyclerView.ViewHolder viewHolder) {
        // The base behaviour runs first, as in selection.
        super.clearView(recyclerView, viewHolder);

        // Runs after every finished interaction, drag or swipe, so onCleared pairs with an earlier
        // onSelected.
        if (viewHolder instanceof SelectionAware) {
            final SelectionAware itemViewHolder = (SelectionAware) viewHolder;
            itemViewHolder.onCleared();
        }
    }
}
