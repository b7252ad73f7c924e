/*
 * Tests TwoActivity under Robolectric, which is launched with one server's address, port, protocol
 * and site. setUp stores the saved login and starts the screen. connect() then acts as the system
 * would: it runs the ConfigConverter the screen started, runs the service that one started, and
 * drains the main looper. The tests check four things: the files written before connecting, the
 * page shown once the VPN reports CONNECTED, the VPN teardown when the screen stops, and what a
 * recreated screen rebuilds. touchReachesPage() tells whether the screen lets touches through to
 * its content.
 */
package com.normeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.normeria.pty.ltd.R;

import de.blinkt.openvpn.activities.ConfigConverter;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TwoActivityTest {
    /**
     * Passed as the "site" extra; the first test expects the WebView to load exactly this URL once
     * the VPN is up.
     */
    private static final String SITE = "https://site.example/members";
    private Application app;
    private ActivityController<TwoActivity> controller;
    private TwoActivity activity;
    /**
     * Set only by the touch listener on the content view, and cleared before each probe in
     * touchReachesPage().
     */
    private boolean touched;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These credentials reappear in auth.txt as "alice\nalice-pass", one per line, as the
        // first test checks.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("Username", "alice").putString("Password", "alice-pass").commit();
        Intent intent = new Intent(app, TwoActivity.class)
                .putExtra("address", "nl1.vpn.example").putExtra("port", "443").putExtra("proto", "tcp")
                .putExtra("country", "Netherlands").putExtra("name", "alice").putExtra("site", SITE).putExtra("key", "NL-1");
        // setup() runs create, start and resume, so the config files exist and ConfigConverter's
        // intent is queued before any test body runs.
        controller = Robolectric.buildActivity(TwoActivity.class, intent).setup();
        activity = controller.get();
        // The listener fires only if the activity hands a touch down to its content, so touched
        // records whether touches were let through.
        activity.findViewById(android.R.id.content).setOnTouchListener((v, e) -> touched = true);
    }

    /** Plays the system: launches the ConfigConverter that Connecting started, then the service it started. */
    private OpenVPNService connect() {
        // getNextStartedActivity removes the intent it returns, so connect() can run only once for
        // each launch of the screen.
        Intent converter = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigConverter.class.getName(), converter.getComponent().getClassName());
        Robolectric.buildActivity(ConfigConverter.class, converter).setup();
        Intent service = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1; the service reads
        // the profile that ConfigConverter just added and reports CONNECTED.
        OpenVPNService vpn = Robolectric.buildService(OpenVPNService.class, service).create().startCommand(0, 1).get();
        // Runs the tasks posted to the main looper, so the screen's reaction to the new VPN state
        // has happened before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return vpn;
    }

    private boolean touchReachesPage() {
        touched = false;
        int[] page = new int[2];
        activity.findViewById(android.R.id.content).getLocationInWindow(page);
        long now = SystemClock.uptimeMillis();
        // The touch lands 5 px inside the content view's top-left corner, in window coordinates,
        // so it hits that view if the activity passes it on.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, page[0] + 5, page[1] + 5, 0));
        return touched;
    }

    @Test
    public void writesTheConfigAndShowsTheSiteOnceTheVpnIsConnected() throws Exception {
        File folder = new File(activity.getFilesDir(), "configuration");
        String config = new String(Files.readAllBytes(new File(folder, "config.ovpn").toPath()));
        // The proto line must come directly before the remote line, built from the "proto",
        // "address" and "port" extras.
        assertTrue(config.contains("proto tcp\nremote nl1.vpn.example 443\n"));
        assertEquals("alice\nalice-pass", new String(Files.readAllBytes(new File(folder, "auth.txt").toPath())));
        assertTrue(new String(Files.readAllBytes(new File(folder, "ca.crt").toPath())).startsWith("-----BEGIN CERTIFICATE-----"));
        // While no VPN is connected, the screen keeps touches from the page.
        assertFalse(touchReachesPage());

        connect();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pbConnect).getVisibility());
        assertTrue(touchReachesPage());
    }

    @Test
    public void stoppingTheScreenStopsTheRunningVpn() {
        OpenVPNService vpn = connect();
        assertNotNull(ProfileManager.getConnectedProfile());
        // Makes a later bindService to OpenVPNService connect to this running instance's binder,
        // so onStop can reach its management.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), vpn.onBind(null));

        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ProfileManager.getConnectedProfile());
        assertNull(vpn.getManagement());
        assertTrue(shadowOf(vpn).isStoppedBySelf());
        // Exactly one connection unbound: the one the screen bound while stopping.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(touchReachesPage());
    }

    @Test
    public void theServerSurvivesRecreation() throws Exception {
        File config = new File(activity.getFilesDir(), "configuration/config.ovpn");
        // Deleting the file proves that recreation writes it again; assertTrue also confirms that
        // it existed.
        assertTrue(config.delete());
        // no VPN runs, so the flag-0 binding of onStop connects to nothing, as on a device
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, OpenVPNService.class));
        // Destroys the old instance and builds a new one from the same intent, so the new one must
        // rebuild config and WebView from the extras.
        controller.recreate();
        assertTrue(new String(Files.readAllBytes(config.toPath())).contains("proto tcp\nremote nl1.vpn.example 443\n"));
        WebView webView = (WebView) controller.get().findViewById(R.id.webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // A link within the site stays inside this WebView, because the client reports that it
        // handled the load itself.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://site.example/next"));

        // only the new screen still hears the VPN
        VpnStatus.updateStateString("CONNECTED", "", VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.vpnconnected);
        assertTrue(controller.get().vpnconnected);
    }
}
