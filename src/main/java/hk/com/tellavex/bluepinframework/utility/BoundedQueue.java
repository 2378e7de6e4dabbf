/*
 * Keeps at most a fixed number of elements in a circular array and overwrites the oldest once it
 * is full. add writes at tail, while remove and peek read at head, and both indexes wrap modulo
 * the capacity. The iterator walks count slots forward from head, so head, tail and count must
 * always move together.
 */
package hk.com.tellavex.bluepinframework.utility;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BoundedQueue <E> extends ConcurrentLinkedQueue<E> {

    private E[] elements;
    private int count;
    private int head;
    private int tail;
    /**
     * The most recently added element, kept here even after the ring has evicted it.
     */
    private E last;

    public BoundedQueue (int capacity) {
        elements = (E[]) new Object[capacity];
        count = 0;
        head = 0;
        tail = 0;
    }

    public E getLast () {
        return last;
    }

    @NonNull
    @Override
    public Iterator<E> iterator () {
        return new Iterator<E> () {
            private int visited = 0;

            @Override
            public boolean hasNext () {
                return visited < count;
            }

            @Override
            public E next () {
                // With capacity 4, head 3 and visited 2, this reads slot (3 + 2) % 4 = 1.
                int index = (head + visited) % elements.length;
                E element = elements[index];
                visited++;
                return element;
            }

            @Override
            public void remove () {
                throw new UnsupportedOperationException ();
            }
        };
    }

    @Override
    public E remove () {
        E element = elements[head];
        head = (head + 1) % elements.length;
        count--;
        return element;
    }

    @Override
    public boolean add (final E anObject) {
        // Drop the oldest element once the ring buffer is full
        if (isFull()) {
            remove();
        }
        last = anObject;
        elements[tail] = anObject;
        tail = (tail + 1) % elements.length;
        count++;
        return true;
    }

    @Override
    public int size () {
        return count;
    }

    public boolean isFull () {
        return count >= elements.length;
    }

    @Override
    public E peek () {
        return elements[head];
    }
}
