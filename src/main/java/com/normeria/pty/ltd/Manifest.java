/*
 * Holds the REMOTE_API permission name as a constant string.
 */
package com.normeria.pty.ltd;

public final class Manifest {
    public static final class permission {
        public static final String REMOTE_API="de.blinkt.openvpn.REMOTE_API";
    }
}
