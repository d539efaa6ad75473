// Stand-in for the jquantify library's EventCounter (outside code, not in any public registry):
// just enough of it for the benchmark unit AnsiWriterUnitOfWork.
package com.melvador.jquantify;

/**
 * Counts events and adds up the quantity each one brings.
 */
public class EventCounter {

    private int events;
    private long total;

    /**
     * @param name the counter's label in the library's reports, which this stand-in does not make
     */
    public EventCounter(String name) {
    }

    public synchronized void add(int quantity) {
        events++;
        total += quantity;
    }

    public synchronized int getEvents() {
        return events;
    }

    public synchronized long getTotal() {
        return total;
    }
}
