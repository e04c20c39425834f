package com.lb.beans;

import java.util.ArrayList;

import javafx.collections.ModifiableObservableListBase;

/**
 * An observable list kept in an {@link ArrayList}: every change is reported
 * to its {@link javafx.collections.ListChangeListener}s.
 * @param <E> the type of the elements.
 */
public class ObservableArrayList<E> extends ModifiableObservableListBase<E> {
	private final ArrayList<E> items = new ArrayList<>();
	
	@Override
	public E get(int index) {
		return this.items.get(index);
	}
	
	@Override
	public int size() {
		return this.items.size();
	}
	
	@Override
	protected void doAdd(int index, E element) {
		this.items.add(index, element);
	}
	
	@Override
	protected E doSet(int index, E element) {
		return this.items.set(index, element);
	}
	
	@Override
	protected E doRemove(int index) {
		return this.items.remove(index);
	}
}
