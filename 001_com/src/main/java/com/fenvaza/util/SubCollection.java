/*
 * Presents the elements of a collection from index from (inclusive) to to (exclusive) as an
 * Iterable, walking the underlying iterator instead of copying. Each iterator() call starts a
 * fresh walk.
 */
package com.fenvaza.util;

import java.util.Collection;
import java.util.Iterator;

public class SubCollection<T> implements Iterable<T> {
    private Collection<T> c;
    private int from;
    private int to;
    
    public SubCollection(Collection<T> c, int from, int to) {
        this.c = c;
        this.from = from;
        this.to = to;
    }
    
    
    @Override
    public Iterator<T> iterator() {
        final Iterator<T> it1 = c.iterator();
        
        // Skips the first from elements eagerly, so from must not exceed the collection size or
        // the underlying next() fails here.
        for (int i = 0; i < from; i ++) {
            it1.next();
        }
        return new Iterator<T>() {
            private int readCount = 0;

            @Override
            public boolean hasNext() {
                // Stops after to - from reads or at the end of the collection, whichever comes
                // first; for example, from=2 and to=5 yield elements 2, 3 and 4.
                return it1.hasNext() && readCount < to - from; 
            }

            @Override
            public T next() {
                if (hasNext()) {
                    readCount++;
                    return it1.next();
                } else {
                    return null;  
                }
            }
            
            @Override
            public void remove() {
                throw new RuntimeException("Not implemented");
            }
            
        };
    }

}
