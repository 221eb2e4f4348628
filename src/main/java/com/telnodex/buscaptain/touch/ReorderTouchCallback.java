package com.telnodex.buscaptain.touch;

import android.support.v7.widget.RecyclerView;

/**
 * Touch callback that allows items to be dragged up and down and swiped away.
 */
public class ReorderTouchCallback extends android.support.v7.widget.a.a.a_2 {

    /**
     * Never null-checked before use, so a listener must be supplied.
     */
    private final ItemMoveListener moveListener;

    public ReorderTouchCallback (ItemMoveListener listener) {
        this.moveListener = listener;
    }

    // Movement flags: drag up/down, swipe start/end.
    @Override
    public int a(RecyclerView recyclerView, RecyclerView.w viewHolder) {
        final int dragFlags = 3;
        final int swipeFlags = 48;
        return b(dragFlags, swipeFlags);
    }

    // Long press starts a drag.
    @Override
    public boolean a() {
        return true;
    }

    // Items can be swiped.
    @Override
    public boolean b() {
        return true;
    }

    // Item moved onto the target position.
    @Override
    public boolean b(final RecyclerView recyclerView,
                     final RecyclerView.w viewHolder,
                     final RecyclerView.w target) {

        // The listener's result is ignored; true is returned whatever it reports.
        moveListener.onItemMoved(viewHolder.e(), target.e());
        return true;
    }

    // Item swiped away.
    @Override
    public void a(final RecyclerView.w viewHolder, final int direction) {
        moveListener.onItemSwiped(viewHolder.e());
    }

    // Selection state changed; a non-zero state means the item is being dragged or swiped.
    @Override
    public void b(final RecyclerView.w viewHolder, int actionState) {
        // The base behaviour runs before the holder is notified.
        super.b(viewHolder, actionState);

        // A zero state never triggers onSelected, and holders without SelectionAware get no
        // notification.
        if (actionState != 0 && viewHolder instanceof SelectionAware) {
            final SelectionAware itemViewHolder = (SelectionAware) viewHolder;
            itemViewHolder.onSelected();
        }
    }

    // Interaction with the item has finished.
    @Override
    public void d(final RecyclerView recyclerView,
                  final RecyclerView.w viewHolder) {
        // The base behaviour runs first, as in selection.
        super.d(recyclerView, viewHolder);

        // Runs after every finished interaction, drag or swipe, so onCleared pairs with an earlier
        // onSelected.
        if (viewHolder instanceof SelectionAware) {
            final SelectionAware itemViewHolder = (SelectionAware) viewHolder;
            itemViewHolder.onCleared();
        }
    }
}
