// Stands in for the app's P+R REST backend (<base>/parkride/rest/v2/...): plain HTTP on loopback,
// with accounts, profiles, cars, T-mobilitat cards, services, history and the last device kept in memory.
package cat.amb.parcandride.server;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;

/**
 * Serves a JSON REST API on a random free loopback port, keeping users, their cars, T-mobilitat
 * cards, each user's running P+R service, past services and the last posted device in memory for
 * as long as the object lives. Each path under ROOT becomes a key such as "DELETE cars/{id}", and
 * handle either replays a reply queued by answerNext for that key or passes the key to route,
 * which finds the caller from the bearer token through the KeycloakServer and builds the reply
 * from the shared state. An Err carries the HTTP status and error code sent back, while any other
 * runtime failure becomes a 400 VAL001 reply. The replay-or-route step and the public helpers that
 * seed or inspect state (addAccount, expireService, setIssue, lastDevice and the like) lock the
 * same instance, so tests can change state between requests. Call start before the app connects,
 * and point the app at the port it returns.
 */
public class BackendServer {
    private static final String ROOT = "/parkride/rest/v2/";
    private static final DateTimeFormatter F = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The app reads every key, null ones included. */
    private static final Gson G = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String[] REASONS = {"Ja no faig servir el P+R", "He canviat de vehicle",
            "Problemes amb l'aplicació", "Altres motius"};

    record Zone(String code, String name, String description, String address, String zipCode,
                String timetable, double coordX, double coordY, int totalSpaces, int parked) {}

    static class U {
        final String id, email;
        String status = "SIGNING_UP", code, name = "", surname = "", dni, reason;
        LocalDateTime activated, deactivated;
        final List<JsonObject> cars = new ArrayList<>(), cards = new ArrayList<>();
        final List<Svc> hist = new ArrayList<>();
        Svc svc;
        U(String id, String email) { this.id = id; this.email = email; }
    }

    static class Svc {
        String id, plate, status, ticket = "NON_EXISTENT", ticketId, ticketType = "P+R", validator = "NON_EXISTENT";
        Zone zone;
        LocalDateTime start, exp, end;
        boolean issue;
        String state(LocalDateTime now) {
            return status != null ? status : now.isAfter(exp) ? "INCORRECT_EXPIRED" : "IN_PROGRESS";
        }
    }

    static class Err extends RuntimeException {
        final int st;
        final String code;
        Err(int st, String code, String message) { super(message); this.st = st; this.code = code; }
    }

    private final KeycloakServer keycloak;
    private final List<Zone> zones = List.of(
            new Zone("PR01", "Sant Boi de Llobregat", "Aparcament P+R al costat de l'estació de Sant Boi",
                    "Passeig de l'Estació, 2", "08830", "Obert 24 h, tots els dies", 2.0402, 41.3439, 180, 60),
            new Zone("PR02", "Cornellà de Llobregat", "Aparcament P+R amb connexió de metro i tramvia",
                    "Carrer del Tramvia, 15", "08940", "Obert 24 h, tots els dies", 2.0736, 41.3566, 120, 90),
            new Zone("PR03", "Sant Cugat del Vallès", "Aparcament P+R prop de l'estació de ferrocarril",
                    "Avinguda de l'Estació, 1", "08173", "De 5:00 a 1:00", 2.0863, 41.4739, 200, 40),
            new Zone("PR04", "Badalona", "Aparcament P+R a l'entrada nord de Badalona",
                    "Carrer de la Riera, 40", "08912", "Obert 24 h, tots els dies", 2.2468, 41.4502, 150, 140),
            new Zone("PR05", "Montcada i Reixac", "Aparcament P+R al costat de l'estació de Rodalies",
                    "Plaça de l'Estació, 3", "08110", "De 5:00 a 0:00", 2.1862, 41.4831, 90, 30));
    private final Map<String, U> users = new LinkedHashMap<>();
    private final Random rnd = new Random();
    private JsonObject lastDevice;
    private final Map<String, Object[]> answers = new HashMap<>();
    private String lastLog;
    private int seq;
    private HttpServer http;

    public BackendServer(KeycloakServer keycloak) { this.keycloak = keycloak; }

    public int start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext(ROOT, this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    /** The code last "sent by e-mail" to this address, or null once verified. */
    public synchronized String verificationCode(String email) { return user(email).code; }

    /** Makes the user's running service overrun its time, so it reads INCORRECT_EXPIRED. */
    public synchronized void expireService(String email) {
        Svc s = running(email);
        s.exp = LocalDateTime.now().withNano(0).minusMinutes(1);
        s.start = s.exp.minusHours(24);
    }

    /** Makes the user's running service carry an incident: an unauthorized transport ticket. */
    public synchronized void setIssue(String email) {
        Svc s = running(email);
        s.ticket = "UNAUTHORIZED";
        s.issue = true;
    }

    /** Adds a finished service (status CORRECT, INCORRECT_UNAUTHORIZED or INCORRECT_EXPIRED) to the history. */
    public synchronized void addHistory(String email, String zoneCode, String plate, String status,
                                        LocalDateTime start, LocalDateTime end) {
        Svc s = new Svc();
        s.id = next();
        s.zone = zones.stream().filter(z -> z.code.equals(zoneCode)).findFirst().orElseThrow();
        s.plate = plate;
        s.status = status;
        s.start = start.withNano(0);
        s.exp = s.start.plusHours(24);
        s.end = end.withNano(0);
        s.ticket = status.equals("INCORRECT_UNAUTHORIZED") ? "UNAUTHORIZED" : "AUTHORIZED";
        user(email).hist.add(s);
    }

    /** An active account with a complete profile and one car, as sign-up, its code and the wizard leave it. */
    public synchronized void addAccount(String email, String password, String dniNie, String plate) {
        U u = new U(next(), email);
        users.put(keycloak.createUser(email, password), u);
        u.status = "ACTIVE";
        u.activated = LocalDateTime.now().withNano(0);
        u.name = "Anna";
        u.surname = "Puig";
        u.dni = dniNie;
        JsonObject car = new JsonObject();
        car.addProperty("plate", plate);
        car.addProperty("brand", "Seat");
        car.addProperty("color", "Blau");
        u.cars.add(newCar(u, car));
    }

    /** Adds a car to the account, as POST cars does. */
    public synchronized void addCar(String email, String plate, String brand, String color) {
        JsonObject car = new JsonObject();
        car.addProperty("plate", plate);
        car.addProperty("brand", brand);
        car.addProperty("color", color);
        user(email).cars.add(newCar(user(email), car));
    }

    /** Adds a T-mobilitat card to the account, as POST tmobilitat does. */
    public synchronized void addCard(String email, String code) {
        JsonObject t = obj("id", next());
        t.addProperty("code", card(obj("code", code)));
        user(email).cards.add(t);
    }

    /** The last messageLogging the app posted to test/logging, or null. */
    public synchronized String lastLog() { return lastLog; }

    /** The reason sent with the account's deregistration, or null. */
    public synchronized String deactivationReason(String email) { return user(email).reason; }

    /** The last body posted to devices, plus "email" of the signed-in user (null when unknown). */
    public synchronized JsonObject lastDevice() { return lastDevice; }

    /** The next request to this route (e.g. "POST auth") is answered with this status and body instead. */
    public synchronized void answerNext(String route, int status, String body) { answers.put(route, new Object[] {status, body}); }

    private U user(String email) {
        U u = byEmail(email);
        if (u == null) throw new IllegalArgumentException("no account " + email);
        return u;
    }

    private Svc running(String email) {
        Svc s = user(email).svc;
        if (s == null) throw new IllegalStateException("no running service");
        return s;
    }

    private void handle(HttpExchange x) throws IOException {
        int st = 200;
        String out;
        try {
            String p = x.getRequestURI().getPath().substring(ROOT.length()).replaceAll("/+$", "");
            String id = p.substring(p.lastIndexOf('/') + 1);
            String key = x.getRequestMethod() + " " + p.replaceAll("^(cars|tmobilitat|users)/(?!own$)[^/]+$", "$1/{id}");
            JsonElement b = JsonParser.parseString(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                Object[] a = answers.remove(key);
                if (a != null) {
                    st = (Integer) a[0];
                    out = (String) a[1];
                } else out = G.toJson(route(key, id, x, b.isJsonObject() ? b.getAsJsonObject() : new JsonObject()));
            }
        } catch (Err e) {
            st = e.st;
            out = error(e);
        } catch (RuntimeException e) {
            st = 400;
            out = error(new Err(400, "VAL001", "Petició incorrecta"));
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(st, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    private static String error(Err e) {
        JsonObject o = new JsonObject();
        o.addProperty("message", e.getMessage());
        o.addProperty("code", e.code);
        o.addProperty("status", switch (e.st) {
            case 401 -> "UNAUTHORIZED";
            case 404 -> "NOT_FOUND";
            case 409 -> "CONFLICT";
            default -> "BAD_REQUEST";
        });
        return G.toJson(o);
    }

    private Object route(String key, String id, HttpExchange x, JsonObject b) {
        LocalDateTime now = LocalDateTime.now().withNano(0);
        U u;
        switch (key) {
            case "POST test/logging":
                lastLog = str(b, "messageLogging");
                return new JsonObject();
            case "POST auth":
                u = known(sub(x));
                if (u == null || u.status.equals("ACTIVE") && u.dni == null) throw noProfile();
                return account(u);
            case "POST signUp": {
                String email = str(b, "user"), pw = str(b, "password"), s;
                if (email == null || !email.contains("@") || pw == null) throw bad("Cal un correu i una contrasenya vàlids");
                try {
                    s = byEmail(email) == null ? keycloak.createUser(email, pw) : null;
                } catch (RuntimeException e) {
                    s = null;
                }
                if (s == null) throw new Err(409, "USR002", "Aquest correu ja està registrat");
                users.put(s, u = new U(next(), email));
                u.code = code();
                return account(u);
            }
            case "POST signUp/verifyCode":
                u = acct(x, b);
                if (u.code != null && !u.code.equals(str(b, "code")))
                    throw new Err(400, "COD001", "El codi de verificació no és correcte");
                u.code = null;
                if (u.status.equals("SIGNING_UP")) {
                    u.status = "ACTIVE";
                    u.activated = now;
                }
                return account(u);
            case "POST signUp/requestNewCode":
                u = acct(x, b);
                if (!u.status.equals("SIGNING_UP")) throw new Err(400, "COD002", "El compte ja està verificat");
                u.code = code();
                return account(u);
            case "POST signUp/completeProfile": {
                String s = sub(x);
                u = known(s);
                if (u != null && u.dni != null) throw new Err(409, "USR005", "El perfil ja està complet");
                if (u != null && !u.status.equals("ACTIVE")) throw new Err(400, "USR004", "Cal verificar el correu abans");
                String dni = nif(b, u);
                JsonObject car = newCar(u, b);
                if (u == null) {
                    users.put(s, u = new U(next(), keycloak.emailOf(s)));
                    u.status = "ACTIVE";
                    u.activated = now;
                }
                u.dni = dni;
                u.cars.add(car);
                return own(u, now);
            }
            case "GET users/own":
                return own(prof(x), now);
            case "PUT users":
                u = prof(x);
                if (b.has("dniNie")) u.dni = nif(b, u);
                if (str(b, "name") != null) u.name = str(b, "name");
                if (str(b, "surname") != null) u.surname = str(b, "surname");
                return own(u, now);
            case "DELETE users/{id}":
                u = prof(x);
                if (!u.id.equals(id)) throw new Err(404, "USR001", "Usuari no trobat");
                if (u.svc != null) throw new Err(409, "SRV001", "Cal finalitzar el servei P+R en curs");
                u.status = "DEACTIVATED";
                u.deactivated = now;
                u.reason = str(b, "deactivationReason");
                return own(u, now);
            case "GET config/deactivationReasons":
                return REASONS;
            case "GET cars": {
                u = prof(x);
                JsonArray a = new JsonArray();
                for (JsonObject c : u.cars) a.add(car(u, c, now));
                return a;
            }
            case "POST cars": {
                u = prof(x);
                JsonObject c = newCar(u, b);
                u.cars.add(c);
                return car(u, c, now);
            }
            case "PUT cars": {
                u = prof(x);
                JsonObject c = find(u.cars, str(b, "id"));
                for (String k : new String[] {"brand", "color"}) if (str(b, k) != null) c.addProperty(k, str(b, k));
                return car(u, c, now);
            }
            case "DELETE cars/{id}": {
                u = prof(x);
                JsonObject c = find(u.cars, id);
                if (u.svc != null && u.svc.plate.equals(plate(c))) throw new Err(409, "CAR003", "El vehicle té un servei P+R en curs");
                u.cars.remove(c);
                return c;
            }
            case "GET tmobilitat":
                return prof(x).cards;
            case "POST tmobilitat": {
                u = prof(x);
                JsonObject t = obj("id", next());
                t.addProperty("code", card(b));
                u.cards.add(t);
                return t;
            }
            case "DELETE tmobilitat/{id}": {
                u = prof(x);
                JsonObject t = find(u.cards, id);
                u.cards.remove(t);
                return t;
            }
            case "GET zones": {
                JsonArray a = new JsonArray();
                for (Zone z : zones) a.add(zone(z));
                return a;
            }
            case "POST zones/locate": {
                double lon = b.get("locateX").getAsDouble(), lat = b.get("locateY").getAsDouble(), k = Math.cos(Math.toRadians(lat));
                return zone(zones.stream().min(Comparator.comparingDouble(
                        z -> Math.pow((z.coordX - lon) * k, 2) + Math.pow(z.coordY - lat, 2))).orElseThrow());
            }
            case "GET userService":
                return status(prof(x), now);
            case "POST userService/startPRService": {
                u = prof(x);
                if (u.svc != null) throw new Err(409, "SRV001", "Ja tens un servei P+R en curs");
                Zone z = zones.stream().filter(k -> k.code.equals(str(b, "zoneCode"))).findFirst()
                        .orElseThrow(() -> new Err(404, "ZON001", "Zona P+R desconeguda"));
                String plate = norm(str(b, "plate"));
                if (u.cars.stream().noneMatch(c -> plate(c).equals(plate)))
                    throw new Err(404, "CAR002", "Aquest vehicle no està registrat al teu compte");
                Svc blk = block(u, plate, now);
                if (blk != null && blk.zone == z) throw new Err(409, "CAR004", blockMessage(blk));
                if (filled(z) >= z.totalSpaces) throw new Err(409, "ZON002", "La zona " + z.name + " és plena");
                Svc s = u.svc = new Svc();
                s.id = next();
                s.zone = z;
                s.plate = plate;
                s.start = now;
                s.exp = now.plusHours(24);
                if (!u.cards.isEmpty()) {
                    s.ticket = "AUTHORIZED";
                    s.ticketId = str(u.cards.get(0), "code");
                    s.ticketType = "T-mobilitat";
                    s.validator = "ACTIVE";
                }
                return obj("startMessage", "A partir d'aquest moment disposes de 24 h d'aparcament gratuït P+R a "
                        + z.name + ". Recorda validar el teu títol de transport.");
            }
            case "POST userService/stopPRService": {
                u = prof(x);
                Svc s = u.svc;
                if (s == null) throw new Err(404, "SRV002", "No tens cap servei P+R en curs");
                end(u, now.isAfter(s.exp) ? s.exp : now, now);
                return obj("stopMessage", switch (s.status) {
                    case "CORRECT" -> "Servei P+R finalitzat correctament. Gràcies!";
                    case "INCORRECT_UNAUTHORIZED" -> "Servei P+R finalitzat. El sistema ha registrat una incidència: "
                            + "no consta cap títol de transport autoritzat.";
                    default -> "Servei P+R finalitzat fora de temps. El sistema ha registrat una incidència.";
                });
            }
            case "POST userService/view":
                u = prof(x);
                if (u.svc != null) {
                    if (!now.isAfter(u.svc.exp)) throw new Err(409, "SRV003", "El servei P+R encara està en curs");
                    end(u, u.svc.exp, now);
                }
                return status(u, now);
            case "GET userService/history/paged": {
                u = prof(x);
                Map<String, String> q = new HashMap<>();
                String raw = x.getRequestURI().getRawQuery();
                for (String kv : raw == null ? new String[0] : raw.split("&"))
                    q.put(kv.replaceAll("=.*", ""), URLDecoder.decode(kv.replaceAll("^[^=]*=?", ""), StandardCharsets.UTF_8));
                List<Svc> all = new ArrayList<>(u.hist);
                if (u.svc != null) all.add(u.svc);
                all.sort(Comparator.comparing((Svc s) -> s.start).reversed());
                int n = Math.max(1, Integer.parseInt(q.getOrDefault("numPage", "1"))),
                        size = Math.max(1, Integer.parseInt(q.getOrDefault("pageSize", "10"))),
                        total = all.size(), pages = (total + size - 1) / size;
                JsonArray c = new JsonArray();
                for (int i = (n - 1) * size; i < Math.min(total, n * size); i++) c.add(entry(all.get(i), now));
                JsonObject p = new JsonObject();
                p.add("content", c);
                p.addProperty("number", n);
                p.addProperty("size", size);
                p.addProperty("totalPages", pages);
                p.addProperty("totalElements", total);
                p.addProperty("numberOfElements", c.size());
                p.addProperty("firstPage", n == 1);
                p.addProperty("hasNextPage", n < pages);
                p.addProperty("lastPage", n >= pages);
                p.addProperty("hasPreviousPage", n > 1);
                p.addProperty("hasContent", c.size() > 0);
                JsonObject o = new JsonObject();
                o.add("page", p);
                return o;
            }
            case "POST devices": {
                // A sign-up posts its device before any sign-in, so an unknown token is accepted here.
                String s = subOrNull(x);
                lastDevice = b.deepCopy();
                lastDevice.addProperty("email", s == null ? null : keycloak.emailOf(s));
                return new JsonObject();
            }
            default:
                throw new Err(404, "NOT_FOUND", "Recurs no trobat");
        }
    }

    private String subOrNull(HttpExchange x) {
        String h = x.getRequestHeaders().getFirst("Authorization");
        try {
            return h == null ? null : keycloak.subjectOf(h.replaceFirst("^(?i)bearer\\s+", ""));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String sub(HttpExchange x) {
        String s = subOrNull(x);
        if (s == null) throw new Err(401, "VAL006", "La sessió no és vàlida o ha caducat");
        return s;
    }

    /** The account of a signed-in subject, or null when it has none. */
    private U known(String sub) {
        U u = users.get(sub);
        if (u != null && u.status.equals("DEACTIVATED")) throw new Err(401, "USR003", "Aquest compte s'ha donat de baixa");
        return u;
    }

    private U prof(HttpExchange x) {
        U u = known(sub(x));
        if (u == null || u.dni == null) throw noProfile();
        return u;
    }

    /** The account named by the token when it has one, else by the body's e-mail. */
    private U acct(HttpExchange x, JsonObject b) {
        String s = subOrNull(x);
        U u = s == null ? null : known(s);
        if (u == null) u = byEmail(str(b, "email"));
        if (u == null) throw new Err(404, "USR001", "No hi ha cap compte amb aquest correu");
        return u;
    }

    private U byEmail(String email) {
        for (U u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    private static Err noProfile() { return new Err(404, "USR001", "L'usuari no té perfil P+R"); }

    private static Err bad(String message) { return new Err(400, "VAL001", message); }

    private String next() { return String.valueOf(++seq); }

    private String code() { return String.format("%06d", rnd.nextInt(1_000_000)); }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString().trim();
    }

    private static JsonObject obj(String k, String v) {
        JsonObject o = new JsonObject();
        o.addProperty(k, v);
        return o;
    }

    private static String f(LocalDateTime t) { return t == null ? null : t.format(F); }

    private static String norm(String plate) { return plate == null ? "" : plate.toUpperCase().replaceAll("[\\s-]", ""); }

    private static String plate(JsonObject car) { return str(car, "plate"); }

    private static JsonObject find(List<JsonObject> list, String id) {
        for (JsonObject o : list) if (str(o, "id").equals(id)) return o;
        throw new Err(404, "NOT_FOUND", "Element no trobat");
    }

    private String nif(JsonObject b, U self) {
        String d = str(b, "dniNie");
        if (d == null || d.isEmpty()) throw bad("Cal indicar el NIF/NIE");
        for (U o : users.values())
            if (o != self && d.equalsIgnoreCase(o.dni) && !o.status.equals("DEACTIVATED"))
                throw new Err(409, "AUT002", "Aquest NIF/NIE ja està registrat");
        return d.toUpperCase();
    }

    private JsonObject newCar(U u, JsonObject b) {
        String p = norm(str(b, "plate"));
        if (p.isEmpty()) throw bad("Cal indicar la matrícula");
        if (u != null && u.cars.stream().anyMatch(c -> plate(c).equals(p))) throw new Err(409, "CAR001", "Aquest vehicle ja està registrat");
        JsonObject c = new JsonObject();
        c.addProperty("id", next());
        c.addProperty("plate", p);
        c.addProperty("brand", str(b, "brand") == null ? "" : str(b, "brand"));
        c.addProperty("color", str(b, "color") == null ? "" : str(b, "color"));
        return c;
    }

    private String card(JsonObject b) {
        String code = str(b, "code") == null ? "" : str(b, "code").replaceAll("\\s+", "").toUpperCase();
        if (code.isEmpty()) throw bad("Cal indicar el codi de la T-mobilitat");
        for (U o : users.values())
            for (JsonObject t : o.cards)
                if (code.equals(str(t, "code"))) throw new Err(409, "TMB001", "Aquesta T-mobilitat ja està registrada");
        return code;
    }

    /** A car is kept out of a zone for 24 h after an incorrect service there: the latest such service, or null. */
    private static Svc block(U u, String plate, LocalDateTime now) {
        return u.hist.stream().filter(s -> s.plate.equals(plate) && s.status.startsWith("INCORRECT")
                && s.end.plusHours(24).isAfter(now)).max(Comparator.comparing((Svc s) -> s.end)).orElse(null);
    }

    private static String blockMessage(Svc s) {
        return "El vehicle " + s.plate + " no pot iniciar serveis P+R a la zona " + s.zone.name + " fins al "
                + s.end.plusHours(24).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")) + " per una incidència";
    }

    private static JsonObject car(U u, JsonObject c, LocalDateTime now) {
        Svc s = block(u, plate(c), now);
        JsonObject o = c.deepCopy();
        o.addProperty("blocked", s != null);
        o.addProperty("zoneCodeBlocked", s == null ? "" : s.zone.code);
        o.addProperty("blockMessage", s == null ? "" : blockMessage(s));
        return o;
    }

    private static JsonObject account(U u) {
        JsonObject o = obj("id", u.id);
        o.addProperty("email", u.email);
        o.addProperty("status", u.status);
        return o;
    }

    private static JsonObject own(U u, LocalDateTime now) {
        JsonObject o = account(u);
        o.addProperty("name", u.name);
        o.addProperty("surname", u.surname);
        o.addProperty("dniNie", u.dni);
        o.addProperty("activationDate", f(u.activated));
        o.addProperty("deactivationDate", f(u.deactivated));
        o.addProperty("deactivationReason", u.reason);
        o.addProperty("numIssues", u.hist.stream().filter(s -> s.status.startsWith("INCORRECT")).count());
        JsonArray cars = new JsonArray();
        int blocked = 0;
        for (JsonObject c : u.cars) {
            JsonObject car = car(u, c, now);
            blocked += car.get("blocked").getAsBoolean() ? 1 : 0;
            cars.add(car);
        }
        o.addProperty("numBlocked", blocked);
        o.add("cars", cars);
        return o;
    }

    private void end(U u, LocalDateTime at, LocalDateTime now) {
        Svc s = u.svc;
        s.status = now.isAfter(s.exp) ? "INCORRECT_EXPIRED" : s.issue ? "INCORRECT_UNAUTHORIZED" : "CORRECT";
        s.end = at;
        u.hist.add(s);
        u.svc = null;
    }

    private long filled(Zone z) {
        return z.parked + users.values().stream().filter(u -> u.svc != null && u.svc.zone == z).count();
    }

    private JsonObject zone(Zone z) {
        JsonObject o = G.toJsonTree(z).getAsJsonObject();
        o.remove("parked");
        long filled = filled(z);
        o.addProperty("filledSpaces", filled);
        o.addProperty("occupancyRate", filled * 10 < z.totalSpaces * 5L ? "LOW" : filled * 10 < z.totalSpaces * 8L ? "MEDIUM" : "HIGH");
        return o;
    }

    private static JsonObject status(U u, LocalDateTime now) {
        Svc s = u.svc;
        boolean on = s != null;
        JsonObject o = obj("queryDate", f(now));
        o.addProperty("serviceStatus", on ? s.state(now) : "NOT_STARTED");
        o.addProperty("serviceId", on ? s.id : null);
        o.addProperty("servicePlate", on ? s.plate : null);
        o.addProperty("serviceStartDate", on ? f(s.start) : null);
        o.addProperty("serviceExpirationDate", on ? f(s.exp) : null);
        o.addProperty("ticketStatus", on ? s.ticket : "NON_EXISTENT");
        o.addProperty("ticketId", on ? s.ticketId : null);
        o.addProperty("ticketType", on ? s.ticketType : null);
        o.addProperty("ticketExpirationDate", on ? f(s.exp) : null);
        o.addProperty("validatorStatus", on ? s.validator : "NON_EXISTENT");
        o.addProperty("issue", on && s.issue);
        return o;
    }

    private static JsonObject entry(Svc s, LocalDateTime now) {
        JsonObject o = obj("id", s.id);
        o.addProperty("queryDate", f(now));
        o.addProperty("startDate", f(s.start));
        o.addProperty("endDate", f(s.end));
        o.addProperty("expirationDate", f(s.exp));
        o.addProperty("zoneName", s.zone.name);
        o.addProperty("status", s.state(now));
        o.addProperty("ticketStatus", s.ticket);
        o.addProperty("plate", s.plate);
        return o;
    }
}
