/*
 * RecyclerView adapter base class backed by a SortedList that keeps items in compareTo order. Each
 * SortedList insert, remove, move or change is turned into a RecyclerView notification plus an
 * optional change-listener call. Subclasses bind rows and call bindDragHandle, dispatchItemClick
 * and dispatchSelect. enableDrag must run before a drag handle is touched, because it creates the
 * touch helper. sort() re-orders items whose sort keys changed in place.
 */
package app.sorting;

import android.support.v4.view.MotionEventCompat;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public abstract class SortedAdapter<T extends Comparable<T>> extends RecyclerView.Adapter {
	private final SortedList<T> items;
	private ChangeListener changeListener;
	private ItemTouchHelper touchHelper;
	private boolean dragHandleVisible = false;
	private ItemListener<T> selectListener;
	private ItemListener<T> itemListener;
	
	public SortedAdapter(final Class<T> clazz) {
		items = new SortedList<>(clazz, new SortedList.Callback<T>() {

			@Override
			public boolean areContentsTheSame(T oldItem, T newItem) {
				// Identity and content both come from equals, so an item that stays equal after an
				// update is treated as unchanged.
				return oldItem.equals(newItem);
			}

			@Override
			public boolean areItemsTheSame(T item1, T item2) {
				return item1.equals(item2);
			}

			@Override
			public int compare(T o1, T o2) {
				return o1.compareTo(o2);
			}

			@Override
			public void onChanged(int position, int count) {
				notifyItemRangeChanged(position, count);
				notifyChangeListener();
			}

			@Override
			public void onInserted(int position, int count) {
				notifyItemRangeInserted(position, count);
				notifyChangeListener();
			}

			@Override
			public void onMoved(int fromPosition, int toPosition) {
				notifyItemMoved(fromPosition, toPosition);
				notifyChangeListener();
			}

			@Override
			public void onRemoved(int position, int count) {
				notifyItemRangeRemoved(position, count);
				notifyChangeListener();
			}
		});
	}
	
	private void recalculatePositionAt(int index) {
		// SortedList re-places the item at this index using compare; sort() relies on this to fix
		// one out-of-order item at a time.
		items.recalculatePositionOfItemAt(index);
	}
	
	private void notifyChangeListener() {
		if (changeListener != null)
			changeListener.onChanged();
	}


	public void setChangeListener(ChangeListener changeListener) {
		this.changeListener = changeListener;
	}


	public void setItemListener(ItemListener<T> itemListener) {
		this.itemListener = itemListener;
	}


	/**
	 * Since DragCallback turns off long-press drag, touching the handle starts the drag at once.
	 * touchHelper is null until enableDrag runs. Returning false leaves the touch to other
	 * handlers.
	 */
	protected void bindDragHandle(final RecyclerView.ViewHolder holder, ImageView dragIcon) {
		dragIcon.setVisibility(isDragHandleVisible() ? View.VISIBLE : View.GONE);
		dragIcon.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
					touchHelper.startDrag(holder);
				}
				return false;
			}
		});
	}
	
	public void enableDrag(RecyclerView recyclerView, MoveDispatcher.MoveListener<T> moveListener) {
		DragCallback<T> dragCallback = new DragCallback<>(this, moveListener);
		touchHelper = new ItemTouchHelper(dragCallback);
		touchHelper.attachToRecyclerView(recyclerView);
	}
	
	public void addItem(T item) {
		items.add(item);
	}
	
	public void addItems(List<T> data) {
		items.addAll(data);
	}


	public void setDragHandleVisible(boolean dragHandleVisible) {
		this.dragHandleVisible = dragHandleVisible;
		// Rebinds every row so each drag handle picks up the new visibility.
		notifyAllChanged();
	}


	public boolean isDragHandleVisible() {
		return dragHandleVisible;
	}

	public void setSelectListener(ItemListener<T> selectListener) {
		this.selectListener = selectListener;
	}
	
	protected void dispatchItemClick(T item) {
		// No null check, so an item listener must be set before any row dispatches a click.
		itemListener.onItem(item);
	}

	public void replaceAll(List<T> items) {
		// Batching merges the clear and the re-add into combined notifications instead of one
		// callback per item.
		this.items.beginBatchedUpdates();
		clear();
		addItems(items);
		this.items.endBatchedUpdates();
	}
	
	public boolean isEmpty() {
		return getItemCount() == 0;
	}

	/**
	 * SortedList does not re-sort when a field used by compareTo changes in place, so the adjacent
	 * pairs are scanned and the scan restarts after each fix. Example: 1,3,2 finds 3 before 2,
	 * re-places 3 to give 1,2,3, and the next scan finds nothing.
	 */
	public void sort() {
		items.beginBatchedUpdates();
		
		// Re-position the first out-of-order item until the list is in order.
		int itemCount = getItemCount();
		boolean sortedChanged = true;
		while (sortedChanged) {
			sortedChanged = false;
			for (int i = 0; i < getItemCount() - 1; i++) {
				if (getItem(i).compareTo(getItem(i + 1)) > 0) {
					recalculatePositionAt(i);
					sortedChanged = true;
					break;
				}
			}
		}
		
		// Re-placing items must neither drop nor duplicate any of them.
		if (itemCount != getItemCount())
			throw new RuntimeException("Fatal: itemCount does not match after sorting.");
		
		// Ending the batch sends the collected move notifications to the RecyclerView.
		items.endBatchedUpdates();
	}
	
	protected void dispatchSelect(T item) {
		// No null check, so a select listener must be set before any row dispatches a select.
		selectListener.onItem(item);
	}
	
	public void notifyAllChanged() {
		// Bypasses SortedList, so the change listener is not called.
		notifyItemRangeChanged(0, getItemCount());
	}
	
	public void refreshItem(T item) {
		notifyItemChanged(items.indexOf(item));
	}

	public void clear() {
		items.clear();
	}

	public void remove(T item) {
		items.remove(item);
	}
	
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
	
	@FunctionalInterface
	public interface ChangeListener {
		void onChanged();
	}
	
	@FunctionalInterface
	public interface ItemListener<T> {
		void onItem(T item);
	}

}
