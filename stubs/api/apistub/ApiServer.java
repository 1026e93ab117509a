/*
 * Replacement for the bike-sharing open-data API server (stubs/api), which can't be had here. It
 * serves the three paths that DataUtil calls, over HTTPS on 127.0.0.1:443, filtering data.json
 * (made-up contracts and stations) on each request:
 *   /vls/v1/contracts                         every contract
 *   /vls/v1/stations?contract=NAME            the stations of that contract
 *   /vls/v1/stations/NUMBER?contract=NAME     that station of that contract
 * Contract names match whatever their case; an unknown contract or station answers 404. Its key
 * pair is the trust store that the build makes with keytool (javax.net.ssl.trustStore), and the
 * build's hosts file (jdk.net.hosts.file) points the API's host name at 127.0.0.1.
 */
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {

    private static final String PREFIX = "/vls/v1/";

    private final JsonObject mData;

    private ApiServer(JsonObject data) {
        mData = data;
    }

    /**
     * Starts the server once per JVM: Robolectric may load this class in more than one class loader.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty("apistub.started") != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        JsonObject data;
        try (InputStream in = ApiServer.class.getResourceAsStream("data.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        final ApiServer api = new ApiServer(data);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PREFIX, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JsonElement answer = api.answer(exchange.getRequestURI().getPath(),
                        queryParameter(exchange.getRequestURI().getRawQuery(), "contract"));
                byte[] body = (answer == null ? "{\"error\":\"Not found\"}" : answer.toString())
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        System.setProperty("apistub.started", "true");
    }

    /**
     * The JSON for a request, or null for an unknown path, contract or station.
     */
    JsonElement answer(String path, String contract) {
        String resource = path.substring(PREFIX.length());
        if (resource.equals("contracts")) {
            return mData.get("contracts");
        }
        if (contract == null || !(resource.equals("stations") || resource.startsWith("stations/"))
                || !knownContract(contract)) {
            return null;
        }
        JsonArray stations = new JsonArray();
        for (JsonElement station : mData.getAsJsonArray("stations")) {
            if (contract.equalsIgnoreCase(station.getAsJsonObject().get("contract_name").getAsString())) {
                stations.add(station);
            }
        }
        if (resource.equals("stations")) {
            return stations;
        }
        String number = resource.substring("stations/".length());
        for (JsonElement station : stations) {
            if (station.getAsJsonObject().get("number").getAsString().equals(number)) {
                return station;
            }
        }
        return null;
    }

    private boolean knownContract(String contract) {
        for (JsonElement known : mData.getAsJsonArray("contracts")) {
            if (contract.equalsIgnoreCase(known.getAsJsonObject().get("name").getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static String queryParameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0 && pair.substring(0, equals).equals(name)) {
                    return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
