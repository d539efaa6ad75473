package com.melvador.common.task;

/**
 * A unit of work; subclasses give it in run().
 */
public abstract class Task implements Runnable {
}
