/*
 * Abstract settings screen where the user enters a username, a password, a protocol (a UDP or TCP
 * switch) and a port, then stores them in the "settings" shared preferences and hands off to
 * openServerList, which each subclass supplies. onCreate builds the two port adapters and opens
 * the preferences. When credentials are already stored, it can skip straight to the server list.
 * onCreateView then binds the views, fills them from storage and attaches listeners. The switch
 * and spinner listeners keep TCP and port current, and saveUser writes those fields, so the last
 * selection is the one stored.
 */
package asia;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.normeria.pty.ltd.R;

public abstract class SettingsFragment extends Fragment {
    public static final String APP_PREFERENCES = "settings";
    public static final String APP_PREFERENCES_NAME = "Username";
    public static final String APP_PREFERENCES_PASSWORD = "Password";
    public static final String APP_PREFERENCES_PORT = "Port";
    public static final String APP_PREFERENCES_PROTOCOL = "Protocol";
    /**
     * Launch counter key kept in the same preference file; SignInActivity reads and writes it.
     */
    public static final String APP_LAUNCH_COUNT = "app_count";

    private EditText userNameEdit;
    private EditText userPasswordEdit;
    private Button saveButton;
    private Button forgetButton;
    private RelativeLayout forgotLayout;
    private RelativeLayout registerLayout;
    private Switch switchProtocolButton;
    private Spinner spinnerPorts;
    SharedPreferences mSettings;
    ArrayAdapter<Integer> udp_array, tcp_array;
    /**
     * Mirrors the protocol switch; saveUser stores "TCP" when true and "UDP" otherwise.
     */
    private boolean TCP = false;
    int default_port = 1194;
    /**
     * Last port the spinner reported, or the stored port after loadUser; saveUser writes it as it
     * stands.
     */
    int port;

    /**
     * Each list backs one spinner adapter, and a stored port is found again by its position in the
     * list for its protocol.
     */
    Integer[] udp_ports = {443, 118, 123, 1194, 9201};
    Integer[] tcp_ports = {80, 88, 8008};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the adapters and mSettings built here survive
        // while the views are rebuilt in onCreateView(). The adapters therefore hold the
        // application, not this first activity.
        setRetainInstance(true);

        udp_array = new ArrayAdapter<>(getActivity().getApplicationContext(), android.R.layout.simple_spinner_item, udp_ports);
        udp_array.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        tcp_array = new ArrayAdapter<>(getActivity().getApplicationContext(), android.R.layout.simple_spinner_item, tcp_ports);
        tcp_array.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSettings = getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        // Expects an arguments bundle carrying FROM_MENU. When it is false and both credentials
        // are stored, the form is skipped and openServerList runs at once, for example on a later
        // start after a save.
        if (!getArguments().getBoolean("FROM_MENU")) {
            if ((mSettings.contains(APP_PREFERENCES_NAME)) && (mSettings.contains(APP_PREFERENCES_PASSWORD))) {
                openServerList();
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.asia_settings, container, false);

        initUI(rootView);
        // loadUser runs before the listeners below are attached, so its setChecked call does not
        // reach the switch listener; that is why loadUser sets the adapter and TCP itself.
        if (mSettings != null) loadUser();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty; if either is empty, the same error is shown and
                // nothing is saved or opened.
                if (userNameEdit.getText() != null && userNameEdit.getText().length() > 0) {
                    if (userPasswordEdit.getText() != null && userPasswordEdit.getText().length() > 0) {
                        saveUser();
                        openServerList();
                    } else {
                        showErrorDialog("Empty fields");
                    }
                } else {
                    showErrorDialog("Empty fields");
                }
            }
        });

        forgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotUser();
            }
        });

        // Opens the support page in the in-app web view; the register row below works the same way
        // with the register page.
        forgotLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra(WebContract.OPEN_LINK_KEY, WebContract.SUPPORT_LINK);
                startActivity(intent);
            }
        });

        registerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra(WebContract.OPEN_LINK_KEY, WebContract.REGISTER_LINK);
                startActivity(intent);
            }
        });

        // Switching protocol swaps the whole port list, and port changes only when the spinner
        // then reports a selection from the new list.
        switchProtocolButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TCP = isChecked;
                if (TCP) {
                    spinnerPorts.setAdapter(tcp_array);
                } else {
                    spinnerPorts.setAdapter(udp_array);
                }
            }
        });

        spinnerPorts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected item is an Integer from whichever adapter is active, unboxed here.
                port = (int) parent.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return rootView;
    }

    /**
     * Called after a successful save and from onCreate when credentials are stored; each subclass
     * decides what it opens.
     */
    abstract void openServerList();

    /**
     * Writes both fields, the protocol as "TCP" or "UDP" and the current port in a single apply,
     * which updates memory at once and writes to disk in the background.
     */
    public void saveUser() {
        if (userNameEdit.getText() != null && userPasswordEdit.getText() != null) {
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString(APP_PREFERENCES_NAME, userNameEdit.getText().toString());
            editor.putString(APP_PREFERENCES_PASSWORD, userPasswordEdit.getText().toString());
            if (TCP) {
                editor.putString(APP_PREFERENCES_PROTOCOL, "TCP");
            } else {
                editor.putString(APP_PREFERENCES_PROTOCOL, "UDP");
            }
            editor.putInt(APP_PREFERENCES_PORT, port);
            editor.apply();
        }
    }

    /**
     * Removes the saved fields, then clear() empties the whole preference file, including the
     * launch count SignInActivity keeps there. Turning the switch off fires its listener if it was
     * on, which puts the UDP list back.
     */
    public void forgotUser() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.remove(APP_PREFERENCES_NAME);
        editor.remove(APP_PREFERENCES_PASSWORD);
        editor.remove(APP_PREFERENCES_PROTOCOL);
        editor.remove(APP_PREFERENCES_PORT);
        editor.clear();
        editor.apply();
        switchProtocolButton.setChecked(false);
        userNameEdit.setText("");
        userPasswordEdit.setText("");
    }

    /**
     * Hides the soft keyboard for whichever view has focus, then asks the window to keep it
     * hidden; with no focused view only the second step runs.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Credentials are filled only if both are stored, and protocol and port are restored only if
     * both are stored; otherwise the form falls back to UDP and its list. Any stored protocol
     * other than "UDP" is read as TCP.
     */
    public void loadUser() {
        if ((mSettings.contains(APP_PREFERENCES_NAME)) && (mSettings.contains(APP_PREFERENCES_PASSWORD))) {
            String username = mSettings.getString(APP_PREFERENCES_NAME, "");
            userNameEdit.setText(username);
            String password = mSettings.getString(APP_PREFERENCES_PASSWORD, "");
            userPasswordEdit.setText(password);
        }
        if ((mSettings.contains(APP_PREFERENCES_PROTOCOL)) && (mSettings.contains(APP_PREFERENCES_PORT))) {
            port = mSettings.getInt(APP_PREFERENCES_PORT, default_port);
            String protocol = mSettings.getString(APP_PREFERENCES_PROTOCOL, "");
            if (protocol.equals("UDP")) {
                switchProtocolButton.setChecked(false);
                spinnerPorts.setAdapter(udp_array);
                // The adapter must be set before the port's position is looked up and selected;
                // getPosition returns -1 for a port missing from this list.
                int pos = udp_array.getPosition(port);
                spinnerPorts.setSelection(pos);
                TCP = false;
            } else {
                switchProtocolButton.setChecked(true);
                spinnerPorts.setAdapter(tcp_array);
                int pos = tcp_array.getPosition(port);
                spinnerPorts.setSelection(pos);
                TCP = true;
            }
        } else {
            switchProtocolButton.setChecked(false);
            spinnerPorts.setAdapter(udp_array);
        }
    }

    /**
     * Must run before loadUser and before any listener is set up, since both use these fields.
     */
    public void initUI(View rootView) {
        userNameEdit = (EditText) rootView.findViewById(R.id.sign_in_name_edit);
        userPasswordEdit = (EditText) rootView.findViewById(R.id.sign_in_password_edit);
        saveButton = (Button) rootView.findViewById(R.id.save_button);
        forgetButton = (Button) rootView.findViewById(R.id.forgot_button);
        forgotLayout = (RelativeLayout) rootView.findViewById(R.id.container_forgot);
        registerLayout = (RelativeLayout) rootView.findViewById(R.id.container_register);
        switchProtocolButton = (Switch) rootView.findViewById(R.id.protocol_switcher);
        spinnerPorts = (Spinner) rootView.findViewById(R.id.spinner_ports);
    }

    /**
     * Shows the message through ErrorDialogFragment, which receives it under "ERROR_KEY".
     */
    public void showErrorDialog(String errorMessage) {
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString("ERROR_KEY", errorMessage);
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), "title");
    }
}
