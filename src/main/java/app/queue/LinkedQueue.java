/*
 * Unbounded linked queue in which producers add at the tail and one consumer takes from the head.
 * offer atomically swaps in a new tail and then links the old tail to it. poll moves the head
 * forward without a compare-and-set, so only one thread may poll at a time. The head always points
 * at a sentinel node whose value has already been taken. Null elements are rejected.
 */
package app.queue;

import java.util.concurrent.atomic.AtomicReference;

import app.queue2.SimpleQueue;

public final class LinkedQueue implements SimpleQueue {

    private final AtomicReference tail;
    private final AtomicReference head;

    static final class Node extends AtomicReference {

        public Object getValue() {
            return value;
        }

        private Object value;

        Node() {
        }

        Node(Object value) {
            setValue(value);
        }

        public Object takeValue() {
            Object v = getValue();
            setValue(null);
            return v;
        }

        public Node getNext() {
            return (Node)get();
        }

        public void setNext(Node newNext) {
            lazySet(newNext);
        }

        public void setValue(Object value) {
            this.value = value;
        }

    }

    /**
     * Constructs an empty queue.
     */
    public LinkedQueue() {
        this.tail = new AtomicReference();
        this.head = new AtomicReference();
        Node n = new Node();
        setHead(n);
        swapTail(n);
    }

    Node getHead() {
        return (Node)head.get();
    }

    Node getHeadNode() {
        return (Node)head.get();
    }

    @Override
    public void clear() {
        // Polls until poll returns null or the queue reports empty.
        while (poll() != null && !isEmpty()) { }
    }

    Node tailNode() {
        return (Node)tail.get();
    }

    void setHead(Node n) {
        this.head.lazySet(n);
    }

    Node swapTail(Node n) {
        return (Node)tail.getAndSet(n);
    }

    @Override
    public boolean isEmpty() {
        // Head equal to tail means no node follows the sentinel. A node that has been swapped in
        // but not yet linked already makes this false.
        return getHeadNode() == tailNode();
    }

    @Override
    public boolean offer(Object v) {
        if (v == null) {
            throw new NullPointerException("Null is not a valid element");
        }

        Node n = new Node(v);
        // getAndSet orders competing producers. Between the swap and setNext the old tail is
        // unlinked for a moment, and poll waits out that gap.
        swapTail(n).setNext(n);

        return true;
    }

    @Override
    public Object poll() {
        Node h = getHead();
        Node next = h.getNext();
        if (next != null) {
            // The taken node becomes the new sentinel, and its value is cleared so the queue keeps
            // no reference to it.
            Object v = next.takeValue();
            setHead(next);
            return v;
        }

        if (h != tailNode()) {
            // a producer has swapped the tail but not yet linked it; wait for the link
            do {
                next = h.getNext();
            } while (next == null);

            Object v = next.takeValue();
            setHead(next);
            return v;
        }
        return null;
    }
}
