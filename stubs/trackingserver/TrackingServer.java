package trackingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the route's tracking server, which is out of reach. It keeps the positions that the
 * app's LocationUpdatesService sends (SaveMultiplePositionsT), by route Code and device Imei, and
 * answers the app's GetPromoItems with one item per device that has sent positions for the Code:
 * its Name the Imei, its ItemPosition the newest position of that device, its IconURL an icon that
 * this server serves. A body that it can't read gets 400.
 *
 * Alone: mvn -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=trackingserver.TrackingServer -Dport=8080
 */
public class TrackingServer {
    private static final String[] POSITION_NUMBERS = {"Latitude", "Longitude", "Speed", "Altitude", "Heading", "GpsFix", "Odometer"};

    private final HttpServer server;
    private final Map<String, Map<String, List<JSONObject>>> positionsByCodeAndImei = new LinkedHashMap<>();
    private final byte[] icon;

    /** Serves on 127.0.0.1 at the port, or at a free one for 0. */
    public TrackingServer(int port) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                image.setRGB(x, y, 0xE65100);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        icon = png.toByteArray();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/WSapp/GPSservice.svc/SaveMultiplePositionsT", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    JSONObject request = new JSONObject(readBody(exchange));
                    JSONArray positions = request.getJSONArray("Positions");
                    List<JSONObject> read = new ArrayList<>();
                    for (int i = 0; i < positions.length(); i++) {
                        read.add(readPosition(positions.getJSONObject(i)));
                    }
                    savePositions(request.getJSONObject("movil"), read);
                    answer(exchange, 200, "application/json", new JSONObject().put("Saved", read.size()).toString().getBytes(StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    answer(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.createContext("/WSapp/MCservice.svc/GetPromoItems", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String code = new JSONObject(readBody(exchange)).getJSONObject("movil").getString("Code");
                    answer(exchange, 200, "application/json", promoItems(code).toString().getBytes(StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    answer(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        // application/octet-stream: the JVM's URL.getContent() gives a stream for it, as Android does.
        server.createContext("/icon.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, 200, "application/octet-stream", icon);
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The positions that the device has sent for the route Code, oldest first. */
    public synchronized List<JSONObject> getPositions(String code, String imei) {
        Map<String, List<JSONObject>> byImei = positionsByCodeAndImei.get(code);
        return byImei == null || !byImei.containsKey(imei) ? new ArrayList<JSONObject>() : new ArrayList<>(byImei.get(imei));
    }

    private synchronized void savePositions(JSONObject movil, List<JSONObject> positions) throws JSONException {
        String code = movil.getString("Code");
        String imei = movil.getString("Imei");
        if (!positionsByCodeAndImei.containsKey(code)) {
            positionsByCodeAndImei.put(code, new LinkedHashMap<String, List<JSONObject>>());
        }
        Map<String, List<JSONObject>> byImei = positionsByCodeAndImei.get(code);
        if (!byImei.containsKey(imei)) {
            byImei.put(imei, new ArrayList<JSONObject>());
        }
        byImei.get(imei).addAll(positions);
    }

    private synchronized JSONObject promoItems(String code) throws JSONException {
        JSONArray items = new JSONArray();
        Map<String, List<JSONObject>> byImei = positionsByCodeAndImei.get(code);
        if (byImei != null) {
            for (Map.Entry<String, List<JSONObject>> device : byImei.entrySet()) {
                JSONObject newest = null;
                for (JSONObject position : device.getValue()) {
                    if (newest == null || position.getString("GpsTime").compareTo(newest.getString("GpsTime")) >= 0) {
                        newest = position;
                    }
                }
                if (newest == null) {
                    continue;
                }
                JSONObject details = new JSONObject().put("Name", device.getKey()).put("BlogURL", "")
                        .put("ImageURL", "").put("InfoTxt", "").put("VideoURL", "");
                items.put(new JSONObject().put("IconURL", getUrl() + "/icon.png").put("ItemIcon", 0)
                        .put("ItemType", 0).put("ItemDetails", details).put("ItemPosition", newest));
            }
        }
        return new JSONObject().put("Items", items);
    }

    /** A position as the app sends it, with the fields that the app reads back; else it throws. */
    private static JSONObject readPosition(JSONObject sent) throws JSONException {
        JSONObject position = new JSONObject();
        for (String name : POSITION_NUMBERS) {
            position.put(name, sent.getDouble(name));
        }
        return position.put("GpsTime", sent.getString("GpsTime")).put("address", sent.getString("address"));
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        TrackingServer server = new TrackingServer(Integer.getInteger("port", 8080));
        System.out.println("Tracking server stand-in at " + server.getUrl());
    }
}
