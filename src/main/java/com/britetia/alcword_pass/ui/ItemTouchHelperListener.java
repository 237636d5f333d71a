/*
 * Contract for reacting to list items that are moved or removed, by position.
 */
package com.britetia.alcword_pass.ui;

public interface ItemTouchHelperListener {
    boolean onItemMove(int fromPosition, int toPosition);
    void onItemRemove(int position);
}
