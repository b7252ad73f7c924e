/*
 * Stand-in for the embedded VPN engine's service. It makes no tunnel: started for the imported
 * profile it reports CONNECTED, and stopping it, through its management or the DISCONNECT_VPN
 * action, reports NOPROCESS.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class OpenVPNService extends Service {

    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    public class Management {
        public void stopVPN() {
            management = null;
            VpnStatus.updateStateString("NOPROCESS", "VPN stopped", VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
        }
    }

    private final IBinder binder = new LocalBinder();
    private Management management;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && DISCONNECT_VPN.equals(intent.getAction())) {
            if (management != null)
                management.stopVPN();
            return START_NOT_STICKY;
        }
        ProfileManager.Profile profile = ProfileManager.getInstance(this).getProfile();
        if (profile == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        management = new Management();
        ProfileManager.setConnectedVpnProfile(profile);
        VpnStatus.updateStateString("CONNECTED", profile.remote + " " + profile.port + " " + profile.proto,
                VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    public Management getManagement() {
        return management;
    }

    /**
     * Returns the local binder for any intent, null included; the engine's real service hands this
     * binder out only for its START_SERVICE action and otherwise defers to the superclass.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
