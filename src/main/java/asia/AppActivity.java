/*
 * Shows one fragment at a time in the window's content area. It opens a fresh settings fragment on
 * first creation or when the menu item is picked, and the server list once the settings fragment
 * calls openServerList. Each switch replaces whatever was shown.
 */
package asia;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts the settings, then the server list. The "Settings" menu item opens the settings again.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first creation: after a recreation the fragment manager restores the shown
        // fragment itself.
        if (savedInstanceState == null)
            openSettings(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Settings");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        openSettings(true);
        return true;
    }

    private void openSettings(boolean fromMenu) {
        SettingsFragment fragment = new AppSettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean("FROM_MENU", fromMenu);
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    void openServerList() {
        ServerListFragment fragment = new ServerListFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        // The commit runs later on the main thread, so reloadData is called before the fragment is
        // attached and must cope with that.
        fragment.reloadData();
    }

    public static class AppSettingsFragment extends SettingsFragment {
        @Override
        void openServerList() {
            ((AppActivity) getActivity()).openServerList();
        }
    }
}
