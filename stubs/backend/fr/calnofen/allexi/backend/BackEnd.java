package fr.calnofen.allexi.backend;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in of the app's back end, which can't be had here: the booking server, the dispatch hub and the identity
 * server, as one local HTTP server (OkHttp's MockWebServer) answering the endpoints of network/URL.java from what it
 * is sent and its own in-memory state. Compiled with the tests, not into the app (see README, Start).
 */
public class BackEnd extends Dispatcher {

    /** The service's catalogue (what /api/specifics lists): payments, vehicles, passengers, options. */
    private static final String[][][] SPECIFICS = {
            {{"24", "Paiement à bord"}, {"21", "Espèces"}, {"3", "CB à bord"}, {"2", "American Express"}},
            {{"22", "Berline"}, {"11", "Break"}, {"12", "Monospace"}, {"23", "Van"}, {"4", "PMR"}},
            {{"5", "1 à 3 passagers"}, {"6", "4 passagers"}, {"7", "5 passagers"}, {"8", "6 passagers"}},
            {{"13", "Animal"}, {"14", "Bagages"}, {"15", "Siège bébé"}},
            {}};
    /** The taxis on duty, as offsets in degrees from the asked position. */
    private static final double[][] TAXIS = {{0.004, 0.003}, {-0.003, 0.005}, {0.002, -0.006}};

    private final MockWebServer server = new MockWebServer();
    private final Map<Integer, JSONObject> bookings = new LinkedHashMap<>();
    private final List<JSONObject> favorites = new ArrayList<>();
    private final Map<String, JSONObject> addresses = new HashMap<>();
    private String smsCode;

    public BackEnd() {
        server.setDispatcher(this);
        try {
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The base URL of all three servers, without its last '/'. */
    public String getUrl() {
        String url = server.url("").toString();
        return url.substring(0, url.length() - 1);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String method = request.getMethod();
        String body = request.getBody().readUtf8();
        Map<String, String> form = form(body);
        try {
            if (path.endsWith("/protocol/openid-connect/token")) {
                return json(new JSONObject().put("access_token", UUID.randomUUID().toString()).put("expires_in", 300));
            }
            if (path.equals("/api/login")) {
                boolean known = !form.getOrDefault("username", "").isEmpty() && !form.getOrDefault("password", "").isEmpty();
                return json(known ? status(200) : status(401).put("statusMessage", "Identifiant ou mot de passe manquant"));
            }
            if (path.equals("/api/radar")) return json(taxis(url));
            if (path.equals("/api/available")) return json(new JSONArray().put(new JSONObject()
                    .put("id", 1).put("name", "Taxis Toulon").put("specificities", values(SPECIFICS[0]))));
            if (path.equals("/api/specifics")) return json(specifics());
            if (path.equals("/api/akoscb/config")) return json(new JSONObject());
            if (path.equals("/api/akoscb/user")) return json(new JSONObject().put("blocked", true).put("visiblesCards", new JSONArray()));
            if (path.equals("/api/akoscb/cards")) return json(new JSONArray());
            if (path.equals("/api/favorites") && method.equals("GET")) return json(new JSONArray(favorites));
            if (path.equals("/api/favorites")) {
                JSONObject favorite = new JSONObject(form).put("id", favorites.size() + 1);
                favorites.add(favorite);
                return json(favorite);
            }
            if (path.equals("/api/poi")) return json(new JSONArray());
            if (path.equals("/api/device/token")) return json(status(200));
            if (path.equals("/api/booking/estimate")) return json(estimate(new JSONObject(body)));
            if (path.equals("/api/booking") && method.equals("POST")) return json(book(new JSONObject(body)));
            if (path.equals("/api/booking/read") && url.queryParameter("id") != null) {
                JSONObject booking = bookings.get(Integer.valueOf(url.queryParameter("id")));
                return booking == null ? new MockResponse().setResponseCode(404) : json(trip(booking));
            }
            if (path.equals("/api/booking/read")) return json(new JSONObject().put("bookings", new JSONArray(bookings.values())));
            if (path.startsWith("/api/booking/") && path.endsWith("/cancel")) {
                Integer id = Integer.valueOf(path.split("/")[3]);
                return json(bookings.remove(id) != null ? status(200) : status(400).put("statusMessage", "Course inconnue"));
            }
            if (path.equals("/api/addresses")) {
                JSONObject address = new JSONObject(body).getJSONObject("parameters");
                String id = address.optString("id_client", String.valueOf(addresses.size() + 1));
                addresses.put(id, address.put("id_client", id));
                return json(new JSONObject().put("id", id));
            }
            if (path.equals("/api/account") && method.equals("DELETE")) {
                bookings.clear();
                favorites.clear();
                addresses.clear();
                return new MockResponse().setResponseCode(204);
            }
            if (path.equals("/api/sms/resend")) {
                smsCode = String.valueOf(1000 + (int) (Math.random() * 9000));
                System.out.println("BackEnd: code SMS pour " + form.get("phone") + " : " + smsCode);
                return json(status(200));
            }
            if (path.equals("/api/sms/check")) {
                boolean right = smsCode != null && smsCode.equals(form.get("smsCode"));
                return json(right ? status(200).put("statusMessage", "Code validé") : status(400).put("statusMessage", "Code incorrect"));
            }
        } catch (JSONException | NumberFormatException | DateTimeParseException e) {
            return new MockResponse().setResponseCode(400).setBody(e.getMessage());
        }
        return new MockResponse().setResponseCode(404);
    }

    private JSONArray taxis(HttpUrl url) throws JSONException {
        double latitude = Double.parseDouble(url.queryParameter("latitude"));
        double longitude = Double.parseDouble(url.queryParameter("longitude"));
        JSONArray taxis = new JSONArray();
        for (int i = 0; i < TAXIS.length; i++) {
            taxis.put(new JSONObject().put("cabId", String.valueOf(10 + i)).put("companyName", "Taxis Toulon")
                    .put("latitude", latitude + TAXIS[i][0]).put("longitude", longitude + TAXIS[i][1]));
        }
        return taxis;
    }

    private JSONObject specifics() throws JSONException {
        JSONObject list = new JSONObject();
        for (int i = 0; i < SPECIFICS.length; i++) list.put("spe" + (i + 1), new JSONObject().put("values", values(SPECIFICS[i])));
        return status(200).put("list", list)
                .put("settings", new JSONObject().put("estimatePrice", true).put("multiGroups", true).put("destinationRequired", false))
                .put("defaultPaymentOption", SPECIFICS[0][0][0]).put("defaultVehicleOption", SPECIFICS[1][0][0])
                .put("deferredOption", "").put("messageEndBooking", "Votre réservation est enregistrée.");
    }

    /** The fare of a trip: 2,60 € pick-up plus 2,12 € a kilometre as the crow flies, 8 € at least. */
    private JSONObject estimate(JSONObject trip) throws JSONException {
        double kilometres = distance(trip.getDouble("departureLatitude"), trip.getDouble("departureLongitude"),
                trip.getDouble("destinationLatitude"), trip.getDouble("destinationLongitude"));
        double price = Math.max(8, Math.round((2.6 + 2.12 * kilometres) * 100) / 100.0);
        return new JSONObject().put("price", price).put("priceId", UUID.randomUUID().toString());
    }

    /**
     * Keeps the booking it is sent; reading the bookings back gives it in the form the app reads. Its timestamp is the
     * time it is booked for: the date it was sent (Paris time), or else now.
     */
    private JSONObject book(JSONObject request) throws JSONException {
        JSONObject departure = request.getJSONObject("departure");
        String date = request.optString("date", null);
        long timestamp = date == null ? System.currentTimeMillis() : LocalDateTime.parse(date, DateTimeFormatter
                .ofPattern("yyyy-MM-dd HH:mm:ss")).atZone(ZoneId.of("Europe/Paris")).toInstant().toEpochMilli();
        int id = bookings.size() + 1;
        JSONArray specifics = request.optJSONArray("specifics");
        JSONArray ids = new JSONArray();
        for (int i = 0; specifics != null && i < specifics.length(); i++) ids.put(String.valueOf(specifics.get(i)));
        bookings.put(id, new JSONObject().put("id", id).put("axygestId", String.valueOf(id))
                .put("timestamp", timestamp)
                .put("number", departure.optString("number")).put("street", departure.optString("street"))
                .put("zipcode", departure.optString("zipcode")).put("city", departure.optString("city"))
                .put("departureLatitude", departure.optDouble("latitude")).put("departureLongitude", departure.optDouble("longitude"))
                .put("destination", request.optString("destination", null))
                .put("arraySpecificIds", ids).put("message", request.optString("message")));
        return new JSONObject().put("statusCode", "200").put("booking", new JSONObject().put("id", id));
    }

    /**
     * The booked trip as its taxi drives it: the first taxi on duty comes from its stand, a quarter of the way at
     * each reading, then waits at the departure (state 6, then 8); at the next reading the passenger is on board
     * (state 9), at the one after that the trip is over (state 10).
     */
    private JSONObject trip(JSONObject booking) throws JSONException {
        int readings = booking.optInt("readings") + 1;
        booking.put("readings", readings);
        double left = Math.max(0, 1 - readings / 4.0);
        double latitude = booking.getDouble("departureLatitude") + TAXIS[0][0] * left;
        double longitude = booking.getDouble("departureLongitude") + TAXIS[0][1] * left;
        double minutes = distance(latitude, longitude, booking.getDouble("departureLatitude"), booking.getDouble("departureLongitude")) * 2;
        return new JSONObject().put("taxi", "10").put("description", "Taxis Toulon").put("state", left > 0 ? 6 : Math.min(readings + 4, 10))
                .put("eta", String.valueOf(Math.round(minutes))).put("brand", "Peugeot").put("model", "508").put("color", "Blanc")
                .put("driverLatitude", latitude).put("driverLongitude", longitude);
    }

    private static double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLatitude = Math.toRadians(latitude2 - latitude1);
        double dLongitude = Math.toRadians(longitude2 - longitude1);
        double a = Math.pow(Math.sin(dLatitude / 2), 2) + Math.cos(Math.toRadians(latitude1))
                * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLongitude / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JSONArray values(String[][] values) throws JSONException {
        JSONArray array = new JSONArray();
        for (String[] value : values) array.put(new JSONObject().put("id", Integer.parseInt(value[0])).put("label", value[1]));
        return array;
    }

    private static JSONObject status(int code) throws JSONException {
        return new JSONObject().put("statusCode", code);
    }

    private static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        if (body.startsWith("{")) return form;
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return form;
    }
}
