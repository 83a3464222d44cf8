// Stand-in for the app's API server, which can't be had here: a small working replacement on the
// JDK's HTTP server, with its state in memory and its configuration loaded from data.json beside
// this file. It serves every path that the app's R.string.Api_* strings name under ApiUrl, plus
// DocsUrl + Doc_AppRates, the Url_* pages and the payment provider's pages (see Transfers), reading
// those strings from the app's own src/main/res/values/strings.xml so that both always agree.
//
// Transport as the client sends it: GETs carry "simba" or the signed nonce/userID/signature
// headers; PUT/POST/DELETE bodies are the form fields request, key and iv (the JSON map encrypted
// with AES-256-CBC under a fresh key, that key wrapped with this server's RSA public key).
//
// Run on its own: mvn -q test-compile exec:java -Dexec.mainClass=standin.ApiServer -Dexec.classpathScope=test
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {

    /** A request as a handler sees it. */
    public static class Call {
        public String method;
        public String name;
        public Map<String, String> headers = new HashMap<>();
        /** The decrypted JSON map of a PUT/POST/DELETE; null when the body could not be decrypted. */
        public Map<String, String> body = new HashMap<>();
        /** The body as sent, and the query string of the URL ("" when none), for the pages outside the API. */
        public String raw = "", query = "";
        /** The signed-in user of a signed request, else null. */
        public Accounts.Account user;

        public String get(String key) {
            String value = body == null ? null : body.get(key);
            return value == null ? "" : value.trim();
        }
    }

    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Pattern STRING = Pattern.compile("<string name=\"([A-Za-z0-9_]+)\"[^>]*>([^<]*)</string>");

    public final JsonObject data;
    public final Map<String, String> strings;
    public final String startedAt;
    public final Accounts accounts;
    public final Recipients recipients;
    public final Cards cards;
    public final Transfers transfers;
    public final Identity identity;
    public final Support support;

    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Boolean> signedOnly = new HashMap<>();
    /** Routes outside the API (pages): their bodies and queries are plain forms, not encrypted. */
    private final Set<String> pages = new HashSet<>();
    private final KeyPair keyPair;
    private final HttpServer http;
    private final String apiPath;

    public ApiServer(Path projectDir) throws Exception {
        strings = ReadStrings(projectDir.resolve("src/main/res/values/strings.xml"));
        try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(projectDir.resolve("stubs/server/standin/data.json")), StandardCharsets.UTF_8)) {
            data = GSON.fromJson(reader, JsonObject.class);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.0000000+0000'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        startedAt = format.format(new Date());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();

        URI api = URI.create(strings.get("ApiUrl"));
        apiPath = api.getPath();
        http = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
        http.createContext("/", this::Serve);

        Config.Register(this);
        accounts = new Accounts(this);
        recipients = new Recipients(this);
        cards = new Cards(this);
        transfers = new Transfers(this);
        identity = new Identity(this);
        support = new Support(this);
    }

    public static ApiServer Start() throws Exception {
        ApiServer server = new ApiServer(Paths.get("").toAbsolutePath());
        server.http.start();
        return server;
    }

    public void Stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = Start();
        System.out.println("API stand-in listening at " + server.strings.get("ApiUrl"));
    }

    /** Registers a handler for METHOD on the path that the string Api_name names; signed calls only when signed is true. */
    public void Route(String method, String name, boolean signed, Handler handler) {
        routes.put(method + " " + apiPath + strings.get(name), handler);
        signedOnly.put(method + " " + apiPath + strings.get(name), signed);
    }

    /** Registers a handler for a GET of a whole URL outside the API (documents and pages). */
    public void RouteUrl(String url, Handler handler) {
        RouteUrl("GET", url, handler);
    }

    /** Registers a handler for METHOD on a whole URL outside the API; it reads the query and form fields. */
    public void RouteUrl(String method, String url, Handler handler) {
        String key = method + " " + URI.create(url).getPath();
        routes.put(key, handler);
        signedOnly.put(key, false);
        pages.add(key);
    }

    /** What a real server would text or e-mail: printed, and kept per address by Accounts. */
    void Send(String address, String text) {
        System.out.println("[API stand-in] to " + address + ": " + text);
    }

    public JsonObject PublicKey() {
        RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
        JsonObject parameters = new JsonObject();
        parameters.addProperty("modulus", Unsigned(key.getModulus()));
        parameters.addProperty("exponent", Unsigned(key.getPublicExponent()));
        JsonObject publicKey = new JsonObject();
        publicKey.add("rsaParameters", parameters);
        return publicKey;
    }

    private static String Unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        int start = (bytes.length > 1 && bytes[0] == 0) ? 1 : 0;
        byte[] magnitude = new byte[bytes.length - start];
        System.arraycopy(bytes, start, magnitude, 0, magnitude.length);
        return Base64.getEncoder().encodeToString(magnitude);
    }

    private synchronized void Serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply = "";
        try {
            String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            Handler handler = routes.get(key);
            if (handler == null) {
                status = 404;
            } else {
                Call call = new Call();
                call.method = exchange.getRequestMethod();
                call.name = exchange.getRequestURI().getPath();
                for (String header : exchange.getRequestHeaders().keySet()) {
                    call.headers.put(header.toLowerCase(), exchange.getRequestHeaders().getFirst(header));
                }
                call.query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
                if (!call.method.equals("GET")) {
                    call.raw = ReadAll(exchange.getRequestBody());
                }
                if (pages.contains(key)) {
                    call.body = String.valueOf(call.headers.get("content-type")).startsWith("multipart/") ? new HashMap<>() : Form(call.raw);
                    call.body.putAll(Form(exchange.getRequestURI().getRawQuery()));
                } else if (!call.method.equals("GET")) {
                    call.body = Decrypt(call.raw);
                }
                call.user = Authenticate(call.headers);
                if (call.headers.containsKey("signature") && call.user == null
                        || signedOnly.get(key) && call.user == null) {
                    status = 401;
                } else {
                    Object result = handler.handle(call);
                    reply = result instanceof String ? (String) result : GSON.toJson(result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The signed headers: hex SHA-256 of nonce + userID + the user's current token. */
    private Accounts.Account Authenticate(Map<String, String> headers) throws Exception {
        String nonce = headers.get("nonce"), userID = headers.get("userid"), signature = headers.get("signature");
        if (nonce == null || userID == null || signature == null) {
            return null;
        }
        Accounts.Account account = accounts.ById(Integer.parseInt(userID));
        if (account == null || account.token == null) {
            return null;
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((nonce + userID + account.token).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equals(signature) ? account : null;
    }

    /** The fields of a url-encoded form or query (none for null). */
    private static Map<String, String> Form(String form) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private Map<String, String> Decrypt(String form) {
        try {
            Map<String, String> fields = Form(form);
            Base64.Decoder base64 = Base64.getMimeDecoder();
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            byte[] aesKey = rsa.doFinal(base64.decode(fields.get("key")));
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(base64.decode(fields.get("iv"))));
            String json = new String(aes.doFinal(base64.decode(fields.get("request"))), StandardCharsets.UTF_8);
            Map<String, String> body = GSON.fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
            return body == null ? new HashMap<>() : body;
        } catch (Exception e) {
            return null;
        }
    }

    private static String ReadAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static Map<String, String> ReadStrings(Path file) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        Matcher matcher = STRING.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        while (matcher.find()) {
            values.put(matcher.group(1), matcher.group(2));
        }
        return values;
    }

    /** A reply carrying only a message, the server's way of refusing a request. */
    public static JsonObject Message(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("message", message);
        return reply;
    }

    /** A reply with a status and a message, for the calls that the client judges by status. */
    public static JsonObject Status(int status, String message) {
        JsonObject reply = Message(message);
        reply.addProperty("status", status);
        return reply;
    }

    /** The first record of the list whose field has this value (ignoring case), or null. */
    public static JsonObject Find(JsonArray list, String field, String value) {
        for (JsonElement record : list) {
            if (record.getAsJsonObject().get(field).getAsString().equalsIgnoreCase(value)) {
                return record.getAsJsonObject();
            }
        }
        return null;
    }

    public static JsonObject With(String name, JsonElement value) {
        JsonObject reply = new JsonObject();
        reply.add(name, value);
        return reply;
    }
}
