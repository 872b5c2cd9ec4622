/*
 * Reorders grid cells by touch. While a drag is on, each move over another cell asks the adapter
 * to move the dragged item there, and the adapter must implement DynamicGridAdapterInterface for
 * that. Lifting or cancelling the touch ends the drag and calls the drop listener. startEditMode
 * must come first: with no drag position, every touch gets the plain GridView handling.
 */
package com.dalrotra.quicklauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * Grid whose cells can be dragged: after startEditMode the app moves to the cell under the finger,
 * and lifting the finger drops it.
 */
public class DynamicGridView extends GridView {
    private OnDropListener dropListener;
    /** Position of the app being dragged, or INVALID_POSITION when no drag is on. */
    private int dragPosition = INVALID_POSITION;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDropListener(OnDropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void startEditMode(int position) {
        dragPosition = position;
    }

    public void stopEditMode() {
        dragPosition = INVALID_POSITION;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no drag on, scrolling and item clicks behave as in any GridView.
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                DynamicGridAdapterInterface adapter = (DynamicGridAdapterInterface) getAdapter();
                // pointToPosition gives INVALID_POSITION when the finger is between cells or
                // outside them, so such moves change nothing.
                int target = pointToPosition((int) event.getX(), (int) event.getY());
                if (target != INVALID_POSITION && target != dragPosition
                        && adapter.canReorder(dragPosition) && adapter.canReorder(target)) {
                    adapter.reorderItems(dragPosition, target);
                    // The tracked index must follow the item: dragging from 0 onto 2 turns A,B,C
                    // into B,C,A, and the next move has to start from 2, not 0.
                    dragPosition = target;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The drag is cleared before the listener runs, so the listener sees the view
                // already out of edit mode.
                stopEditMode();
                if (dropListener != null) {
                    dropListener.onActionDrop();
                }
                break;
        }
        // Every event during a drag is consumed, ACTION_DOWN included, so GridView's own click and
        // scroll handling never sees it.
        return true;
    }

    public interface OnDropListener {
        void onActionDrop();
    }
}
