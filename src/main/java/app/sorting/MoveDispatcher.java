/*
 * Turns a drag from one position to another into a new sort position for every item, then re-sorts
 * the adapter.
 */
package app.sorting;

public class MoveDispatcher<T extends Comparable<T>> {
	private final SortedAdapter<T> adapter;
	private MoveListener<T> listener;
	
	MoveDispatcher(SortedAdapter<T> adapter, MoveListener<T> listener) {
		this.adapter = adapter;
		this.listener = listener;
	}

	/**
	 * Example with three items A B C, moving 0 to 2: A gets 2, B gets 0, C gets 1, giving B C A.
	 * adapter.sort() then reorders rows, which only matches the move if compareTo uses the
	 * positions the listener stored.
	 */
	public void move(int fromPosition, int toPosition) {
		int index = 0;
		for (int i = 0; i < adapter.getItemCount(); i++) {
			if (i == toPosition && toPosition < fromPosition) {
				index++;
			}
			
			T item = adapter.getItem(i);
			if (i == fromPosition) {
				listener.onMoved(item, toPosition);
			} else {
				listener.onMoved(item, index++);
			}
			
			if (i == toPosition && toPosition > fromPosition) {
				index++;
			}
		}
		
		adapter.sort();
	}
	
	@FunctionalInterface
	public interface MoveListener<T> {
		void onMoved(T item, int newSortPosition);
	}
}
