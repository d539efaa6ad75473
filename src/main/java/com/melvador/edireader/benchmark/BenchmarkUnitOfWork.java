/*
 * A Runnable for benchmark work that holds a session counter, a character event counter and an int
 * count, each set and read through plain accessors; subclasses supply run.
 */
package com.melvador.edireader.benchmark;

import com.melvador.jquantify.EventCounter;
import com.melvador.jquantify.SessionCounter;

/**
 * This class is a convenience wrapper for passing data between benchmark threads and the
 * driver.
 */
public abstract class BenchmarkUnitOfWork implements Runnable {
  /**
   * Null until setSessionCounter is called; nothing here creates one.
   */
  private SessionCounter sessionCounter;
  /**
   * Null until setCharCounter is called.
   */
  private EventCounter charCounter;
  private int interchangeKCs;

  public SessionCounter getSessionCounter() {
    return sessionCounter;
  }

  public void setSessionCounter(SessionCounter sessionCounter) {
    this.sessionCounter = sessionCounter;
  }

  public int getInterchangeKCs() {
    return interchangeKCs;
  }

  public void setInterchangeKCs(int interchangeKCs) {
    this.interchangeKCs = interchangeKCs;
  }

  public EventCounter getCharCounter() {
    return charCounter;
  }

  public void setCharCounter(EventCounter charCounter) {
    this.charCounter = charCounter;
  }
}
