/*
 * Wraps the network discovery call so a caller blocks until a result arrives or the retry window
 * ends. The result is stored in the item field, which getItem and stopDiscover also return.
 */
package com.dornevia.whitebox.core.whitebox;

import com.dornevia.whitebox.core.network.DiscoveryItem;

/**
 * Runs the network discovery on a separate thread and blocks
 * until it has finished.
 */
public class DiscoveryHelper {

    /**
     * The retry window in milliseconds, applied whenever a non-zero timeout is passed.
     */
    public static final long DEFAULT_DISCOVERY_TIMEOUT = 15000;

    private DiscoveryItem item = null;

    public DiscoveryItem discover()
    {
        // A zero timeout means discovery retries without limit until it finds an item or is
        // interrupted.
        return discover(0);
    }

    public DiscoveryItem discover(final long timeout)
    {
        Thread discoverThread = null;
        try {
            discoverThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean retry;
                    final long discoveryStartTick = System.currentTimeMillis();

                    // Cleared at the start of each run, so a previous result is never returned by
                    // a new search.
                    item = null;

                    try {
                        do {
                            // The timeout value is only compared with zero. Any non-zero value
                            // limits the search to 15000 ms from the start, for example about
                            // fifteen one-second retries.
                            retry = (timeout == 0) || ((System.currentTimeMillis() - discoveryStartTick) < DEFAULT_DISCOVERY_TIMEOUT);

                            while (item == null && retry) {

                                item = com.dornevia.whitebox.core.network.DiscoveryHelper.discover();

                                if (item == null) {
                                    // An interruption during this sleep ends the loop through the
                                    // catch below, leaving item null.
                                    Thread.sleep(1000);
                                    retry = (timeout == 0) || ((System.currentTimeMillis() - discoveryStartTick) < DEFAULT_DISCOVERY_TIMEOUT);
                                }
                            }
                        }
                        while (false);
                    } catch(Exception ex) {
                        // continue
                    }

                }
            });

            discoverThread.start();
            // Blocks the caller until the worker finishes, so the returned item is the worker's
            // final value.
            discoverThread.join();
        } catch (Exception ex) {
            // The caller was interrupted (the wizard left the screen): the search stops too.
            if (discoverThread != null) discoverThread.interrupt();
        }

        return item;
    }

    public DiscoveryItem getItem() {
        return item;
    }

    /**
     * Runs the network stop call on its own thread, waits for it to finish and returns whatever
     * item was last found.
     */
    public DiscoveryItem stopDiscover()
    {
        try {
            Thread discoverThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        com.dornevia.whitebox.core.network.DiscoveryHelper.stopDiscover();
                    } catch (Exception ex) {
                        // continue
                    }
                }
            });

            discoverThread.start();
            discoverThread.join();
        } catch (Exception ex) {
            // continue
        }

        return item;
    }

}
