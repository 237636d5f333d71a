/*
 * Callbacks an adapter implements to move or remove items by position.
 */
package com.britetia.util;

public interface ItemTouchHelperListener {
    boolean onItemMove(int fromPosition, int toPosition);
    void onItemRemove(int position);
}
