/*
 * Stand-in for the embedded VPN engine's profile store: it holds the one profile that
 * ConfigConverter imported and which of them the stand-in OpenVPNService has connected.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

public class ProfileManager {

    /** What ConfigConverter reads out of config.ovpn. */
    public static class Profile {
        public final String remote, port, proto;

        public Profile(String remote, String port, String proto) {
            this.remote = remote;
            this.port = port;
            this.proto = proto;
        }
    }

    private static ProfileManager instance;
    private static Profile connectedProfile;
    private Profile profile;

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null)
            instance = new ProfileManager();
        return instance;
    }

    public void clearManager() {
        profile = null;
    }

    public void addProfile(Profile profile) {
        this.profile = profile;
    }

    public Profile getProfile() {
        return profile;
    }

    public static Profile getConnectedProfile() {
        return connectedProfile;
    }

    static void setConnectedVpnProfile(Profile profile) {
        connectedProfile = profile;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }
}
