/*
 * All three methods lock on the class, so registrations made by the screens and sends made by the
 * service never interleave.
 */
package org.torvirex;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Sends the service's messages to the screens' handlers. A handler stays a client until each of
 * its registrations is undone, and gets one message for each send.
 */
public class UiUpdater {
    /**
     * A list rather than a set, so registering the same handler twice keeps two entries and one
     * unregister removes only one of them.
     */
    private static final List<Handler> clients = new ArrayList<Handler>();

    public static synchronized void registerClient(Handler client) {
        clients.add(client);
    }

    public static synchronized void unregisterClient(Handler client) {
        clients.remove(client);
    }

    public static synchronized void updateClients(int what) {
        // The HashSet copy gives each handler one message even when it is listed twice.
        for (Handler client : new HashSet<Handler>(clients)) {
            client.sendEmptyMessage(what);
        }
    }
}
