// Part of the server stand-in: the maps host: nearby places, text search and the static map image, from a small set of places it holds.
// The app's static-map URL carries a raw '|' (markers=icon:<url>|lat,lng), which the JDK's HttpServer refuses with
// 400, so the maps host answers on its own port (the HTTP port + 1, or a free one) with a small HTTP/1.1 server.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class Maps {

    /** A place the maps host knows: name, street address (the vicinity), city, kind and position. */
    public static final class Place {
        public final String id, name, address, city, kind;
        public final double lat, lng;

        Place(String id, String name, String address, String city, String kind, double lat, double lng) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.city = city;
            this.kind = kind;
            this.lat = lat;
            this.lng = lng;
        }
    }

    private final ServerStandIn server;
    public final List<Place> places = new CopyOnWriteArrayList<>();
    private ServerSocket socket;
    private ExecutorService executor;

    Maps(ServerStandIn server) {
        this.server = server;
        add("Taksim Meydanı", "Gümüşsuyu, Beyoğlu", "İstanbul", "square", 41.0370, 28.9857);
        add("Gezi Parkı", "Harbiye, Beyoğlu", "İstanbul", "park", 41.0388, 28.9873);
        add("Kahve Durağı", "İstiklal Caddesi 12, Beyoğlu", "İstanbul", "cafe", 41.0358, 28.9828);
        add("Pera Müzesi", "Meşrutiyet Caddesi 65, Beyoğlu", "İstanbul", "museum", 41.0317, 28.9752);
        add("Galata Kulesi", "Bereketzade, Beyoğlu", "İstanbul", "tower", 41.0256, 28.9741);
        add("Ayasofya", "Sultan Ahmet, Fatih", "İstanbul", "museum", 41.0086, 28.9802);
        add("Kuğulu Park Kafe", "Kavaklıdere, Çankaya", "Ankara", "cafe", 39.9023, 32.8603);
    }

    /** Adds a place; its id is the next "place-N". */
    public Place add(String name, String address, String city, String kind, double lat, double lng) {
        Place p = new Place("place-" + (places.size() + 1), name, address, city, kind, lat, lng);
        places.add(p);
        return p;
    }

    void start(String bindHost, int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName(bindHost));
        executor = Executors.newCachedThreadPool();
        executor.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    executor.execute(() -> serve(s));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    void stop() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // already closed
        }
        if (executor != null) executor.shutdownNow();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    private void serve(Socket s) {
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = in.readLine();
            if (line == null) return;
            while (true) {
                String header = in.readLine();
                if (header == null || header.isEmpty()) break;
            }
            // the app sends the query's UTF-8 bytes as they are
            String target = new String(line.split(" ")[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> params = new HashMap<>();
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    String[] kv = pair.split("=", 2);
                    params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                }
            }
            int status = 200;
            String type;
            byte[] body;
            if (path.equals("/maps/api/place/search/json")) {
                type = "application/json; charset=UTF-8";
                body = nearby(params).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/maps/api/place/textsearch/json")) {
                type = "application/json; charset=UTF-8";
                body = textSearch(params).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/maps/api/staticmap")) {
                type = "image/png";
                body = staticMap(params);
            } else {
                status = 404;
                type = "text/plain";
                body = "Not found".getBytes(StandardCharsets.UTF_8);
            }
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** location=lat,lng&radius=m: the places within the radius, nearest first, each with its vicinity. */
    private String nearby(Map<String, String> p) {
        String[] at = String.valueOf(p.get("location")).split(",");
        double lat, lng;
        try {
            lat = Double.parseDouble(at[0]);
            lng = Double.parseDouble(at[1]);
        } catch (RuntimeException e) {
            return "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
        }
        // When radius is missing this uses 500 m, whereas the Google Places nearby search requires
        // radius unless rankby=distance is given; results here come nearest first, while Google
        // ranks by prominence by default, and the key, type and keyword parameters are ignored
        // here, whereas Google answers REQUEST_DENIED without a valid key.
        double radius = p.containsKey("radius") ? Double.parseDouble(p.get("radius")) : 500;
        JsonArray results = new JsonArray();
        places.stream().filter(pl -> distance(lat, lng, pl.lat, pl.lng) <= radius)
                .sorted((a, b) -> Double.compare(distance(lat, lng, a.lat, a.lng), distance(lat, lng, b.lat, b.lng)))
                .forEach(pl -> results.add(result(pl, true)));
        return answer(results);
    }

    /** query=words (the app joins the city to it): the places whose name, address, city or kind hold every word. */
    private String textSearch(Map<String, String> p) {
        // Matching here is plain case-folded substring containment of every word in name, address,
        // city and kind, not the relevance ranking of Google's text search.
        String[] words = String.valueOf(p.get("query")).toLowerCase(Locale.ROOT).trim().split("\\s+");
        JsonArray results = new JsonArray();
        for (Place pl : places) {
            String text = (pl.name + " " + pl.address + " " + pl.city + " " + pl.kind).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) all &= text.contains(w);
            if (all) results.add(result(pl, false));
        }
        return answer(results);
    }

    private static JsonObject result(Place pl, boolean nearby) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", pl.lat);
        location.addProperty("lng", pl.lng);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject r = new JsonObject();
        r.addProperty("place_id", pl.id);
        r.addProperty("name", pl.name);
        if (nearby) r.addProperty("vicinity", pl.address);
        else r.addProperty("formatted_address", pl.address + ", " + pl.city);
        r.add("geometry", geometry);
        JsonArray types = new JsonArray();
        types.add(pl.kind);
        types.add("point_of_interest");
        r.add("types", types);
        return r;
    }

    private static String answer(JsonArray results) {
        JsonObject o = new JsonObject();
        o.add("results", results);
        o.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        return ServerStandIn.GSON.toJson(o);
    }

    /** Meters between two points (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * markers=icon:url|lat,lng&zoom=z&size=WxH&scale=s: a plain map centred on the marker (Web Mercator at the
     * zoom): a street grid, the held places as grey dots and the marker as a red pin.
     */
    private byte[] staticMap(Map<String, String> p) throws IOException {
        String marker = String.valueOf(p.get("markers"));
        // Only the last location of the markers value is used and the icon URL is never fetched,
        // whereas Google Static Maps draws every location in the parameter with the custom icon it
        // downloads.
        String[] at = marker.substring(marker.lastIndexOf('|') + 1).split(",");
        double lat = Double.parseDouble(at[0].trim()), lng = Double.parseDouble(at[1].trim());
        int zoom = p.containsKey("zoom") ? Integer.parseInt(p.get("zoom")) : 15;
        int scale = p.containsKey("scale") ? Integer.parseInt(p.get("scale")) : 1;
        // A missing size falls back to 320x220 here with no upper limit, whereas the Google Static
        // Maps API requires size and caps each side at 640 before scale.
        String[] size = p.getOrDefault("size", "320x220").split("x");
        int w = Integer.parseInt(size[0]) * scale, h = Integer.parseInt(size[1]) * scale;
        double world = 256 * Math.pow(2, zoom) * scale;
        double cx = mercatorX(lng, world), cy = mercatorY(lat, world);

        // The picture is a drawn grid with grey dots for the held places, not real map tiles.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xEDEAE2));
        g.fillRect(0, 0, w, h);
        // streets every 64 world pixels, fixed to the world so that neighbouring maps line up
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(4f * scale));
        int step = 64 * scale;
        for (double x = Math.floor((cx - w / 2.0) / step) * step; x < cx + w / 2.0; x += step) {
            int sx = (int) Math.round(x - cx + w / 2.0);
            g.drawLine(sx, 0, sx, h);
        }
        for (double y = Math.floor((cy - h / 2.0) / step) * step; y < cy + h / 2.0; y += step) {
            int sy = (int) Math.round(y - cy + h / 2.0);
            g.drawLine(0, sy, w, sy);
        }
        g.setColor(new Color(0x9E9E9E));
        for (Place pl : places) {
            int px = (int) Math.round(mercatorX(pl.lng, world) - cx + w / 2.0), py = (int) Math.round(mercatorY(pl.lat, world) - cy + h / 2.0);
            if (px >= 0 && py >= 0 && px < w && py < h) g.fillOval(px - 4 * scale, py - 4 * scale, 8 * scale, 8 * scale);
        }
        int mx = w / 2, my = h / 2;
        g.setColor(new Color(0xD32F2F));
        g.fillOval(mx - 8 * scale, my - 24 * scale, 16 * scale, 16 * scale);
        g.fillPolygon(new int[] { mx - 7 * scale, mx + 7 * scale, mx }, new int[] { my - 13 * scale, my - 13 * scale, my }, 3);
        g.setColor(Color.WHITE);
        g.fillOval(mx - 3 * scale, my - 19 * scale, 6 * scale, 6 * scale);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static double mercatorX(double lng, double world) {
        return (lng + 180) / 360 * world;
    }

    private static double mercatorY(double lat, double world) {
        double s = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
    }
}
