/*
 * Abstract Runnable base whose static initializer obtains an SLF4J logger named after the class.
 */
package com.melvador.ediwriter.task;

import java.lang.invoke.MethodHandles;

import org.slf4j.LoggerFactory;

public abstract class LoggingRunnable implements Runnable {
	static {
		LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getSimpleName());
	}
}
