// Stand-in for the jquantify library's EventCounter (outside code, not in any public registry):
// just enough of it for the benchmark unit AnsiWriterUnitOfWork.
package com.melvador.jquantify;

/**
 * Counts events and adds up the quantity each one brings.
 */
public class EventCounter {

    private final String name;
    private int events;
    private long total;

    public EventCounter(String name) {
        this.name = name;
    }

    public synchronized void add(int quantity) {
        events++;
        total += quantity;
    }

    public String getName() {
        return name;
    }

    public synchronized int getEvents() {
        return events;
    }

    public synchronized long getTotal() {
        return total;
    }

    @Override
    public String toString() {
        return name + ": " + getEvents() + " events, total " + getTotal();
    }
}
