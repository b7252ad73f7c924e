/*
 * Builds a VPN client setup on disk and hands it to the VPN library. The constructor stores the
 * server details and immediately calls setConnect, so creating the object does all the work.
 * setConnect merges the saved "settings" preferences with the constructor's protocol and port, and
 * writes config.ovpn, auth.txt and ca.crt into the app's files/configuration folder. It then
 * clears the ProfileManager and starts ConfigConverter. The config names the other two files by
 * relative path, so all three must sit in that one folder, while onDialog separately starts
 * DisconnectVPN with the disconnect action.
 */
package com.normeria;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import de.blinkt.openvpn.activities.ConfigConverter;
import de.blinkt.openvpn.activities.DisconnectVPN;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

//// class for set Configuration
public class Connecting {

    private static String file_url = "https://configs.example/software/configs/conf.ovpn";
    /**
     * Set once by the constructor; setConnect reads address, proto and port from here, and country
     * receives the constructor's key argument.
     */
    String address, proto, port, username, country;
    /**
     * Opened in setConnect from the "settings" preferences, the same file where StartActivity
     * stores Username and Password after a successful login.
     */
    SharedPreferences mSettings;
    Context context;

    /**
     * All fields are assigned before setConnect runs because it reads them; context must be usable
     * at once, since setConnect opens preferences, writes files and starts an activity during
     * construction.
     */
    public Connecting(String address, String proto, String port, String username, Context context, String key) {
        this.context = context;
        this.address = address;
        this.proto = proto;
        this.port = port;
        this.username = username;
        this.country = key;
        setConnect();
    }

  /**
   * Starts DisconnectVPN through an explicit intent that also carries the disconnect action
   * string, using only the context field.
   */
  protected void onDialog() {
        Intent intent = new Intent(context, DisconnectVPN.class);
        intent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
        context.startActivity(intent);
    }
    protected void setConnect() {
        // These locals shadow the fields of the same name. auth.txt gets the preference values or
        // these defaults, never the constructor's username. A protocol and port that the
        // constructor was given win over the preferences.
        String username = "";  //get username from xml file
        String password = "";  //get password from xml file
        // Fallbacks when neither the preferences nor the constructor supply a value, e.g. an empty
        // preference file plus empty proto and port give "proto udp" and "remote <address> 1194".
        String protocol = "udp";  //get protocol from xml file
        String port = "1194";    //get port from xml file

        mSettings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        if (mSettings.contains("Username")) {
            username = mSettings.getString("Username", "");
        }
        if (mSettings.contains("Password")) {
            password = mSettings.getString("Password", "");
        }
        if (mSettings.contains("Protocol") && mSettings.getString("Protocol", "") != null) {
            // Lowercased so a stored "TCP" is written as "proto tcp".
            protocol = mSettings.getString("Protocol", "").toLowerCase();
        }
        if (mSettings.contains("Port")) {
            // Port is stored as an int and turned into text here, e.g. 443 becomes "443".
            port = String.valueOf(mSettings.getInt("Port", 1194));
        }
        if (proto != null && proto.length() > 0) protocol = proto.toLowerCase();
        // Worked case: preferences hold Protocol "TCP" and Port 443, and the constructor gives
        // proto "UDP" and port "", so the config gets "proto udp" and port 443.
        if (this.port != null && this.port.length() > 0) port = this.port;

        File folder = new File(context.getFilesDir() + "/configuration");
        // mkdirs creates files/configuration if it is absent; the three writes below target that
        // folder by full path.
        folder.mkdirs();

        File confile = new File(folder, "config.ovpn");
        if (!confile.exists()) {
            try {
                confile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            String config = "client" + '\n'
                    + "dev tun" + '\n'
                    + "proto " + protocol + '\n'
                    + "remote " + address + " " + port + '\n'
                    + "resolv-retry infinite" + '\n'
                    + "nobind" + '\n'
                    + "persist-key" + '\n'
                    + "persist-tun" + '\n'
                    + "ca ca.crt" + '\n'
                    + "auth-user-pass auth.txt" + '\n'
                    + "comp-lzo" + '\n'
                    + "auth SHA256" + '\n'
                    + "cipher AES-256-CBC" + '\n'
                    + "keysize 256" + '\n'
                    + "float" + '\n'
                    + "tun-mtu 48000" + '\n'
                    + "fragment 0" + '\n'
                    + "mssfix 0" + '\n';
            // Opened without append, so each call replaces the whole previous config.
            FileOutputStream fOut = new FileOutputStream(context.getFilesDir() + "/configuration/config.ovpn");
            OutputStreamWriter osw = new OutputStreamWriter(fOut);
            osw.write(config);
            osw.flush();
            osw.close();

            //write userName and Pass
            FileOutputStream fOutuser = new FileOutputStream(context.getFilesDir() + "/configuration/auth.txt");
            OutputStreamWriter oswuser = new OutputStreamWriter(fOutuser);
            // Username on the first line and password on the second, with no trailing newline;
            // with neither preference saved the file holds just one newline.
            oswuser.write(username + "\n" + password);
            oswuser.flush();
            oswuser.close();

            //write ca
            String caStr = "-----BEGIN CERTIFICATE-----\n" +
                    "MIIE3zCCA8egAwIBAgIJAKJYeXSXJzkNMA0GCSqGSIb3DQEBCwUAMIGlMQswCQYD\n" +
                    "VQQGEwJVUzELMAkGA1UECBMCVVMxEDAOBgNVBAcTB1ZQTkFzaXYxEDAOBgNVBAoT\n" +
                    "B1ZQTkFzaWExHTAbBgNVBAsTFE15T3JnYW5pemF0aW9uYWxVbml0MREwDwYDVQQD\n" +
                    "EwhjaGFuZ2VtZTEQMA4GA1UEKRMHRWFzeVJTQTEhMB8GCSqGSIb3DQEJARYSbWVA\n" +
                    "bXlob3N0Lm15ZG9tYWluMB4XDTE2MDIxNTIwMzIzNVoXDTI2MDIxMjIwMzIzNVow\n" +
                    "gaUxCzAJBgNVBAYTAlVTMQswCQYDVQQIEwJVUzEQMA4GA1UEBxMHVlBOQXNpdjEQ\n" +
                    "MA4GA1UEChMHVlBOQXNpYTEdMBsGA1UECxMUTXlPcmdhbml6YXRpb25hbFVuaXQx\n" +
                    "ETAPBgNVBAMTCGNoYW5nZW1lMRAwDgYDVQQpEwdFYXN5UlNBMSEwHwYJKoZIhvcN\n" +
                    "AQkBFhJtZUBteWhvc3QubXlkb21haW4wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAw\n" +
                    "ggEKAoIBAQC3Qjh2JiLulXZkyjB9xb136o/hy3UbHA0lnIovO1RI320TeOIbgfNr\n" +
                    "3ZWcnNc1Fh4+SZbD4nZwe5Zk8PHdrm6dFM16CYU+vxaAnao8dbLRKnJq076zLzHr\n" +
                    "Wb12BI+yBr605cFqIFVYNtnPvzKYVd2vPGkA7BrZ7qUPMMPqaopQFUOfNh0QRTqp\n" +
                    "gcrAgexvkn3ia3IbEfd3OeFzU333buSu7/+O55yS1/lybfJyXQsxIDIPKe/ZcIoL\n" +
                    "M9oK2x1uIHDcNa2uCsbphXVuuhtNgKDDU3AIga4MO/5KpApFJfRLkCv7J+sAzVj1\n" +
                    "UwCcuqqNoY3CgKKsHwWlWgpN++KVGvLbAgMBAAGjggEOMIIBCjAdBgNVHQ4EFgQU\n" +
                    "QN6oOLM0U3kbaL/y8Z2ZTZOJ7W4wgdoGA1UdIwSB0jCBz4AUQN6oOLM0U3kbaL/y\n" +
                    "8Z2ZTZOJ7W6hgaukgagwgaUxCzAJBgNVBAYTAlVTMQswCQYDVQQIEwJVUzEQMA4G\n" +
                    "A1UEBxMHVlBOQXNpdjEQMA4GA1UEChMHVlBOQXNpYTEdMBsGA1UECxMUTXlPcmdh\n" +
                    "bml6YXRpb25hbFVuaXQxETAPBgNVBAMTCGNoYW5nZW1lMRAwDgYDVQQpEwdFYXN5\n" +
                    "UlNBMSEwHwYJKoZIhvcNAQkBFhJtZUBteWhvc3QubXlkb21haW6CCQCiWHl0lyc5\n" +
                    "DTAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBCwUAA4IBAQCFE5WZ5M0yid0ow/7Z\n" +
                    "/X4UIGvgvLwMK8JXkomcleRpVCXz2s55C6Huo0/v/UyOjP/VU+MhKQrAgNmDPHwL\n" +
                    "2Q+b6m3hxLiQ96C3j7nhqnRNsuU3Dm8KEOXC45QPFJZx5tCeqTCBPb874RdY/vWg\n" +
                    "ZafdHFiCYxjiMnLk00I2DInVG5GDnwjQt6hqAN/t+i/q+Gl9fZXOP5CLIp7pxAmQ\n" +
                    "5IAQSz4jnNHBtggS3h0055coNSMfGPS3z4jX8MMdEkXCGuLQW01mTZ+KuluWCo/4\n" +
                    "PUuYbrMZW/gQ/T4hVgxYgraL0scjXidJhEJSgj4k3niJHcF/j0mjZAYInv+d5UCv\n" +
                    "FjHt\n" +
                    "-----END CERTIFICATE-----";

            // Written as ca.crt to match the "ca ca.crt" directive in the config.
            FileOutputStream fOutCa = new FileOutputStream(context.getFilesDir() + "/configuration/ca.crt");
            OutputStreamWriter oswCa = new OutputStreamWriter(fOutCa);
            oswCa.write(caStr);
            oswCa.flush();
            oswCa.close();

        } catch (IOException ioe) {
            // An IOException in any of the three writes skips the writes after it; the error is
            // only logged and the method still goes on to start ConfigConverter.
            ioe.printStackTrace();
            Log.e("IOE", "ERROR " + ioe);
        }

        ProfileManager profilemanager = ProfileManager.getInstance(context);
        // Profiles are cleared before ConfigConverter starts, and it starts only after the file
        // writes above have finished or failed.
        profilemanager.clearManager();
        Intent intent = new Intent(context, ConfigConverter.class);
        intent.putExtra("countryConnect", "NL");
        context.startActivity(intent);
    }
}
