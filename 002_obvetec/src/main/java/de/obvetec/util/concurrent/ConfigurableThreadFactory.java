package de.obvetec.util.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * ThreadFactory that creates daemon or non-daemon threads, otherwise like the default factory.
 */
public class ConfigurableThreadFactory implements ThreadFactory {

	private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
	private final boolean daemon;

	/**
	 * @param daemon whether the threads are daemon threads (which do not keep the JVM alive)
	 */
	public ConfigurableThreadFactory(boolean daemon) {
		this.daemon = daemon;
	}

	public Thread newThread(Runnable runnable) {
		Thread thread = defaultFactory.newThread(runnable);
		thread.setDaemon(daemon);
		return thread;
	}
}
