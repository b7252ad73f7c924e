/*
 * Robolectric tests of the server list screen against a Backend replacement started for each test.
 * setUp stores complete settings so AppActivity goes straight to the list. openList empties the
 * ServersSaver cache, builds the activity and waits until the feed has refilled that cache; rows
 * then reads the text of each laid-out row. The tests cover section sorting, favorites that
 * survive a refetch, connecting and disconnecting through the VPN service, and a saved connection
 * restored across recreations.
 */
package asia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import backend.Backend;

import com.normeria.Wait;
import com.normeria.pty.ltd.R;

import de.blinkt.openvpn.activities.ConfigConverter;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerListFragmentTest {
    private Backend backend;
    private Application app;
    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        app = RuntimeEnvironment.getApplication();
        // With all four settings stored the app opens the list directly; the protocol and port
        // also reappear in the config checked in the connect test.
        app.getSharedPreferences(SettingsFragment.APP_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(SettingsFragment.APP_PREFERENCES_NAME, "alice")
                .putString(SettingsFragment.APP_PREFERENCES_PASSWORD, "alice-pass")
                .putString(SettingsFragment.APP_PREFERENCES_PROTOCOL, "TCP")
                .putInt(SettingsFragment.APP_PREFERENCES_PORT, 80).commit();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Opens the app with stored settings, which goes to the server list, and waits for the feed. */
    private void openList() throws Exception {
        // The cache is a shared singleton, so emptying it first lets waitForFeed tell a fresh load
        // from servers left by an earlier test.
        ServersSaver.getInstance().getServerAsias().clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        waitForFeed();
        list = (RecyclerView) activity.findViewById(R.id.server_list);
    }

    private void waitForFeed() throws Exception {
        // The lambda yields null while the cache is empty and true once the feed has filled it.
        Wait.until(() -> ServersSaver.getInstance().getServerAsias().isEmpty() ? null : true);
    }

    /** The text of each shown row: a section title or the server's city. */
    private List<String> rows() {
        // Idling first lets pending adapter updates be laid out before the child views are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Separator rows are bare TextViews, and server rows are searched for their city view.
            // Only laid-out children are read, not every adapter item.
            rows.add(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.server_city))).getText().toString());
        }
        return rows;
    }

    private View row(String city) {
        // An unknown city gives index -1, and getChildAt returns null for it, so the caller's next
        // call fails.
        return list.getChildAt(rows().indexOf(city));
    }

    @Test
    public void theFeedShowsSortedSectionsAndFavoritesMoveAndStay() throws Exception {
        openList();
        assertEquals(List.of("Locations", "Hong Kong", "Singapore", "Tokyo"), rows());

        // Ticking the toggle stores the server's IP in the favorites preferences and moves the
        // server into a Favorites section above Locations.
        row("Tokyo").findViewById(R.id.server_favorite).performClick();
        assertTrue(app.getSharedPreferences(ServerListFragment.APP_FAVORITES, Context.MODE_PRIVATE).contains("10.8.3.1"));
        assertEquals(List.of("Favorites", "Tokyo", "Locations", "Hong Kong", "Singapore"), rows());

        // Clearing the cache and reloading forces a fresh fetch; the favorite comes back on top,
        // so it is read from preferences, not from the old list.
        ServersSaver.getInstance().getServerAsias().clear();
        ((ServerListFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).reloadData();
        waitForFeed();
        assertEquals(List.of("Favorites", "Tokyo", "Locations", "Hong Kong", "Singapore"), rows());
    }

    @Test
    public void connectWritesTheServersConfigTicksTheTimeAndDisconnectStopsTheVpn() throws Exception {
        openList();
        row("Singapore").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View panel = activity.findViewById(R.id.info_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Location : Singapore", ((TextView) activity.findViewById(R.id.location_text)).getText().toString());
        assertEquals("IP : 10.8.1.1", ((TextView) activity.findViewById(R.id.ip_text)).getText().toString());
        assertEquals(View.VISIBLE, row("Singapore").findViewById(R.id.server_connected).getVisibility());
        assertEquals(View.GONE, row("Tokyo").findViewById(R.id.server_connected).getVisibility());

        File folder = new File(app.getFilesDir(), "configuration");
        // Expects the stored protocol in lower case and the Singapore host with the stored port,
        // and auth.txt to hold name and password on two lines.
        assertTrue(new String(Files.readAllBytes(new File(folder, "config.ovpn").toPath())).contains("proto tcp\nremote sg1.vpn.example 80\n"));
        assertEquals("alice\nalice-pass", new String(Files.readAllBytes(new File(folder, "auth.txt").toPath())));

        // Robolectric only records started components, so ConfigConverter and then OpenVPNService
        // are run by hand to carry the connection on.
        Intent converter = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigConverter.class.getName(), converter.getComponent().getClassName());
        Robolectric.buildActivity(ConfigConverter.class, converter).setup();
        Robolectric.buildService(OpenVPNService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        SharedPreferences connection = app.getSharedPreferences(ServerListFragment.APP_CONNECTED, Context.MODE_PRIVATE);
        // Running the service must have led to a connection time being saved.
        assertTrue(connection.getLong("CONNECTION_TIME", 0) > 0);
        Thread.sleep(1100); // the panel's clock reads the wall clock, which Robolectric does not move
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One to three seconds allows for the real sleep plus scheduling slack.
        assertTrue(((TextView) activity.findViewById(R.id.time_text)).getText().toString().matches("Time Connected : 00:00:0[1-3]"));

        activity.findViewById(R.id.disconnect_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.GONE, row("Singapore").findViewById(R.id.server_connected).getVisibility());
        assertFalse(connection.contains("CONNECTION_IP"));
        assertEquals(OpenVPNService.DISCONNECT_VPN, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void aSavedConnectionShowsThePanelAgain() throws Exception {
        // Stores a location and IP before launch, as an earlier connection would leave them.
        app.getSharedPreferences(ServerListFragment.APP_CONNECTED, Context.MODE_PRIVATE).edit()
                .putString("CONNECTION_LOCATION", "Tokyo").putString("CONNECTION_IP", "10.8.3.1").commit();
        openList();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_layout).getVisibility());
        assertEquals("IP : 10.8.3.1", ((TextView) activity.findViewById(R.id.ip_text)).getText().toString());
        assertEquals(View.VISIBLE, row("Tokyo").findViewById(R.id.server_connected).getVisibility());

        // The retained list is rebuilt from the cache on each recreation: each server stays once.
        controller.recreate().recreate();
        list = (RecyclerView) controller.get().findViewById(R.id.server_list);
        // Four items: the Locations separator and three servers, after two recreations.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(List.of("Locations", "Hong Kong", "Singapore", "Tokyo"), rows());

        // once the screen is gone, its list no longer hears the VPN
        controller.pause().stop().destroy();
        // No test stores a connection time here, so finding none after this LEVEL_CONNECTED update
        // shows nothing reacted to it.
        VpnStatus.updateStateString("CONNECTED", "", VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        assertFalse(app.getSharedPreferences(ServerListFragment.APP_CONNECTED, Context.MODE_PRIVATE).contains("CONNECTION_TIME"));
    }
}
