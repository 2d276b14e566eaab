package com.elvovia.ad;

/**
 * A Runnable whose failures are reported instead of thrown into the thread that runs it.
 */
public abstract class SafeRunnable implements Runnable {
    @Override
    public void run() {
        try {
            safeRun();
        } catch (Throwable t) {
            ErrorReporter.report(t);
        }
    }

    public abstract void safeRun() throws Exception;
}
