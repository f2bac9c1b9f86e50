/*
 * Keeps a caller-supplied list as the data of a RecyclerView adapter. Subclasses only have to
 * build and bind view holders. Each public change edits the list first and then sends the matching
 * notification: an item-level one for a single add, insert or remove, and a full data-set change
 * for bulk adds, clears and sorts. The protected addAll and clear send no notification, so a
 * subclass can batch changes and notify once.
 */
package com.solnono.android.mobmon;

import android.support.v7.widget.RecyclerView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A simple {@link android.support.v7.widget.RecyclerView.Adapter} wrapper class that keeps track of data
 * on behalf of the user.
 * 
 * @param <T>
 *            - The type of data represented within this {@link android.support.v7.widget.RecyclerView.Adapter}.
 * @param <VH>
 *            The type of {@link android.support.v7.widget.RecyclerView.ViewHolder} used by this {@link android.support.v7.widget.RecyclerView.Adapter}.
 */
public abstract class BaseRecycleAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	/**
	 * The data that we must keep track of for this {@link android.support.v7.widget.RecyclerView.Adapter}.
	 */
	private List<T> mItems;

	/**
	 * Use this to construct a new {@link BaseRecycleAdapter} using the mItems specified by the argument.
	 * 
	 * @param items
	 *            - An input {@link java.util.List} of objects.
	 */
	public BaseRecycleAdapter(List<T> items) {
		// The list is kept by reference, so changes the caller makes to it directly reach the
		// adapter without any notification; a null list fails on the first getItemCount.
		mItems = items;
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	/**
	 * Retrieves an item from our keep.
	 * 
	 * @param position
	 *            - The position of interest.
	 * 
	 * @return The item located at the specified position.
	 */
	public T getItem(int position) {
		// List.get throws IndexOutOfBoundsException when the position is outside 0 to size-1.
		return mItems.get(position);
	}

	/**
	 * Retrieves position of an include item.
	 * 
	 * @param item
	 *            - The potential item we wish to look for.
	 * 
	 * @return The position of this item or -1 if the item is missing.
	 */
	public int getPosition(T item) {
		return mItems.indexOf(item);
	}

	/**
	 * Use this to add an item to the underlying keep.
	 * 
	 * @param item
	 *            - The item that must be added.
	 */
	public void add(T item) {
		mItems.add(item);
		// The new item is always last, so its position is the new size minus one; with 3 items,
		// add makes the size 4 and position 3 is notified.
		notifyItemInserted(getItemCount() - 1);
	}

	/**
	 * Adds a list of new mItems to the {@link BaseRecycleAdapter} and notifies about the change.
	 * 
	 * @param newItems
	 *            - The new mItems to add.
	 */
	public void addAllAndNotify(List<T> newItems) {
		addAll(newItems);
		notifyDataSetChanged();
	}

	/**
	 * Use this to insert an item into the underlying keep at the specified point.
	 * 
	 * @param object
	 *            - The item to insert.
	 * @param index
	 *            - The index at which to place the item.
	 */
	public void insert(T object, int index) {
		// The index may run from 0 to the current size inclusive; anything else makes List.add
		// throw before any notification is sent.
		mItems.add(index, object);
		notifyItemInserted(index);
	}

	/**
	 * Removes an existing item from the keep.
	 * 
	 * @param item
	 *            - The item to remove.
	 */
	public void remove(T item) {
		// The position is looked up before removal, because indexOf cannot find the item once it
		// is gone; only the first element equal to the item is removed.
		int position = getPosition(item);
		mItems.remove(item);
		notifyItemRemoved(position);
	}

	/**
	 * Clears all items and notifies about the change.
	 */
	public void clearAndNotify() {
		clear();
		notifyDataSetChanged();
	}

	/**
	 * Adds a list of new mItems to the {@link BaseRecycleAdapter}.
	 * 
	 * @param newItems
	 *            - The new mItems to add.
	 */
	protected void addAll(List<T> newItems) {
		mItems.addAll(newItems);
	}

	/**
	 * Clears all items without notifying.
	 */
	protected void clear() {
		mItems.clear();
	}

	public void sort(Comparator<T> listComparator) {
		// A sort can move any row, so a full data-set change is sent instead of item-level
		// notifications.
		Collections.sort(mItems, listComparator);
		notifyDataSetChanged();
	}
}
