// Stand-in for the jquantify library's SessionCounter (outside code, not in any public registry):
// just enough of it for the benchmark unit AnsiWriterUnitOfWork.
package com.melvador.jquantify;

/**
 * Counts sessions: each start() opens a session and each stop() closes it.
 */
public class SessionCounter {

    private boolean open;
    private int count;

    /**
     * @param name the counter's label in the library's reports, which this stand-in does not make
     */
    public SessionCounter(String name) {
    }

    public synchronized void start() {
        open = true;
    }

    /**
     * Closes the session opened by start(); without one open, nothing is counted.
     */
    public synchronized void stop() {
        if (!open)
            return;
        count++;
        open = false;
    }

    public synchronized int getCount() {
        return count;
    }
}
