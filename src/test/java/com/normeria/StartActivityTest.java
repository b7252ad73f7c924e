/*
 * Robolectric tests of the five-field code screen against a Backend replacement. type fills the
 * fields one character each, which submits the code, and nextStarted waits for the activity
 * started in reply. A valid code must lead to TwoActivity with the first server's details and
 * store the certificate and credentials. The tests also cover each failure toast, the offline
 * path, field focus, zip extraction and the link buttons.
 */
package com.normeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import backend.Backend;

import com.normeria.pty.ltd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * Five single-character fields, so type needs a code at least this long.
     */
    private static final int[] FIELDS = {R.id.ed0, R.id.ed1, R.id.ed2, R.id.ed3, R.id.ed4};
    private Backend backend;
    private ActivityController<StartActivity> controller;
    private StartActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        // Each test starts on a freshly set-up activity with the backend already running, because
        // the last typed character sends the request straight away.
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void type(String code) {
        for (int i = 0; i < FIELDS.length; i++)
            ((EditText) activity.findViewById(FIELDS[i])).setText(code.substring(i, i + 1));
    }

    private Intent nextStarted() throws Exception {
        // The lambda returns the next started intent, which stays null until the reply has started
        // something.
        return Wait.until(() -> shadowOf(activity).getNextStartedActivity());
    }

    private void noNetwork() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports no active network, which is how the activity is made to see itself
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void validCodeUnzipsCertificateSavesCredentialsAndStartsTwoActivity() throws Exception {
        type("K7Q2M");
        // Right after the fifth character the code form is hidden and the progress views are
        // shown, before any reply.
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.conectt).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pbConnect).getVisibility());

        Intent next = nextStarted();
        assertEquals(TwoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("nl1.vpn.example", next.getStringExtra("address"));
        assertEquals("1194", next.getStringExtra("port"));
        assertEquals("udp", next.getStringExtra("proto"));
        assertEquals("Netherlands", next.getStringExtra("country"));
        assertEquals("alice", next.getStringExtra("name"));
        assertEquals("https://site.example/members", next.getStringExtra("site"));
        assertEquals("NL-1", next.getStringExtra("key"));
        assertNull(shadowOf(activity).getNextStartedActivity()); // the first server only, though two came

        String ca = new String(Files.readAllBytes(new File(activity.getFilesDir(), "configuration/ca.crt").toPath()));
        // The extracted ca.crt must match the backend's certificate file for this user exactly.
        assertEquals(new String(Files.readAllBytes(new File("stubs/backend/data/ca/alice.crt").toPath())), ca);
        SharedPreferences settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertEquals("alice", settings.getString("Username", null));
        assertEquals("alice-pass", settings.getString("Password", null));
    }

    @Test
    public void unknownCodeSaysPasswordIncorrect() throws Exception {
        type("ZZZZZ");
        // A failure restarts StartActivity itself and explains why in a toast.
        assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Password incorrect", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedCertificateSaysConnectionFailed() throws Exception {
        // This code is accepted, but the backend refuses its certificate download.
        type("B0B99");
        assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Conection failed. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repliesLackingAFieldSayConnectionFailed() throws Exception {
        type("C4R01"); // a server without its country
        assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Conection failed. Please try again.", ShadowToast.getTextOfLatestToast());

        // A fresh activity is built because the first one has already handled its code.
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        type("D4V3X"); // a session without its cookie_id
        assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Conection failed. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutNetworkTheCodeIsNotSentAndProgressSurvivesRecreation() {
        noNetwork();
        type("K7Q2M");
        assertEquals("Network Not Available", ShadowToast.getTextOfLatestToast());
        // Offline, the code is not sent and StartActivity is restarted at once, so no waiting is
        // needed.
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // After recreation the progress bar is still visible and the form is INVISIBLE rather than
        // GONE.
        activity = controller.recreate().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pbConnect).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.linearLayout).getVisibility());
    }

    @Test
    public void focusMovesToTheFirstEmptyField() {
        ((EditText) activity.findViewById(R.id.ed0)).setText("A");
        assertTrue(activity.findViewById(R.id.ed1).isFocused());
        ((EditText) activity.findViewById(R.id.ed1)).setText("B");
        assertTrue(activity.findViewById(R.id.ed2).isFocused());
    }

    @Test
    public void unzipSkipsEntriesOutsideTheConfigurationFolder() throws Exception {
        // The archive holds one normal entry and one whose name climbs out of the target folder
        // with a parent-directory step.
        File zip = new File(activity.getCacheDir(), "cert.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"ca.crt", "../evil.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
                out.closeEntry();
            }
        }
        // Called directly so extraction is tested without the network. The normal entry must land
        // under configuration, and the other must not appear in the files folder.
        activity.saveConfiguration(zip);
        assertTrue(new File(activity.getFilesDir(), "configuration/ca.crt").isFile());
        assertFalse(new File(activity.getFilesDir(), "evil.txt").exists());
    }

    @Test
    public void linkButtonsOpenWebActivityOnlyWithNetwork() {
        // button opens CONTACTS and button2 opens TERMS_AND_CONDITIONS, each passed to WebActivity
        // under url2.
        activity.findViewById(R.id.button).performClick();
        Intent contacts = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), contacts.getComponent().getClassName());
        assertEquals(StartActivity.CONTACTS, contacts.getStringExtra("url2"));
        activity.findViewById(R.id.button2).performClick();
        assertEquals(StartActivity.TERMS_AND_CONDITIONS, shadowOf(activity).getNextStartedActivity().getStringExtra("url2"));

        // Offline, the same click only shows the toast and starts nothing.
        noNetwork();
        activity.findViewById(R.id.button).performClick();
        assertEquals("Network Not Available", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
