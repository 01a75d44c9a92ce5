package com.allalin.androidreader.exception;

import com.allalin.androidreader.extra.TMLog;

/**
 * Logs uncaught exceptions, then hands them on to the handler that was installed before.
 */
public class TMExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final String name;
    private final Thread.UncaughtExceptionHandler previousHandler;

    private TMExceptionHandler(String name, Thread.UncaughtExceptionHandler previousHandler) {
        this.name = name;
        this.previousHandler = previousHandler;
    }

    /**
     * Installs the handler as the default one, unless it already is (onCreate calls this on every
     * rotation).
     */
    public static synchronized void init(String name) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof TMExceptionHandler) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new TMExceptionHandler(name, current));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        TMLog.e(TMExceptionHandler.class, "Uncaught exception (" + name + ") in thread " + thread.getName(), throwable);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
