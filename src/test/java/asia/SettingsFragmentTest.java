/*
 * Robolectric tests of the settings screen hosted by AppActivity, reading the same preferences
 * file the fragment writes. Saving must store name, password, protocol and port and switch to the
 * server list. A blank field must raise the error dialog and save nothing. Stored settings must
 * skip to the list and come back into the form from the menu, and the two link rows must open
 * WebViewActivity.
 */
package asia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.normeria.pty.ltd.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private SharedPreferences settings;

    @Before
    public void setUp() {
        settings = RuntimeEnvironment.getApplication().getSharedPreferences(SettingsFragment.APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static Object shown(AppActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the committed fragment transaction run, since commit does not apply at
        // once.
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void saveStoresTheSettingsAndOpensTheServerList() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertTrue(shown(activity) instanceof SettingsFragment);
        ((EditText) activity.findViewById(R.id.sign_in_name_edit)).setText("alice");
        ((EditText) activity.findViewById(R.id.sign_in_password_edit)).setText("alice-pass");
        ((Switch) activity.findViewById(R.id.protocol_switcher)).setChecked(true);
        Spinner ports = (Spinner) activity.findViewById(R.id.spinner_ports);
        // Three ports are offered; index 1 is the one that stores 88 below.
        assertEquals(3, ports.getAdapter().getCount());
        ports.setSelection(1);
        // Lets any selection callback run before Save is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.save_button).performClick();
        assertEquals("alice", settings.getString(SettingsFragment.APP_PREFERENCES_NAME, null));
        assertEquals("alice-pass", settings.getString(SettingsFragment.APP_PREFERENCES_PASSWORD, null));
        // A checked switch is stored as TCP.
        assertEquals("TCP", settings.getString(SettingsFragment.APP_PREFERENCES_PROTOCOL, null));
        assertEquals(88, settings.getInt(SettingsFragment.APP_PREFERENCES_PORT, 0));
        assertTrue(shown(activity) instanceof ServerListFragment);
    }

    @Test
    public void anEmptyFieldShowsTheErrorDialog() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.sign_in_name_edit)).setText("alice");
        // Only the name is filled, so the empty password must stop the save.
        activity.findViewById(R.id.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The name key must be absent, so no field was saved when the check failed.
        assertEquals("Empty fields", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(settings.contains(SettingsFragment.APP_PREFERENCES_NAME));
    }

    @Test
    public void storedSettingsSkipToTheListLoadFromTheMenuAndForgetClearsThem() {
        settings.edit().putString(SettingsFragment.APP_PREFERENCES_NAME, "alice")
                .putString(SettingsFragment.APP_PREFERENCES_PASSWORD, "alice-pass")
                .putString(SettingsFragment.APP_PREFERENCES_PROTOCOL, "TCP")
                .putInt(SettingsFragment.APP_PREFERENCES_PORT, 8008).commit();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertTrue(shown(activity) instanceof ServerListFragment);

        // Index 0 is the only menu item, Settings, which reopens the form with FROM_MENU set to
        // true.
        shadowOf(activity).clickMenuItem(0);
        assertTrue(shown(activity) instanceof SettingsFragment);
        assertEquals("alice", ((EditText) activity.findViewById(R.id.sign_in_name_edit)).getText().toString());
        assertEquals("alice-pass", ((EditText) activity.findViewById(R.id.sign_in_password_edit)).getText().toString());
        assertTrue(((Switch) activity.findViewById(R.id.protocol_switcher)).isChecked());
        // Passes only if the spinner items are Integer ports, since assertEquals boxes 8008 and
        // compares objects.
        assertEquals(8008, ((Spinner) activity.findViewById(R.id.spinner_ports)).getSelectedItem());

        // Forget empties the whole preferences file and resets the form to blank fields and an
        // unchecked switch.
        activity.findViewById(R.id.forgot_button).performClick();
        assertTrue(settings.getAll().isEmpty());
        assertEquals("", ((EditText) activity.findViewById(R.id.sign_in_name_edit)).getText().toString());
        assertFalse(((Switch) activity.findViewById(R.id.protocol_switcher)).isChecked());
    }

    @Test
    public void forgotAndRegisterRowsOpenTheirPages() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Each row starts WebViewActivity with its link under OPEN_LINK_KEY, and WebViewActivity
        // copies the link to url2 for WebActivity.
        activity.findViewById(R.id.container_forgot).performClick();
        Intent forgot = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), forgot.getComponent().getClassName());
        assertEquals(WebContract.SUPPORT_LINK, forgot.getStringExtra(WebContract.OPEN_LINK_KEY));
        activity.findViewById(R.id.container_register).performClick();
        assertEquals(WebContract.REGISTER_LINK, shadowOf(activity).getNextStartedActivity().getStringExtra(WebContract.OPEN_LINK_KEY));
    }
}
