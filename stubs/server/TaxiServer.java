// Stand-in for the taxi company's dispatch server (its "api/clientNet" JSON API over HTTPS), used by the tests.
// No real taxis are dispatched: every answer is computed from the request, the streets and POIs of the data file
// and the services kept in memory. It also serves the logo, the slides and the privacy page it links to.
// Run: java -cp gson-2.15.0.jar TaxiServer.java <keystore.p12> <storepass> <streets.csv>

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.Normalizer;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;

/**
 * Answers the app's client API over HTTPS from in-memory state. handle reads the path, decodes
 * each segment and the JSON body, and dispatches on the first segment to one endpoint method; Gson
 * then writes the returned object as the reply. Street lookups search the places read once from
 * the CSV, and pricing and taxi movement use great-circle distances from the fixed default point.
 * Services live in one list guarded by lock, and each endpoint that reads or changes that list
 * first calls tick, which starts due bookings searching and ends searches whose time is up. A
 * search picks its taxi at the start and hands it over when it ends; position polls then step the
 * taxi toward the pickup and the destination until the service is served.
 */
public class TaxiServer {

    /**
     * Listening port, also put into every URL that configuration hands out.
     */
    static final int PORT = 11527;
    /**
     * Centre for the closed-price and service-area checks, fallback when a request carries no
     * position (0,0), and the default map position sent to the app.
     */
    static final double DEFAULT_LAT = 41.6488, DEFAULT_LON = -0.8891;
    static final double CITY_KM = 8, AREA_KM = 25;           // closed-price city and service area around the default point
    /**
     * ADVANCE_MINUTES is how long before its start a booking begins searching, unless the booking
     * sends advance; MAX_PROGRAMMED caps pending bookings per phone and is also sent as
     * programmedActive.
     */
    static final int ADVANCE_MINUTES = 15, MAX_PROGRAMMED = 3;
    /**
     * A search lasts 4 s, after which tick assigns the taxi or, far from the centre, times out.
     */
    static final long SEARCH_MS = 4000;
    /**
     * The taxi starts 1.5 km from the origin and each position poll moves it 0.3 km; SPEED_KMH
     * only turns the remaining distance into a time.
     */
    static final double START_KM = 1.5, STEP_KM = 0.3, SPEED_KMH = 25;
    /**
     * Second-precision local timestamp with no zone, written to startDateTime.
     */
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * serializeNulls keeps null fields, such as an unassigned resourceserveit, in the JSON instead
     * of dropping them.
     */
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    // {short text drawn on the image, description sent to the app, background colour}
    static final String[][] SLIDES = {
            {"Pide tu taxi", "Pide un taxi en segundos desde donde estés", "1E6FB8"},
            {"Reserva", "Reserva tu taxi hasta con 7 días de antelación", "2A9D8F"},
            {"Sigue tu taxi", "Sigue en el mapa el taxi que viene a buscarte", "2E7D32"}};

    /**
     * One CSV row; for a POI, lat2/lon2 repeat lat1/lon1, and first/last are null where the column
     * is empty.
     */
    record Place(boolean poi, String viaShort, String viaLong, String name, String city, double lat1, double lon1,
                 double lat2, double lon2, Integer first, Integer last, String poiCode, String description) { }

    /**
     * id is sent as idResource and licence as idCar.
     */
    record Taxi(int id, String driver, String mark, String model, String licence) { }

    /**
     * Chosen by idExpedient modulo these five entries, so consecutive searches rotate through the
     * cars.
     */
    static final List<Taxi> FLEET = List.of(
            new Taxi(101, "Javier Lacasa Gil", "Toyota", "Corolla", "0147"),
            new Taxi(102, "Pilar Sanz Abad", "Skoda", "Octavia", "0388"),
            new Taxi(103, "Luis Gracia Pueyo", "Seat", "León", "0512"),
            new Taxi(104, "Elena Royo Marín", "Hyundai", "Ioniq", "0721"),
            new Taxi(105, "Carlos Lasheras Bel", "Kia", "Niro", "0934"));

    /**
     * CANCELLED and TIMEOUT services leave the list but stay in byId, where position polls answer
     * them with state 5.
     */
    enum Status { PROGRAMMED, SEARCHING, ASSIGNED, SERVED, CANCELLED, TIMEOUT }

    // Serialized with the field names of the app's ExpedientEntity; transient fields are the server's own.
    static class Expedient {
        /**
         * idExpedient is set when a search starts and idProgrammedExpedient when a booking is
         * made; resourceserveit stays null until the search ends with a taxi.
         */
        int idExpedient, idProgrammedExpedient;
        Integer resourceserveit;
        String orgStreet = "", orgStreetNumber = "", orgCity = "";
        double orgLatitude, orgLongitude;
        String dstStreet = "", dstStreetNumber = "", dstCity = "";
        double dstLatitude, dstLongitude;
        String comments = "";
        int constraints;
        /**
         * ammount keeps the app's spelling because Gson maps fields by name.
         */
        float ammount, supplement;
        int closedPriceMode;
        String startDateTime = "";
        int day, month, year, hour, minute;

        /**
         * volatile because askForTaxi polls it outside the lock while tick or cancelSearching
         * change it under the lock.
         */
        transient volatile Status status;
        transient String phone = "", name = "";
        transient LocalDateTime start;
        /**
         * Gson skips transient fields, so only bookTaxi can change this from the default.
         */
        transient int advance = ADVANCE_MINUTES;
        /**
         * Epoch millisecond at which the search ends.
         */
        transient long searchEnd;
        transient Taxi taxi;
        transient double taxiLat, taxiLon, rideLat, rideLon;   // taxi position and where the ride ends
        transient int phase;                                    // 0 to pickup, 1 boarding, 2 riding, 3 arrived

        /**
         * Keeps the parsed time and the separate fields the app reads in step; every path that
         * sets a start goes through here.
         */
        void setStart(LocalDateTime t) {
            start = t;
            startDateTime = STAMP.format(t);
            day = t.getDayOfMonth();
            month = t.getMonthValue();
            year = t.getYear();
            hour = t.getHour();
            minute = t.getMinute();
        }
    }

    /**
     * Set once in main before the server starts, and only read after that.
     */
    static List<Place> places;
    /**
     * Guards services, byId, tickets and the id counters; status changes happen under it.
     */
    static final Object lock = new Object();
    /**
     * Cancelled and timed-out services are removed; served ones stay so GetAppServices can list
     * them.
     */
    static final List<Expedient> services = new ArrayList<>();       // programmed, searching, assigned, served
    static final Map<Integer, Expedient> byId = new HashMap<>();     // every expedient that got an id
    /**
     * Number of tickets sent per expedient id, counted by ticket.
     */
    static final Map<Integer, Integer> tickets = new HashMap<>();
    /**
     * Two separate counters, so immediate and programmed ids come from different ranges.
     */
    static int nextExpedient = 1001, nextProgrammed = 501;

    /**
     * args are the keystore path, its password (also used for the key) and the CSV path; the
     * places load first, so a bad CSV stops startup before the server listens.
     */
    public static void main(String[] args) throws Exception {
        // Lets image draw with AWT on a machine without a display.
        System.setProperty("java.awt.headless", "true");
        places = loadPlaces(Path.of(args[2]));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[0]))) {
            keyStore.load(in, args[1].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Bound to loopback only; a backlog of 0 leaves the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", TaxiServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(16));   // AppAskForTaxi holds its thread during the search
        server.start();
        System.out.println("Taxi stand-in server on https://127.0.0.1:" + PORT + " with " + places.size() + " streets and POIs");
    }

    // Columns: kind,viaTypeShort,viaTypeLong,name,city,lat1,lon1,lat2,lon2,firstNumber,lastNumber,poiCode,description.
    // A POI has only lat1/lon1 and its door number (if any) in firstNumber.
    static List<Place> loadPlaces(Path file) throws IOException {
        List<Place> list = new ArrayList<>();
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        // Skips the header row; an empty file makes subList(1, 0) throw.
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) continue;
            // A limit of -1 keeps trailing empty columns, so a row ending in an empty poiCode and
            // description still has 13 cells.
            String[] c = line.split(",", -1);
            boolean poi = c[0].equals("POI");
            double lat1 = Double.parseDouble(c[5]), lon1 = Double.parseDouble(c[6]);
            // POI rows may leave columns 7 and 8 empty because they are not parsed; a non-number
            // in any parsed column fails the whole load with NumberFormatException.
            list.add(new Place(poi, c[1], c[2], c[3], c[4], lat1, lon1, poi ? lat1 : Double.parseDouble(c[7]),
                    poi ? lon1 : Double.parseDouble(c[8]), c[9].isEmpty() ? null : Integer.valueOf(c[9]),
                    c[10].isEmpty() ? null : Integer.valueOf(c[10]), c[11], c[12]));
        }
        return list;
    }

    /**
     * Serves the images and the privacy page by path, then the API: 200 with the endpoint's
     * object, 404 for unknown names, 400 for bad JSON or refused requests, 500 otherwise, and the
     * exchange is closed in every case.
     */
    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                image(ex, path.substring(5));
                return;
            }
            if (path.equals("/privacy.html")) {
                send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>Política de privacidad</h1><p>Sus datos solo se "
                        + "usan para gestionar sus servicios de taxi.</p></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The app percent-encodes typed text, so each segment is decoded on its own and a typed "/" stays in it
            String raw = ex.getRequestURI().getRawPath();
            // Paths outside /api/clientNet/ get an empty first segment, which falls to the 404
            // default; "/api/clientNet/AppGetStreetFromChars/Coso%2F3/50" gives the endpoint,
            // "Coso/3" and "50".
            String[] parts = raw.startsWith("/api/clientNet/") ? raw.substring(15).split("/") : new String[]{""};
            for (int i = 0; i < parts.length; i++)
                parts[i] = URLDecoder.decode(parts[i].replace("+", "%2B"), StandardCharsets.UTF_8);
            JsonObject body;
            try {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // An empty body becomes an empty object; a JSON array or scalar makes
                // getAsJsonObject throw IllegalStateException, which is answered as a bad request.
                body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) {
                json(ex, 400, obj("answerMessage", "Error", "errorMessage", "Error"));
                return;
            }
            // Each endpoint returns the object to serialize; only the default gives null, meaning
            // there is no such endpoint.
            Object answer = switch (parts[0]) {
                case "GetAppConfiguration" -> configuration(hostName(ex));
                // Missing segments become empty strings: no text gives an empty list, and a
                // missing province is accepted.
                case "AppGetStreetFromChars" -> streetsFromChars(parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "", body);
                case "AppGetStreetFromGPS" -> streetFromGps(body);
                case "AppRouteInfoAndPrice" -> routePrice(body);
                case "SendCodeBySMS" -> sms(body);
                case "GetAppServices" -> services(body);
                case "AppAskForTaxi" -> askForTaxi(body);
                case "AppCancelSearching" -> cancelSearching(body);
                case "AppBookTaxi" -> bookTaxi(body);
                case "AppCancelBookTaxi" -> cancelBook(body);
                case "AppAskForTaxiPositionEnh" -> taxiPosition(body);
                case "AppServiceRating" -> rating(body);
                case "SendAppTicket" -> ticket(body);
                default -> null;
            };
            if (answer == null)
                json(ex, 404, obj("answerMessage", "Error", "errorMessage", "Unknown endpoint"));
            else
                json(ex, 200, answer);
        } catch (Exception e) {
            // Any IllegalArgumentException, including NumberFormatException and bad percent
            // escapes from URLDecoder, answers 400 with its message; anything else is printed and
            // answers 500.
            boolean refused = e instanceof IllegalArgumentException;   // a request the server does not take
            if (!refused)
                e.printStackTrace();
            try {
                json(ex, refused ? 400 : 500, obj("answerMessage", "Error", "errorMessage", refused ? e.getMessage() : "Error"));
            } catch (IOException | RuntimeException alreadySent) {
                // the answer had started
            }
        } finally {
            // Closing in finally ends the exchange even when writing the answer failed.
            ex.close();
        }
    }

    /**
     * Host header without its port ("host:11527" gives "host"), so configuration builds URLs that
     * reach the server by the name the client used.
     */
    static String hostName(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null || host.isBlank() ? "127.0.0.1" : host.trim().replaceFirst(":\\d+$", "");
    }

    static void json(HttpExchange ex, int code, Object answer) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fixed-length response, so the length given to sendResponseHeaders must match the bytes
     * written; no-store stops clients from caching answers that change with server state.
     */
    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /**
     * Takes alternating keys and values; LinkedHashMap keeps their order in the JSON, and an odd
     * count throws on the last key.
     */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /**
     * Missing, null or non-numeric values read as 0, which callers treat as absent (no position,
     * no id); a numeric string such as "12" still parses.
     */
    static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
        } catch (RuntimeException notANumber) {
            return 0;
        }
    }

    /**
     * Missing or null reads as ""; a number comes back as its text, and an object value throws,
     * which is answered as 500.
     */
    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    // ---- geometry (kilometres, degrees) ----

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Flat approximation: 111.32 km per degree of latitude, shrunk by cos(lat) for longitude, with
     * bearing 0 north and 90 east; 1.5 km at bearing 0 adds about 0.01347 degrees of latitude.
     */
    static double[] offset(double lat, double lon, double km, double bearingDegrees) {
        double b = Math.toRadians(bearingDegrees);
        return new double[]{lat + km / 111.32 * Math.cos(b), lon + km / (111.32 * Math.cos(Math.toRadians(lat))) * Math.sin(b)};
    }

    /**
     * Linear interpolation along the street's straight segment; t = 0.5 is its midpoint.
     */
    static double[] along(Place p, double t) {
        return new double[]{p.lat1 + t * (p.lat2 - p.lat1), p.lon1 + t * (p.lon2 - p.lon1)};
    }

    /**
     * round(2.34567, 2) gives 2.35; halves round up through Math.round.
     */
    static double round(double value, int decimals) {
        double f = Math.pow(10, decimals);
        return Math.round(value * f) / f;
    }

    /**
     * Six evenly spaced points including both ends, longitude before latitude as WKT requires,
     * formatted in Locale.ROOT so the decimal mark is always a dot.
     */
    static String wkt(double fromLat, double fromLon, double toLat, double toLon) {
        StringJoiner line = new StringJoiner(", ", "LINESTRING (", ")");
        for (int i = 0; i <= 5; i++)
            line.add(String.format(Locale.ROOT, "%.6f %.6f", fromLon + i * (toLon - fromLon) / 5, fromLat + i * (toLat - fromLat) / 5));
        return line.toString();
    }

    // ---- endpoints ----

    static Object configuration(String host) {
        String base = "https://" + host + ":" + PORT;
        List<Object> slides = new ArrayList<>();
        for (int i = 0; i < SLIDES.length; i++)
            slides.add(obj("url", base + "/img/slide" + (i + 1) + ".png", "description", SLIDES[i][1]));
        return obj("message", "", "active", true, "centralName", "Central Zaragoza", "companyName", "Taxis Zaragoza",
                "description", "Taxis en Zaragoza las 24 horas", "logoUrl", base + "/img/logo.png", "serverUrl", host,
                "privatePolicyUrl", base + "/privacy.html", "immediateActive", 1, "programmedActive", MAX_PROGRAMMED,
                "deltaTimeProgrammed", "30", "maxProgrammedDays", 7, "advanceTimeSearch", ADVANCE_MINUTES, "paymentMode", 1,
                "contactPhone", "976000100", "phonesWhenNotFound", "976000101,976000102", "provinceName", "Zaragoza",
                "provinceCode", "50", "defaultLatitude", DEFAULT_LAT, "defaultLongitude", DEFAULT_LON,
                "mainColor", "1E6FB8", "secondaryColor", "2A9D8F", "aux1Color", "2E7D32", "aux2Color", "C62828",
                "text1Color", "212121", "text2Color", "FFFFFF",
                "restrictionsAndExtrasList", List.of(restriction("Restriccion_Mascota", 1, 0),
                        restriction("Restriccion_SillaRuedas", 2, 0), restriction("Restriccion_Monovolumen", 4, 2),
                        restriction("Restriccion_SillaBebe", 8, 0), restriction("Suplemento_Maletas", 0, 1)),
                "slideList", slides);
    }

    /**
     * The four restrictions take the values 1, 2, 4 and 8, one bit each, so any set of them sums
     * to a distinct number.
     */
    static Object restriction(String description, int value, int extra) {
        return obj("description", description, "restrictionValue", value, "extraValue", extra, "checked", false);
    }

    static void image(HttpExchange ex, String name) throws IOException {
        // The character class only accepts digits 1 to SLIDES.length, so with three slides
        // "slide0.png" and "slide4.png" fall to the 404.
        Matcher slide = Pattern.compile("slide([1-" + SLIDES.length + "])\\.png").matcher(name);
        BufferedImage img;
        if (name.equals("logo.png")) {   // a solid disc in the main colour
            img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(0x1E6FB8));
            g.fillOval(16, 16, 224, 224);
            g.dispose();
        } else if (slide.matches()) {   // the slide's colour with its short text
            String[] s = SLIDES[Integer.parseInt(slide.group(1)) - 1];
            img = new BufferedImage(720, 360, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(Integer.parseInt(s[2], 16)));
            g.fillRect(0, 0, 720, 360);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            int size = 96;
            FontMetrics fm;
            // Shrinks the font 4 points at a time until the text fits 640 px, leaving 40 px
            // margins; size is lowered after measuring, so the smallest font tried is 24.
            do {
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
                fm = g.getFontMetrics();
                size -= 4;
            } while (fm.stringWidth(s[0]) > 640 && size > 20);
            // Centres horizontally; the baseline is the top of a vertically centred line box plus
            // the ascent.
            g.drawString(s[0], (720 - fm.stringWidth(s[0])) / 2, (360 - fm.getHeight()) / 2 + fm.getAscent());
            g.dispose();
        } else {
            json(ex, 404, obj("answerMessage", "Error", "errorMessage", "Unknown image"));
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    /**
     * NFD splits accented letters and \p{M} removes the marks, so "Plaza España" and "plaza
     * espana" both give "plaza espana".
     */
    static String normalize(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", " ").trim();
    }

    /**
     * number "-1" stands for no door; poiCode and description are blanked for streets.
     */
    static Map<String, Object> street(Place p, double lat, double lon, String number) {
        return obj("viaTypeShort", p.viaShort, "viaTypeLong", p.viaLong, "street", p.name, "number", number,
                "city", p.city, "latitude", round(lat, 6), "longitude", round(lon, 6),
                "poiCode", p.poi ? p.poiCode : "", "description", p.poi ? p.description : "");
    }

    // Streets and POIs whose name (or POI description) holds the text; "Coso 15" asks for door 15 of Coso.
    // Results are sorted by distance to the user's position, at most 10.
    static Object streetsFromChars(String chars, String province, JsonObject body) {
        String text = chars.trim();
        Integer door = null;
        // A trailing number of 1 to 5 digits after a space or comma becomes the door, so "Coso,
        // 15" gives the text "Coso" and door 15; a text of only digits does not match and is
        // searched as typed.
        Matcher m = Pattern.compile("(.*\\S)[\\s,]+(\\d{1,5})").matcher(text);
        if (m.matches()) {
            text = m.group(1);
            door = Integer.valueOf(m.group(2));
        }
        String key = normalize(text);
        double lat = num(body, "latitude"), lon = num(body, "longitude");
        // With no position (both 0), results are sorted by distance from the default point.
        if (lat == 0 && lon == 0) {
            lat = DEFAULT_LAT;
            lon = DEFAULT_LON;
        }
        List<Map<String, Object>> found = new ArrayList<>();
        // Blank text, or a province other than blank or "50", answers an empty list.
        if (key.isEmpty() || !(province.isBlank() || province.equals("50")))
            return found;
        for (Place p : places) {
            boolean typedWithType = key.contains(" ") && normalize(p.viaLong + " " + p.name).startsWith(key);   // "avenida goy"
            // A place matches on its name, on street type plus name when the text has a space, or,
            // for a POI, on its description.
            if (!normalize(p.name).contains(key) && !typedWithType && !(p.poi && normalize(p.description).contains(key)))
                continue;
            if (p.poi) {
                found.add(street(p, p.lat1, p.lon1, p.first == null ? "-1" : String.valueOf(p.first)));
            } else {   // the door's place along the street, or its middle
                // The door as a fraction between the street's first and last numbers, clamped to
                // the ends: numbers 1 to 101 and door 51 give t 0.5, and door 150 gives 1; with no
                // door or no numbering the middle is used.
                double t = door == null || p.first == null || p.last.equals(p.first) ? 0.5
                        : Math.max(0, Math.min(1, (door - p.first) / (double) (p.last - p.first)));
                double[] at = along(p, t);
                found.add(street(p, at[0], at[1], door == null ? "-1" : String.valueOf(door)));
            }
        }
        final double fromLat = lat, fromLon = lon;
        // Sorted by the rounded result coordinates, nearest first.
        found.sort(Comparator.comparingDouble(s -> km(fromLat, fromLon, (double) s.get("latitude"), (double) s.get("longitude"))));
        // subList is a view of found, which is serialized straight away.
        return found.size() > 10 ? found.subList(0, 10) : found;
    }

    // The nearest street: the point is projected onto each street segment (flat projection around the point).
    static Object streetFromGps(JsonObject body) {
        // cos scales longitude differences to latitude degrees at this latitude, so all distances
        // compare in one flat unit.
        double lat = num(body, "latitude"), lon = num(body, "longitude"), cos = Math.cos(Math.toRadians(lat));
        Place best = null;
        double bestDistance = Double.MAX_VALUE, bestT = 0;
        for (Place p : places) {
            if (p.poi) continue;
            double ax = (p.lon1 - lon) * cos, ay = p.lat1 - lat, dx = (p.lon2 - p.lon1) * cos, dy = p.lat2 - p.lat1;
            double length2 = dx * dx + dy * dy;
            // The projection parameter is clamped to the segment; a zero-length street uses its
            // first end.
            double t = length2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / length2));
            double px = ax + t * dx, py = ay + t * dy;
            // Squared distances compare in the same order as real ones; on a tie the earlier row
            // wins.
            if (px * px + py * py < bestDistance) {
                bestDistance = px * px + py * py;
                best = p;
                bestT = t;
            }
        }
        // With no street rows at all, the position comes back with empty names and no number.
        if (best == null)
            return obj("viaTypeShort", "", "viaTypeLong", "", "street", "", "number", "-1", "city", "",
                    "latitude", lat, "longitude", lon, "poiCode", "", "description", "");
        double[] at = along(best, bestT);
        // The door is interpolated back the same way: t 0.25 on numbers 1 to 101 gives 26.
        String number = best.first == null ? "-1" : String.valueOf(Math.round(best.first + bestT * (best.last - best.first)));
        return street(best, at[0], at[1], number);
    }

    // Tariff: 3.60 + 1.10/km on working days 06-22, else 4.00 + 1.30/km; minimum 5.00; plus the supplements.
    // Price mode: closed (1) when both ends lie within the city, maximum (2) when both lie within the
    // service area but not both within the city, estimated (0) otherwise.
    static Object routePrice(JsonObject body) {
        // Fields carry a leading underscore, as the app sends them.
        double sLat = num(body, "_startLatitude"), sLon = num(body, "_startLongitude");
        double eLat = num(body, "_endLatitude"), eLon = num(body, "_endLongitude");
        int supplements = (int) num(body, "_supplements");
        // Missing either end answers state 0 with no price.
        if ((eLat == 0 && eLon == 0) || (sLat == 0 && sLon == 0))
            return obj("_state", 0, "_closedPriceMode", 0, "_totalPrice", 0, "_supplement", supplements, "_distance", 0);
        LocalDateTime when;
        try {
            // _dateTime must be an ISO local date-time; if it is missing or cannot be parsed, now
            // is used.
            when = LocalDateTime.parse(str(body, "_dateTime"));
        } catch (DateTimeException e) {
            when = LocalDateTime.now();
        }
        // Days 1 to 5 are Monday to Friday; hour 22 already counts as night.
        boolean day = when.getDayOfWeek().getValue() <= 5 && when.getHour() >= 6 && when.getHour() < 22;
        // Straight distance times 1.3 stands for road distance: 5 km straight is 6.5 km, the day
        // fare is 3.60 + 7.15 = 10.75, and one supplement makes 11.75.
        double distance = km(sLat, sLon, eLat, eLon) * 1.3;
        double fare = Math.max(5.0, day ? 3.60 + 1.10 * distance : 4.00 + 1.30 * distance);
        // The mode follows the end farther from the default point: ends at 3 and 10 km give 2, the
        // maximum price.
        double farther = Math.max(km(DEFAULT_LAT, DEFAULT_LON, sLat, sLon), km(DEFAULT_LAT, DEFAULT_LON, eLat, eLon));
        int closed = farther <= CITY_KM ? 1 : farther <= AREA_KM ? 2 : 0;
        return obj("_state", 1, "_closedPriceMode", closed, "_totalPrice", round(fare + supplements, 2),
                "_supplement", supplements, "_distance", round(distance, 3));
    }

    /**
     * Only prints the message; a blank number answers Error.
     */
    static Object sms(JsonObject body) {
        if (str(body, "_phoneNumber").isBlank())
            return obj("answerMessage", "Error");
        System.out.println("SMS to " + str(body, "_phoneNumber") + " from \"" + str(body, "_header") + "\": "
                + str(body, "_message") + " [code " + str(body, "_code") + "]");
        return obj("answerMessage", "Success");
    }

    // Starts programmed services whose time (minus their advance) has come and ends searches whose time is up.
    // Called under the lock at the start of every request that reads or changes services.
    static void tick() {
        long nowMs = System.currentTimeMillis();
        LocalDateTime now = LocalDateTime.now();
        // Iterates over a copy because a timed-out service is removed from services inside the
        // loop.
        for (Expedient e : new ArrayList<>(services)) {
            // Not before start minus advance, so a 10:00 booking with 15 minutes starts searching
            // at 09:45.
            if (e.status == Status.PROGRAMMED && !now.isBefore(e.start.minusMinutes(e.advance))) {
                startSearch(e, nowMs);
                System.out.println("programmed service " + e.idProgrammedExpedient + " is now expedient " + e.idExpedient);
            }
            // A service just started by the branch above has searchEnd 4 s ahead, so this test
            // waits for a later tick.
            if (e.status == Status.SEARCHING && nowMs >= e.searchEnd) {
                // Origins more than 25 km from the default point time out; the others get the taxi
                // picked when the search started.
                if (km(DEFAULT_LAT, DEFAULT_LON, e.orgLatitude, e.orgLongitude) > AREA_KM) {
                    e.status = Status.TIMEOUT;
                    services.remove(e);
                } else {
                    e.status = Status.ASSIGNED;
                    e.resourceserveit = e.taxi.id;
                }
            }
        }
    }

    // Picks a taxi of the fleet and places it 1.5 km from the origin; the service gets it when the search ends.
    static void startSearch(Expedient e, long nowMs) {
        e.status = Status.SEARCHING;
        // The id exists from here on and goes into byId, so position polls and tickets can still
        // find it after a cancel or timeout.
        e.idExpedient = nextExpedient++;
        e.searchEnd = nowMs + SEARCH_MS;
        byId.put(e.idExpedient, e);
        // Expedient 1001 gets 1001 % 5 = 1, the second car, at bearing 1001 * 137 % 360 = 337
        // degrees.
        e.taxi = FLEET.get(e.idExpedient % FLEET.size());
        double[] start = offset(e.orgLatitude, e.orgLongitude, START_KM, e.idExpedient * 137 % 360);
        e.taxiLat = start[0];
        e.taxiLon = start[1];
        // Without a destination, the ride ends 1.2 km from the origin at bearing 60.
        double[] end = e.dstLatitude == 0 && e.dstLongitude == 0
                ? offset(e.orgLatitude, e.orgLongitude, 4 * STEP_KM, 60) : new double[]{e.dstLatitude, e.dstLongitude};
        e.rideLat = end[0];
        e.rideLon = end[1];
    }

    // The booking requests carry the ExpedientEntity field names (orgStreet, dstLatitude, ammount, ...).
    static Expedient newExpedient(JsonObject b) {
        JsonObject fields = b.deepCopy();
        // Empty strings are dropped before mapping, so numeric fields sent as "" keep their
        // defaults and string fields keep "".
        fields.entrySet().removeIf(f -> f.getValue().isJsonPrimitive() && f.getValue().getAsString().isEmpty());
        // Gson fills only the fields whose names match; transient fields and unknown keys are left
        // alone.
        Expedient e = GSON.fromJson(fields, Expedient.class);
        e.phone = str(b, "phone");
        e.name = str(b, "name");
        e.comments = "APP " + e.comments;   // as the central keeps them: the app's comments drop "APP <name> / "
        return e;
    }

    /**
     * Groups the phone's services by status after tick has updated them, with bookings sorted by
     * start; an unknown phone gets three empty lists, and the tree is built inside the lock so no
     * concurrent tick or poll changes an expedient mid-write.
     */
    static Object services(JsonObject body) {
        String phone = str(body, "fromPhone");
        synchronized (lock) {
            tick();
            List<Expedient> immediate = new ArrayList<>(), served = new ArrayList<>(), programmed = new ArrayList<>();
            for (Expedient e : services) {
                if (!e.phone.equals(phone)) continue;
                switch (e.status) {
                    case SEARCHING, ASSIGNED -> immediate.add(e);
                    case SERVED -> served.add(e);
                    case PROGRAMMED -> programmed.add(e);
                    default -> { }
                }
            }
            programmed.sort(Comparator.comparing(e -> e.start));
            return GSON.toJsonTree(obj("message", "Success", "expedientList", immediate, "servedExpedientList", served,
                    "programmedExpedientList", programmed));
        }
    }

    // Holds the request for the search time; a cancel for the phone ends it early.
    static Object askForTaxi(JsonObject body) throws InterruptedException {
        Expedient e;
        synchronized (lock) {
            tick();
            String phone = str(body, "phone");
            // One active (searching or assigned) service per phone; a second request answers Too
            // Fast without starting a search.
            if (services.stream().anyMatch(o -> o.phone.equals(phone) && (o.status == Status.SEARCHING || o.status == Status.ASSIGNED)))
                return obj("errorMessage", "Too Fast", "resourceEntity", obj());
            e = newExpedient(body);
            // Nanoseconds are cut so the start formats to whole seconds.
            e.setStart(LocalDateTime.now().withNano(0));
            startSearch(e, System.currentTimeMillis());
            services.add(e);
        }
        // Waits outside the lock so other requests, including the cancel, can run, and the
        // volatile status makes their change visible; if time runs out first, the tick below
        // assigns the taxi or times the search out.
        while (e.status == Status.SEARCHING && System.currentTimeMillis() < e.searchEnd)
            Thread.sleep(100);
        synchronized (lock) {
            tick();
            // After that tick, a search past its end is no longer SEARCHING, so the default
            // answers with the assigned taxi's id.
            return switch (e.status) {
                case CANCELLED -> obj("errorMessage", "Cancelled", "resourceEntity", obj("idExpedient", e.idExpedient));
                case TIMEOUT -> obj("errorMessage", "Timeout", "resourceEntity", obj("idExpedient", e.idExpedient));
                default -> obj("errorMessage", "Success", "resourceEntity", obj("idExpedient", e.idExpedient, "idResource", e.resourceserveit));
            };
        }
    }

    /**
     * Cancels the phone's searching service with the given id, or its first one when the id is 0;
     * assigned services are not cancelled here.
     */
    static Object cancelSearching(JsonObject body) {
        String phone = str(body, "_phone");
        int id = (int) num(body, "_idExpedient");
        synchronized (lock) {
            tick();
            for (Expedient e : services) {
                if (e.status == Status.SEARCHING && e.phone.equals(phone) && (id == 0 || e.idExpedient == id)) {
                    e.status = Status.CANCELLED;
                    // Removing while iterating is only possible here because the method returns at
                    // once.
                    services.remove(e);
                    return obj("answerMessage", "Success");
                }
            }
            return obj("answerMessage", "Error");
        }
    }

    static Object bookTaxi(JsonObject body) {
        synchronized (lock) {
            tick();
            String phone = str(body, "phone");
            LocalDateTime start;
            try {
                // Missing fields read as 0, and month or day 0 throws DateTimeException, which is
                // answered as Error.
                start = LocalDateTime.of((int) num(body, "year"), (int) num(body, "month"), (int) num(body, "day"),
                        (int) num(body, "hour"), (int) num(body, "minute"));
            } catch (DateTimeException e) {
                return obj("errorMessage", "Error", "resourceEntity", obj());
            }
            long booked = services.stream().filter(o -> o.status == Status.PROGRAMMED && o.phone.equals(phone)).count();
            // Refuses a start that is not after now, and a fourth pending booking for the same
            // phone.
            if (!start.isAfter(LocalDateTime.now()) || booked >= MAX_PROGRAMMED)
                return obj("errorMessage", "Error", "resourceEntity", obj());
            Expedient e = newExpedient(body);
            e.setStart(start);
            e.status = Status.PROGRAMMED;
            e.idProgrammedExpedient = nextProgrammed++;
            // advance is in minutes: 30 makes a 10:00 booking search from 09:30; without it, the
            // default of 15 holds.
            if (body.has("advance"))
                e.advance = (int) num(body, "advance");
            services.add(e);
            return obj("errorMessage", "Success", "resourceEntity", obj("programmedExpedientId", e.idProgrammedExpedient));
        }
    }

    /**
     * Only pending bookings match; once tick has started the search, the id matches nothing and
     * the answer is Error.
     */
    static Object cancelBook(JsonObject body) {
        int id = (int) num(body, "programmedExpedientId");
        synchronized (lock) {
            tick();
            boolean removed = services.removeIf(e -> e.status == Status.PROGRAMMED && e.idProgrammedExpedient == id);
            return obj("errorMessage", removed ? "Success" : "Error");
        }
    }

    // Moves the taxi one step toward the target; true once it is there.
    static boolean moveTaxi(Expedient e, double lat, double lon) {
        double left = km(e.taxiLat, e.taxiLon, lat, lon);
        // Within one step, plus 1 m of slack for rounding, the taxi snaps onto the target.
        if (left <= STEP_KM + 0.001) {
            e.taxiLat = lat;
            e.taxiLon = lon;
            return true;
        }
        // Moves by the 0.3 km share of the remaining difference in degrees; from 1.5 km away it
        // arrives on about the fifth poll.
        e.taxiLat += (lat - e.taxiLat) * STEP_KM / left;
        e.taxiLon += (lon - e.taxiLon) * STEP_KM / left;
        return false;
    }

    // Each poll moves the assigned taxi: to the pickup, one poll boarding, to the destination, then the ride ends.
    static Object taxiPosition(JsonObject body) {
        int id = (int) num(body, "idExpedient");
        synchronized (lock) {
            tick();
            Expedient e = byId.get(id);
            // Unknown ids and dropped searches answer state 5 with no taxi.
            if (e == null || e.taxi == null || e.status == Status.CANCELLED || e.status == Status.TIMEOUT)
                return obj("errorMessage", "Success", "resourceEntity", obj("idExpedient", id, "state", 5));
            // state is 1 while active and 2 once served; carState is 1 on the way to pickup and 2
            // after, and it is read before this poll's move.
            int state = 1, carState = e.phase == 0 ? 1 : 2;
            // Only an assigned taxi moves; one still searching reports its starting point.
            if (e.status == Status.ASSIGNED) {
                switch (e.phase) {
                    case 0 -> e.phase = moveTaxi(e, e.orgLatitude, e.orgLongitude) ? 1 : 0;
                    case 1 -> e.phase = 2;
                    case 2 -> e.phase = moveTaxi(e, e.rideLat, e.rideLon) ? 3 : 2;
                    // The poll after arrival marks the service served; it then stays listed as
                    // served.
                    default -> {
                        e.status = Status.SERVED;
                        state = 2;
                        System.out.println("expedient " + e.idExpedient + " served by taxi " + e.taxi.id);
                    }
                }
            } else if (e.status == Status.SERVED) {
                state = 2;
            }
            // Distance and route are measured to the client's position or, without one, to the
            // pickup before boarding and to the ride's end after.
            double lat = num(body, "latitude"), lon = num(body, "longitude");
            if (lat == 0 && lon == 0) {
                lat = e.phase == 0 ? e.orgLatitude : e.rideLat;
                lon = e.phase == 0 ? e.orgLongitude : e.rideLon;
            }
            double distance = km(e.taxiLat, e.taxiLon, lat, lon);
            // routingTimeToService is in milliseconds at 25 km/h, so 1.5 km gives 216000.
            return obj("errorMessage", "Success", "resourceEntity", obj("idExpedient", e.idExpedient, "idResource", e.taxi.id,
                    "resourceLatitude", round(e.taxiLat, 6), "resourceLongitude", round(e.taxiLon, 6), "state", state,
                    "carState", carState, "nameDriver", e.taxi.driver, "carMark", e.taxi.mark, "carModel", e.taxi.model,
                    "idCar", e.taxi.licence, "route", wkt(e.taxiLat, e.taxiLon, lat, lon),
                    "routingDistanceToService", round(distance, 3),
                    "routingTimeToService", (int) Math.round(distance / SPEED_KMH * 3_600_000)));
        }
    }

    /**
     * Only logs the rating; it is not stored or checked against any expedient.
     */
    static Object rating(JsonObject body) {
        System.out.println("rating " + str(body, "rating") + " for expedient " + str(body, "idExpedient") + " (taxi "
                + str(body, "idResource") + ") from " + str(body, "customerPhone") + " " + str(body, "customerEmail")
                + ": " + str(body, "ratingComment"));
        return obj("answerMessage", "Success");
    }

    // At most 2 tickets per known expedient ("Error" past that); a request with no address fails as a bad request.
    static Object ticket(JsonObject body) {
        int id = (int) num(body, "_idExpedient");
        // Thrown as IllegalArgumentException so handle answers 400 with this message.
        if (str(body, "_emailAddress").isBlank())
            throw new IllegalArgumentException("No e-mail address");
        synchronized (lock) {
            // Unknown ids answer Error without being counted; for a known id the count rises
            // first, so the third request sees 3 and is refused.
            if (!byId.containsKey(id) || tickets.merge(id, 1, Integer::sum) > 2)
                return obj("answerMessage", "Error");
        }
        // Printed outside the lock; the ticket itself is only logged.
        System.out.println("ticket sent to " + str(body, "_emailAddress") + " for expedient " + id + " (phone " + str(body, "_phone") + ")");
        return obj("answerMessage", "Success");
    }
}
