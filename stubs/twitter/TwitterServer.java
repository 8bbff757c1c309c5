// Stand-in for Twitter, which can't be had here: a small working replacement, started in-process
// by the tests and the launch example. It answers the calls that twitter4j 2.1.11 makes for the
// app: an OAuth request token, its trade for an access token (there is no browser step, so each
// request token counts as approved by a new account), the account check and the status update. It
// issues its own tokens, accepts only those, and keeps each posted status for its account.
package twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterServer {

    public static class Account {
        public final int id;
        public final String screenName;
        public final List<String> statuses = new ArrayList<>();

        Account(int id) { this.id = id; screenName = "listener" + id; }
    }

    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> requestTokens = new HashMap<>(); // token -> secret
    private final Map<String, Account> accounts = new HashMap<>();     // access token -> account
    private int nextId = 1;
    private long nextStatusId = 1;

    public TwitterServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

    public void stop() { server.stop(0); }

    /** The account that an access token was issued for, or null. */
    public synchronized Account account(String accessToken) { return accounts.get(accessToken); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Only the oauth_token is read from the Authorization header, so the consumer key,
            // signature, nonce and timestamp go unchecked, where Twitter refuses a request whose
            // OAuth signature does not verify.
            Matcher m = TOKEN.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            String token = m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
            Map<String, String> form = new HashMap<>();
            for (String part : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0)
                    form.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String path = ex.getRequestURI().getPath(), answer;
            boolean post = "POST".equals(ex.getRequestMethod());
            synchronized (this) {
                Account account = accounts.get(token);
                if (post && path.equals("/oauth/request_token"))
                    answer = requestToken();
                else if (post && path.equals("/oauth/access_token"))
                    answer = accessToken(token);
                else if (path.equals("/1/account/settings.json"))
                    answer = account == null ? null : settings(account);
                else if (post && path.equals("/1/statuses/update.json"))
                    answer = account == null ? null : status(account, form.get("status"));
                else
                    answer = "";
            }
            if (answer == null)
                send(ex, 401, "{\"error\":\"Could not authenticate you.\",\"request\":\"" + path + "\"}");
            else if (answer.isEmpty())
                send(ex, 404, "{\"error\":\"Not found\",\"request\":\"" + path + "\"}");
            else
                send(ex, 200, answer);
        } catch (JSONException e) {
            send(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private String requestToken() {
        String token = hex(), secret = hex();
        requestTokens.put(token, secret);
        return "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true";
    }

    /** A request token is traded once; the access token is new, and so is its account. */
    private String accessToken(String requestToken) {
        // No oauth_verifier is asked for or checked here, where Twitter wants one before it trades
        // a request token.
        if (requestTokens.remove(requestToken) == null)
            return null;
        Account account = new Account(nextId++);
        String token = account.id + "-" + hex(), secret = hex();
        accounts.put(token, account);
        return "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=" + account.id
                + "&screen_name=" + account.screenName;
    }

    private static String settings(Account account) throws JSONException {
        JSONObject sleep = new JSONObject().put("enabled", false).put("start_time", JSONObject.NULL).put("end_time", JSONObject.NULL);
        return new JSONObject().put("screen_name", account.screenName).put("sleep_time", sleep)
                .put("geo_enabled", false).toString();
    }

    /**
     * Any text is stored, a missing one as null and a repeat of an earlier status too, where
     * Twitter refuses a duplicate status; the answer also lacks the user object that Twitter
     * returns with a status.
     */
    private String status(Account account, String text) throws JSONException {
        account.statuses.add(text);
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy", Locale.ENGLISH);
        return new JSONObject().put("id", nextStatusId++).put("text", text).put("created_at", format.format(new Date()))
                .put("truncated", false).put("favorited", false).toString();
    }

    private String hex() { return new BigInteger(80, random).toString(16); }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

}
