package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.m2m.hal.exceptions.HALInternalException;

/**
 * A daemon thread repeating a unit of work, resting a millisecond when there was nothing to do.
 */
abstract class AWorker {
    private final String name;
    private volatile Thread thread;

    AWorker(final String name) {
        this.name = name;
    }

    /** Does one unit of work; answers false when there was nothing to do. */
    abstract boolean work();

    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(() -> {
                try {
                    while (thread == Thread.currentThread()) {
                        if (!work()) {
                            rest();
                        }
                    }
                } finally { // a worker ended by an error is no longer started
                    if (thread == Thread.currentThread()) {
                        thread = null;
                    }
                }
            }, name);
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized void stop() {
        final Thread t = thread;
        thread = null;
        if (t != null) {
            try {
                t.join();
            } catch (InterruptedException e) {
                throw new HALInternalException(e);
            }
        }
    }

    public boolean isStarted() {
        return thread != null;
    }

    static void rest() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            throw new HALInternalException(e);
        }
    }
}
