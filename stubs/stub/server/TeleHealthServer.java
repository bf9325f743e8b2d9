/*
 * Stand-in for the telehealth server: an HTTPS server on 127.0.0.1:8443 serving
 * /DeliverData/GatewayAPI.aspx. It parses each POST body (key=value lines) and answers from its own state: the
 * meters mapped to a group and patient, and the records it has stored under their DataSysIDs.
 * - AddNewData from a mapped meter: stored under a new DataSysID, answer "2000", GroupID, PatientID, DataSysID.
 * - ModifyData of a stored record: its fields are replaced, same answer; of a DataSysID it does not hold: "4001".
 * - a meter that is not mapped: "2002".
 * Its self-signed certificate (SAN IP:127.0.0.1, DNS:localhost) is the test resource stub/server/telehealth.p12;
 * start() makes the test JVM trust it (default truststore) before the first connection. TLS comes from the
 * sandbox's first provider (Conscrypt under Robolectric), as for the app: SunJSSE cannot start in the sandbox.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TeleHealthServer {
    public static final String URL = "https://127.0.0.1:8443/DeliverData/GatewayAPI.aspx";
    private static final String PASSWORD = "telehealth";

    /** DataSysID → the fields of the stored record, in the order stored. */
    public final Map<String, Map<String, String>> records = new LinkedHashMap<>();
    private final Map<String, String[]> patients = new HashMap<>();
    private HttpsServer server;

    /** The server's mapping of a meter (DeviceID) to a group and patient. */
    public synchronized void mapDevice(String deviceId, String groupId, String patientId) {
        patients.put(deviceId, new String[]{groupId, patientId});
    }

    public TeleHealthServer start() throws Exception {
        File store = File.createTempFile("telehealth", ".p12");
        store.deleteOnExit();
        try (InputStream in = TeleHealthServer.class.getResourceAsStream("telehealth.p12")) {
            Files.copy(in, store.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store.toPath())) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS"); // the sandbox's first provider, as the app's
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/DeliverData/GatewayAPI.aspx", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String line : body.split("\r\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                fields.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        byte[] answer = answer(fields).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private synchronized String answer(Map<String, String> fields) {
        String[] patient = patients.get(fields.get("DeviceID"));
        if (patient == null) {
            return "2002\r\n";
        }
        String id;
        if ("ModifyData".equals(fields.get("FunctionName"))) {
            id = fields.get("DataSysID");
            if (id == null || !records.containsKey(id)) {
                return "4001\r\n";
            }
        } else {
            id = "D" + (records.size() + 1);
        }
        records.put(id, fields);
        return "2000\r\n" + patient[0] + "\r\n" + patient[1] + "\r\n" + id + "\r\n";
    }
}
