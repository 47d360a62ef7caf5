/*
 * Runs work() on a shared three-thread pool, then posts the outcome to the main thread: done()
 * with the result, or failed() with any Exception work() threw, which does nothing unless
 * overridden.
 */
package com.norrinia;

import android.os.Handler;
import android.os.Looper;

import com.norrinia.net.Threads;

import java.util.concurrent.ExecutorService;

/**
 * Traballo asíncrono sinxelo: executa en segundo plano e devolve o resultado ao fío UI.
 */
abstract class Job<T> {
	private static final ExecutorService POOL = Threads.pool("job", 3);
	private static final Handler UI = new Handler(Looper.getMainLooper());

	abstract T work() throws Exception;
	abstract void done(T result);
	void failed(Exception e) {}

	Job<T> start() {
		POOL.execute(new Runnable() {
			public void run() {
				T value;
				Exception caught;
				try {
					value = work();
					caught = null;
				} catch (Exception e) {
					caught = e;
					value = null;
				}
				final T result = value;
				final Exception error = caught;
				// Both callbacks run on the main looper, so they may touch views.
				UI.post(new Runnable() {
					public void run() {
						if (error != null) failed(error);
						else done(result);
					}
				});
			}
		});
		return this;
	}
}
