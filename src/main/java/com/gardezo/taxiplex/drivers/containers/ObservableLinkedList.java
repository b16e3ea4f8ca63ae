package com.gardezo.taxiplex.drivers.containers;

import java.util.LinkedList;

/**
 * A LinkedList used for the message queues; it adds nothing to LinkedList.
 */
public class ObservableLinkedList<E> extends LinkedList<E> {
}
