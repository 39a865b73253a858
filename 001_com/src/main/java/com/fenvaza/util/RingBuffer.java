/*
 * Keeps the last N items in a fixed array and overwrites the oldest slot once it is full. index
 * always points at the next slot to write. Iteration starts at the oldest item and stops when it
 * wraps back to index.
 */
package com.fenvaza.util;

import java.util.Iterator;

public class RingBuffer<T> implements Iterable<T>{
	private T[] buffer;
	private int index;
	
	public RingBuffer(int i){
		buffer = (T[])new Object[i];
	}
	
	public synchronized void add(T t){
		if(index>=buffer.length) index = 0;
		
		buffer[index] = t;
		if(++index>=buffer.length) index = 0;//keep index inside the buffer
	}
	
	public void clear(){
		for(int i=0;i<buffer.length;i++){
			buffer[i] = null;
		}
	}
	
	public boolean contains(T t){
		for(int i=0; i < buffer.length; i++){
			if(t.equals(buffer[i]))
				return true;
		}
		return false;
	}
	
	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>(){
			int iterIndex = -1;
			public boolean hasNext() {
				if(iterIndex != index){
					if(iterIndex < 0)
						return buffer[index] != null || buffer[0] != null;
					else
						return buffer[iterIndex] != null;
				}else
					return false;
			}

			public T next() {
				if(iterIndex == -1)
					iterIndex = buffer[index] != null ? index : 0;

				T t = buffer[iterIndex];
				if(++iterIndex==buffer.length) iterIndex = 0;
				return t;
			}

			public void remove() {
				throw new RuntimeException();
			}
			
		};
	}
}
