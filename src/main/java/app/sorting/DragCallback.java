/*
 * Sets up drag sorting: vertical dragging is allowed, but long-press drag and swiping are turned
 * off, so a drag starts only when SortedAdapter's drag handle calls startDrag. Each drag step is
 * passed to MoveDispatcher, which reports new sort positions and re-sorts the adapter.
 */
package app.sorting;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class DragCallback<T extends Comparable<T>> extends ItemTouchHelper.Callback {
    private final MoveDispatcher<T> mover;
    private final SortedAdapter<T> adapter;
    
	DragCallback(SortedAdapter<T> adapter, MoveDispatcher.MoveListener<T> listener) {
		this.adapter = adapter;
		mover = new MoveDispatcher<>(adapter, listener);
	}
	
	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		return makeMovementFlags(
				ItemTouchHelper.UP | ItemTouchHelper.DOWN,
				ItemTouchHelper.START | ItemTouchHelper.END);
	}
	
	@Override
	public boolean isItemViewSwipeEnabled() {
		return false;
	}
	
	@Override
	public boolean isLongPressDragEnabled() {
		return false;
	}
	
	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
			RecyclerView.ViewHolder target) {
		// Fires once for each row the dragged item passes; returning true tells ItemTouchHelper
		// the move took place.
		mover.move(viewHolder.getAdapterPosition(), target.getAdapterPosition());
		return true;
	}
	
	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDirection) {
		// A swiped row is removed from the adapter by looking up its item at the current adapter
		// position.
		adapter.remove(adapter.getItem(viewHolder.getAdapterPosition()));
	}
}
