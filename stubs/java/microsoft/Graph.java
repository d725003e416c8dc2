// Stand-in for Microsoft's login.microsoftonline.com and graph.microsoft.com: this part is Graph
// v1.0, serving the users, groups and directory roles of stubs/microsoft/directory.json, their
// memberships and photos, with $filter, $select, $top, $count and paging by @odata.nextLink, as the
// Azure AD plug-in's Graph SDK calls ask.
package microsoft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Graph {

    private static final String BASE = "https://graph.microsoft.com/v1.0";
    /** What Graph returns for a user when no $select is given. */
    private static final List<String> USER_DEFAULT_PROPERTIES = List.of("businessPhones", "displayName",
            "givenName", "jobTitle", "mail", "mobilePhone", "officeLocation", "preferredLanguage", "surname",
            "userPrincipalName", "id");

    private final MicrosoftStandIn standIn;
    private final Path photos;
    private final int maxPageSize;
    /** collection name (users, groups, directoryRoles) -> its objects in data order */
    private final Map<String, List<JsonObject>> collections = new LinkedHashMap<>();
    private final Map<String, JsonObject> byId = new HashMap<>();
    private final Map<String, List<String>> members = new HashMap<>();

    Graph(MicrosoftStandIn standIn, JsonObject directory, Path photos) {
        this.standIn = standIn;
        this.photos = photos;
        this.maxPageSize = directory.has("maxPageSize") ? directory.get("maxPageSize").getAsInt() : 100;
        load(directory, "users", "#microsoft.graph.user");
        load(directory, "groups", "#microsoft.graph.group");
        load(directory, "directoryRoles", "#microsoft.graph.directoryRole");
    }

    private void load(JsonObject directory, String name, String odataType) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : directory.getAsJsonArray(name)) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            JsonElement m = o.remove("members");
            List<String> ids = new ArrayList<>();
            if (m != null) {
                m.getAsJsonArray().forEach(id -> ids.add(id.getAsString()));
            }
            JsonObject typed = new JsonObject();
            typed.addProperty("@odata.type", odataType);
            o.entrySet().forEach(p -> typed.add(p.getKey(), p.getValue()));
            String id = typed.get("id").getAsString();
            members.put(id, ids);
            byId.put(id, typed);
            list.add(typed);
        }
        collections.put(name, list);
    }

    List<JsonObject> users() {
        return collections.get("users");
    }

    void handle(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7) || auth.length() <= 7) {
            error(ex, 401, "InvalidAuthenticationToken", "Access token is empty.");
            return;
        }
        if (!standIn.login.isAccessToken(auth.substring(7).trim())) {
            error(ex, 401, "InvalidAuthenticationToken", "Access token validation failure. Invalid audience or token.");
            return;
        }
        if (!ex.getRequestMethod().equals("GET")) {
            error(ex, 405, "Request_BadRequest", "The stand-in answers GET requests only.");
            return;
        }
        if (!path.startsWith("/v1.0/")) {
            error(ex, 400, "BadRequest", "Invalid version: " + path);
            return;
        }
        String[] segs = path.substring("/v1.0/".length()).split("/");
        for (int i = 0; i < segs.length; i++) {
            segs[i] = URLDecoder.decode(segs[i], StandardCharsets.UTF_8);
        }
        String collection = collections.keySet().stream().filter(c -> c.equalsIgnoreCase(segs[0])).findFirst().orElse(null);
        if (collection == null) {
            error(ex, 400, "BadRequest", "Resource not found for the segment '" + segs[0] + "'.");
            return;
        }
        try {
            if (segs.length == 1) {
                list(ex, collection, collections.get(collection), query);
                return;
            }
            JsonObject object = find(collection, segs[1]);
            if (object == null) {
                error(ex, 404, "Request_ResourceNotFound", "Resource '" + segs[1]
                        + "' does not exist or one of its queried reference-property objects are not present.");
                return;
            }
            String id = object.get("id").getAsString();
            if (segs.length == 2) {
                JsonObject out = select(object, query.get("$select"));
                JsonObject body = new JsonObject();
                body.addProperty("@odata.context", BASE + "/$metadata#" + collection + selectSuffix(query) + "/$entity");
                out.entrySet().forEach(p -> body.add(p.getKey(), p.getValue()));
                MicrosoftStandIn.json(ex, 200, body);
                return;
            }
            String nav = segs[2];
            if (nav.equals("photo") && !collection.equals("directoryRoles")
                    && (segs.length == 3 || (segs.length == 4 && segs[3].equals("$value")))) {
                photo(ex, collection, id, segs.length == 4);
                return;
            }
            List<String> related = switch (nav) {
                case "members" -> members.getOrDefault(id, List.of());
                case "transitiveMembers" -> transitiveMembers(id);
                case "transitiveMemberOf" -> transitiveMemberOf(id);
                default -> null;
            };
            if (related == null || segs.length > 4) {
                error(ex, 400, "BadRequest", "Resource not found for the segment '" + nav + "'.");
                return;
            }
            List<JsonObject> objects = new ArrayList<>();
            related.forEach(r -> objects.add(byId.get(r)));
            if (segs.length == 4) {
                // a type cast segment such as microsoft.graph.group keeps the objects of that type
                String type = "#" + segs[3];
                objects.removeIf(o -> !o.get("@odata.type").getAsString().equalsIgnoreCase(type));
            }
            list(ex, "directoryObjects", objects, query);
        } catch (IllegalArgumentException e) {
            error(ex, 400, "Request_UnsupportedQuery", e.getMessage());
        }
    }

    private JsonObject find(String collection, String key) {
        for (JsonObject o : collections.get(collection)) {
            if (o.get("id").getAsString().equalsIgnoreCase(key) || (collection.equals("users")
                    && key.equalsIgnoreCase(string(o.get("userPrincipalName"))))) {
                return o;
            }
        }
        return null;
    }

    /** A list of objects, filtered, counted, paged and trimmed as the query options ask. */
    private void list(HttpExchange ex, String context, List<JsonObject> objects, Map<String, String> query) {
        List<JsonObject> hits = objects;
        if (query.get("$filter") != null) {
            Predicate<JsonObject> filter = new Filter(query.get("$filter")).parse();
            hits = objects.stream().filter(filter).toList();
        }
        int top = query.get("$top") == null ? 100 : parseInt(query.get("$top"), "$top");
        if (top < 1 || top > 999) {
            throw new IllegalArgumentException("Invalid page size specified: '" + top + "'. Must be between 1 and 999 inclusive.");
        }
        int skip = query.get("$skiptoken") == null ? 0 : parseInt(query.get("$skiptoken"), "$skiptoken");
        int end = Math.min(hits.size(), skip + Math.min(top, maxPageSize));
        JsonObject body = new JsonObject();
        body.addProperty("@odata.context", BASE + "/$metadata#" + context + selectSuffix(query));
        if ("true".equalsIgnoreCase(query.get("$count"))) {
            body.addProperty("@odata.count", hits.size());
        }
        if (end < hits.size()) {
            body.addProperty("@odata.nextLink", nextLink(ex, end));
        }
        JsonArray value = new JsonArray();
        for (JsonObject o : hits.subList(Math.min(skip, end), end)) {
            value.add(select(o, query.get("$select")));
        }
        body.add("value", value);
        MicrosoftStandIn.json(ex, 200, body);
    }

    private static int parseInt(String value, String option) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid value '" + value + "' for " + option + ".");
        }
    }

    /** The same request with $skiptoken set to where the next page starts. */
    private static String nextLink(HttpExchange ex, int next) {
        StringBuilder url = new StringBuilder(BASE.replace("/v1.0", "")).append(ex.getRequestURI().getRawPath()).append('?');
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String name = URLDecoder.decode(pair.split("=", 2)[0], StandardCharsets.UTF_8);
            if (!pair.isEmpty() && !name.equals("$skiptoken")) {
                url.append(pair).append('&');
            }
        }
        return url.append("%24skiptoken=").append(next).toString();
    }

    private static String selectSuffix(Map<String, String> query) {
        return query.get("$select") == null ? "" : "(" + query.get("$select") + ")";
    }

    /** $select keeps the named properties the object has (names are matched without case). */
    private static JsonObject select(JsonObject o, String select) {
        JsonObject out = new JsonObject();
        out.add("@odata.type", o.get("@odata.type"));
        List<String> names;
        if (select != null) {
            names = List.of(select.split(","));
        } else if (o.get("@odata.type").getAsString().endsWith(".user")) {
            names = USER_DEFAULT_PROPERTIES;
        } else {
            names = new ArrayList<>(o.keySet());
        }
        for (String name : names) {
            String key = property(o, name.trim());
            if (key != null) {
                out.add(key, o.get(key));
            }
        }
        return out;
    }

    private static String property(JsonObject o, String name) {
        return o.keySet().stream().filter(k -> k.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private static String string(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // --- memberships ---

    /** Members, and members of member groups, each once. */
    private List<String> transitiveMembers(String id) {
        Set<String> seen = new LinkedHashSet<>();
        ArrayDeque<String> todo = new ArrayDeque<>(members.getOrDefault(id, List.of()));
        while (!todo.isEmpty()) {
            String m = todo.poll();
            if (seen.add(m)) {
                todo.addAll(members.getOrDefault(m, List.of()));
            }
        }
        seen.remove(id);
        return new ArrayList<>(seen);
    }

    /** Groups and roles (in data order) that list one of the ids as a member. */
    private List<String> memberOf(Set<String> ids) {
        List<String> result = new ArrayList<>();
        for (String collection : List.of("groups", "directoryRoles")) {
            for (JsonObject o : collections.get(collection)) {
                String id = o.get("id").getAsString();
                if (members.get(id).stream().anyMatch(ids::contains)) {
                    result.add(id);
                }
            }
        }
        return result;
    }

    /** Groups the object is in directly or through nested groups, and roles of it or of those groups. */
    private List<String> transitiveMemberOf(String id) {
        Set<String> reached = new LinkedHashSet<>(Set.of(id));
        int size;
        do {
            size = reached.size();
            reached.addAll(memberOf(reached));
        } while (reached.size() > size);
        List<String> result = memberOf(reached);
        result.remove(id);
        return result;
    }

    // --- photos ---

    /** The photo's metadata, or with value its bytes; 404 where the object has no photo file. */
    private void photo(HttpExchange ex, String collection, String id, boolean value) throws IOException {
        Path file = null;
        for (String ext : List.of(".jpg", ".png")) {
            if (Files.isRegularFile(photos.resolve(id + ext))) {
                file = photos.resolve(id + ext);
            }
        }
        if (file == null) {
            error(ex, 404, "ImageNotFound", "The photo wasn't found.");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        String contentType = file.toString().endsWith(".png") ? "image/png" : "image/jpeg";
        if (value) {
            MicrosoftStandIn.send(ex, 200, contentType, bytes);
            return;
        }
        var image = ImageIO.read(file.toFile());
        JsonObject body = new JsonObject();
        body.addProperty("@odata.context", BASE + "/$metadata#" + collection + "('" + id + "')/photo/$entity");
        body.addProperty("@odata.mediaContentType", contentType);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            body.addProperty("@odata.mediaEtag", "W/\"" + HexFormat.of().formatHex(digest) + "\"");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        body.addProperty("id", "default");
        body.addProperty("height", image.getHeight());
        body.addProperty("width", image.getWidth());
        MicrosoftStandIn.json(ex, 200, body);
    }

    /** Graph's error shape: {"error": {"code", "message", "innerError"}}. */
    static void error(HttpExchange ex, int status, String code, String message) {
        JsonObject inner = new JsonObject();
        inner.addProperty("date", java.time.Instant.now().toString());
        inner.addProperty("request-id", java.util.UUID.randomUUID().toString());
        String clientRequestId = ex.getRequestHeaders().getFirst("client-request-id");
        if (clientRequestId != null) {
            inner.addProperty("client-request-id", clientRequestId);
        }
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("innerError", inner);
        JsonObject body = new JsonObject();
        body.add("error", error);
        MicrosoftStandIn.json(ex, status, body);
    }

    /**
     * The OData $filter forms the plug-in writes: startswith(p,'v'), p eq 'v' (also ne, and
     * true/false/null), p/any(x:...) over a multi-valued property, not, parentheses, joined with
     * and/or. Keywords and string comparisons ignore case, as Graph's do for directory objects.
     */
    private static final class Filter {
        private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|[(),:]|[^\\s(),:']+)");
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        private interface Cond {
            boolean test(JsonObject o, Map<String, JsonElement> vars);
        }

        Filter(String text) {
            Matcher m = TOKEN.matcher(text);
            int at = 0;
            while (m.find() && m.start() == at) {
                tokens.add(m.group(1));
                at = m.end();
            }
            if (!text.substring(at).isBlank()) {
                throw new IllegalArgumentException("Invalid filter clause: syntax error at position " + at + " in '" + text + "'.");
            }
        }

        Predicate<JsonObject> parse() {
            Cond c = or();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("Invalid filter clause: unexpected '" + tokens.get(pos) + "'.");
            }
            return o -> c.test(o, Map.of());
        }

        private Cond or() {
            Cond left = and();
            while (accept("or")) {
                Cond l = left, r = and();
                left = (o, v) -> l.test(o, v) || r.test(o, v);
            }
            return left;
        }

        private Cond and() {
            Cond left = unary();
            while (accept("and")) {
                Cond l = left, r = unary();
                left = (o, v) -> l.test(o, v) && r.test(o, v);
            }
            return left;
        }

        private Cond unary() {
            if (accept("not")) {
                Cond c = unary();
                return (o, v) -> !c.test(o, v);
            }
            if (accept("(")) {
                Cond c = or();
                expect(")");
                return c;
            }
            String name = next();
            if (name.equalsIgnoreCase("startswith") && accept("(")) {
                String operand = next();
                expect(",");
                JsonElement prefix = literal();
                expect(")");
                return (o, v) -> {
                    String s = string(value(o, v, operand));
                    String p = string(prefix);
                    return s != null && p != null && s.regionMatches(true, 0, p, 0, p.length());
                };
            }
            if (name.toLowerCase(Locale.ROOT).endsWith("/any") && accept("(")) {
                String collection = name.substring(0, name.length() - 4);
                String var = next();
                expect(":");
                Cond c = or();
                expect(")");
                return (o, v) -> {
                    JsonElement items = value(o, v, collection);
                    if (items == null || !items.isJsonArray()) {
                        return false;
                    }
                    for (JsonElement item : items.getAsJsonArray()) {
                        Map<String, JsonElement> inner = new HashMap<>(v);
                        inner.put(var, item);
                        if (c.test(o, inner)) {
                            return true;
                        }
                    }
                    return false;
                };
            }
            String op = next().toLowerCase(Locale.ROOT);
            if (!op.equals("eq") && !op.equals("ne")) {
                throw new IllegalArgumentException("Invalid filter clause: unsupported operator '" + op + "'.");
            }
            JsonElement literal = literal();
            boolean eq = op.equals("eq");
            return (o, v) -> equal(value(o, v, name), literal) == eq;
        }

        private static boolean equal(JsonElement a, JsonElement b) {
            boolean aNull = a == null || a.isJsonNull(), bNull = b == null || b.isJsonNull();
            if (aNull || bNull) {
                return aNull && bNull;
            }
            if (!a.isJsonPrimitive() || !b.isJsonPrimitive()) {
                return false;
            }
            return a.getAsString().equalsIgnoreCase(b.getAsString());
        }

        /** A lambda variable, else a property of the object (absent properties are null). */
        private static JsonElement value(JsonObject o, Map<String, JsonElement> vars, String name) {
            if (vars.containsKey(name)) {
                return vars.get(name);
            }
            String key = property(o, name);
            return key == null ? null : o.get(key);
        }

        private JsonElement literal() {
            String t = next();
            if (t.startsWith("'")) {
                return new JsonPrimitive(t.substring(1, t.length() - 1).replace("''", "'"));
            }
            switch (t.toLowerCase(Locale.ROOT)) {
                case "true": return new JsonPrimitive(true);
                case "false": return new JsonPrimitive(false);
                case "null": return com.google.gson.JsonNull.INSTANCE;
                default:
                    if (t.matches("-?\\d+(\\.\\d+)?")) {
                        return new JsonPrimitive(t);
                    }
                    throw new IllegalArgumentException("Invalid filter clause: '" + t + "' is not a literal.");
            }
        }

        private boolean accept(String word) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String word) {
            if (!accept(word)) {
                throw new IllegalArgumentException("Invalid filter clause: expected '" + word + "' at "
                        + (pos < tokens.size() ? "'" + tokens.get(pos) + "'" : "the end") + ".");
            }
        }

        private String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("Invalid filter clause: unexpected end.");
            }
            return tokens.get(pos++);
        }
    }
}
