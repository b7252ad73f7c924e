/*
 * Stand-in for the embedded VPN engine's status hub (not the engine itself): listeners registered
 * here hear every state that the stand-in OpenVPNService reports.
 */
package de.blinkt.openvpn.core;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_NOTCONNECTED
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    private static final CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();

    public static void addStateListener(StateListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    /** Tells every listener the new state. */
    public static void updateStateString(String state, String logmessage, ConnectionStatus level) {
        for (StateListener listener : listeners)
            listener.updateState(state, logmessage, 0, level);
    }
}
