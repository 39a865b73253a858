/*
 * Wraps a List so that every method that changes it is synchronized on the wrapper, while reads,
 * size and iteration go straight to the backing list without locking. Writers through this wrapper
 * exclude each other, but a reader may run during a write. The returned iterators, list iterators
 * and sublists use the backing list directly, so changes made through them bypass the lock. Other
 * code that holds src and changes it directly is not guarded either.
 */
package com.fenvaza.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * The wrapper holds src as given, so it can be serialized only when the backing list can be.
 */
public class LessSychronizedList<T> implements List<T>, Serializable {
	private List<T> src;
	
	public LessSychronizedList(List<T> src) {
		this.src = src;
	}

	@Override
	public synchronized boolean add(T e) {
		return src.add(e);
	}


	@Override
	public synchronized void add(int index, T element) {
		src.add(index, element);
	}

	@Override
	public synchronized boolean addAll(Collection<? extends T> c) {
		return src.addAll(c);
	}

	@Override
	public synchronized boolean addAll(int index, Collection<? extends T> c) {
		return src.addAll(index, c);
	}

	@Override
	public synchronized void clear() {
		src.clear();
	}

	@Override
	public boolean contains(Object o) {
		return src.contains(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return src.containsAll(c);
	}

	@Override
	public T get(int index) {
		return src.get(index);
	}

	@Override
	public int indexOf(Object o) {
		return src.indexOf(o);
	}

	@Override
	public boolean isEmpty() {
		return src.isEmpty();
	}

	@Override
	public Iterator<T> iterator() {
		// The iterator is not synchronized. Iterating while another thread adds or removes can see
		// a changing list.
		return src.iterator();
	}

	@Override
	public int lastIndexOf(Object o) {
		return src.lastIndexOf(o);
	}

	@Override
	public ListIterator<T> listIterator() {
		return src.listIterator();
	}

	@Override
	public ListIterator<T> listIterator(int index) {
		return src.listIterator(index);
	}


	@Override
	public synchronized boolean remove(Object o) {
		return src.remove(o);
	}

	@Override
	public synchronized T remove(int index) {
		return src.remove(index);
	}

	@Override
	public synchronized boolean removeAll(Collection<?> c) {
		return src.removeAll(c);
	}

	@Override
	public synchronized boolean retainAll(Collection<?> c) {
		return src.retainAll(c);
	}

	@Override
	public synchronized T set(int index, T element) {
		return src.set(index, element);
	}

	@Override
	public int size() {
		return src.size();
	}

	@Override
	public List<T> subList(int fromIndex, int toIndex) {
		// The sublist is a view of src, so writes made through it are not synchronized by this
		// wrapper.
		return src.subList(fromIndex, toIndex);
	}

	@Override
	public Object[] toArray() {
		return src.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return src.toArray(a);
	}

}
