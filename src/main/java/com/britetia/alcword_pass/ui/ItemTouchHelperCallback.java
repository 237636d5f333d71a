/*
 * Connects RecyclerView drag gestures to an ItemTouchHelperListener. Only vertical drags are
 * allowed and swipes are off. Each move is forwarded to the listener as a pair of adapter
 * positions.
 */
package com.britetia.alcword_pass.ui;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;

public class ItemTouchHelperCallback extends ItemTouchHelper.Callback{
    ItemTouchHelperListener listener;
    public ItemTouchHelperCallback(ItemTouchHelperListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Swipe flags are 0, so items can be dragged up or down but never swiped.
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder viewHolder1) {
        // The listener's result tells ItemTouchHelper whether the item was actually moved.
        return listener.onItemMove(viewHolder.getAdapterPosition(), viewHolder1.getAdapterPosition());
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, int i) {
        // With swiping disabled, this is only logged.
        Log.i("recyclerview", "onSwiped");
    }
}
