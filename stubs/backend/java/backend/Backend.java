/*
 * Small working replacement for the app's backend, which can't be had here: the session check,
 * the certificate archive and the configuration of StartActivity's code login, and the HTTPS
 * server feed of ServerListFragment. It answers from its own data files (stubs/backend/data) over
 * HTTPS on 127.0.0.1:443; the JVM's hosts file points the code's host names here.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    private final HttpsServer server;
    private final File data;

    private Backend(HttpsServer server, File data) {
        this.server = server;
        this.data = data;
    }

    /** Serves the data of stubs/backend/data with the certificate of target/tls (-Dtls.dir). */
    public static Backend start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(System.getProperty("tls.dir", "target/tls"), "server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        final Backend backend = new Backend(server, new File(System.getProperty("backend.data", "stubs/backend/data")));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                backend.answer(exchange);
            }
        });
        server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        try {
            if (path[0].equals("session") && path.length == 2) {
                send(exchange, 200, "application/json", session(path[1]));
            } else if (path[0].equals("certificate") && path.length == 3) {
                byte[] zip = certificate(path[1], path[2]);
                send(exchange, zip == null ? 404 : 200, "application/zip", zip);
            } else if (path[0].equals("configuration") && path.length == 3) {
                byte[] configuration = configuration(path[1], path[2]);
                send(exchange, configuration == null ? 403 : 200, "application/json", configuration);
            } else if (exchange.getRequestURI().getPath().equals("/feeds/servers.xml")) {
                send(exchange, 200, "application/xml", Files.readAllBytes(new File(data, "servers.xml").toPath()));
            } else {
                send(exchange, 404, "text/plain", null);
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", null);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (body == null)
            body = new byte[0];
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The account whose field has that value, or null. */
    private JSONObject account(String field, String value) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(new File(data, "accounts.json").toPath()), StandardCharsets.UTF_8);
        JSONArray accounts = new JSONObject(text).getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString(field).equals(value))
                return accounts.getJSONObject(i);
        }
        return null;
    }

    private byte[] session(String code) throws IOException, JSONException {
        JSONObject account = account("code", code);
        JSONObject session = new JSONObject();
        if (account == null) {
            session.put("session", "invalid");
        } else {
            session.put("session", "valid");
            for (String field : new String[]{"un", "ps", "site_access", "cookie_id"})
                session.put(field, account.opt(field)); // a field the account lacks is left out
        }
        return new JSONObject().put("data", session).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A zip of the account's ca.crt, or null for an unknown name or cookie or a missing certificate. */
    private byte[] certificate(String name, String cookie) throws IOException, JSONException {
        JSONObject account = account("un", name);
        File ca = new File(data, "ca/" + name + ".crt");
        if (account == null || !account.getString("cookie_id").equals(cookie) || !ca.isFile())
            return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("ca.crt"));
            zip.write(Files.readAllBytes(ca.toPath()));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** The account's status and servers, or null for wrong credentials. */
    private byte[] configuration(String name, String pass) throws IOException, JSONException {
        JSONObject account = account("un", name);
        if (account == null || !account.getString("ps").equals(pass))
            return null;
        JSONObject configuration = new JSONObject(account.getJSONObject("servers").toString());
        configuration.put("status", account.getString("status"));
        return new JSONObject().put("data", configuration).toString().getBytes(StandardCharsets.UTF_8);
    }
}
