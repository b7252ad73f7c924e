/*
 * Stand-in for the embedded VPN engine's config import screen: it reads the config.ovpn that
 * Connecting wrote, imports it as the profile and starts the stand-in OpenVPNService for it.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ConfigConverter extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProfileManager.Profile profile = importConfig(new File(getFilesDir(), "configuration"));
        if (profile != null) {
            ProfileManager.getInstance(this).addProfile(profile);
            startService(new Intent(this, OpenVPNService.class));
        }
        finish();
    }

    /** The profile of folder/config.ovpn, or null when it has no remote or a file it names is missing. */
    private ProfileManager.Profile importConfig(File folder) {
        String remote = null, port = "1194", proto = "udp";
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(folder, "config.ovpn")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("remote") && words.length > 1) {
                    remote = words[1];
                    if (words.length > 2)
                        port = words[2];
                } else if (words[0].equals("proto") && words.length > 1) {
                    proto = words[1];
                } else if ((words[0].equals("ca") || words[0].equals("auth-user-pass")) && words.length > 1
                        && !new File(folder, words[1]).isFile()) {
                    Log.e("ConfigConverter", "missing " + words[1]);
                    return null;
                }
            }
        } catch (IOException e) {
            Log.e("ConfigConverter", "cannot read config.ovpn", e);
            return null;
        }
        if (remote == null) {
            Log.e("ConfigConverter", "config.ovpn has no remote");
            return null;
        }
        return new ProfileManager.Profile(remote, port, proto);
    }
}
