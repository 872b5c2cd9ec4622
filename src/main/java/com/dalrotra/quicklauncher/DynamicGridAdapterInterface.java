package com.dalrotra.quicklauncher;

/**
 * Adapter operations needed by a reorderable grid
 */
public interface DynamicGridAdapterInterface {
    /**
     * Positions are adapter indices; canReorder decides whether the item at a position may move.
     */
    void reorderItems(int originalPosition, int newPosition);

    boolean canReorder(int position);

    int getColumnCount();
}
