// Stand-in for the jquantify library's SessionCounter (outside code, not in any public registry):
// just enough of it for the benchmark unit AnsiWriterUnitOfWork.
package com.melvador.jquantify;

/**
 * Counts timed sessions: each start() opens a session and each stop() closes it, adding its
 * duration to the total.
 */
public class SessionCounter {

    private final String name;
    private long startedAt = -1;
    private int count;
    private long totalMillis;

    public SessionCounter(String name) {
        this.name = name;
    }

    public synchronized void start() {
        startedAt = System.currentTimeMillis();
    }

    /**
     * Closes the session opened by start(); without one open, nothing is counted.
     */
    public synchronized void stop() {
        if (startedAt < 0)
            return;
        totalMillis += System.currentTimeMillis() - startedAt;
        count++;
        startedAt = -1;
    }

    public String getName() {
        return name;
    }

    public synchronized int getCount() {
        return count;
    }

    public synchronized long getTotalMillis() {
        return totalMillis;
    }

    @Override
    public String toString() {
        return name + ": " + getCount() + " sessions, " + getTotalMillis() + " ms";
    }
}
