/*
 * Stand-in for the Trackbook online track service at api.service.example, which can't be had
 * here. It speaks what the app sends and reads:
 * - POST /public/login {"email", "password", "agent", "lng"} (util/LoginClickListener) answers
 *   {"mToken"} (util.Dialog.TrackbookLogin); a wrong password is refused with HTTP 401 and
 *   {"mMsg"}, the message the login dialog shows. The service has no sign-up page the app could
 *   reach, so the first login with an e-mail creates its account with that password.
 * - the JSON protocol of preference/TrackbookState on /trackbook, with the token as "Bearer":
 *   GET /items, POST /tracks and /waypoints (create), POST /tracks/{id} and /waypoints/{id}
 *   (update), POST /tracks/{id}/delete and /waypoints/{id}/delete.
 * The accounts, tracks and waypoints are kept in memory while the server runs.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class TrackbookService implements HttpHandler
{
    static final String MESSAGE_WRONG_LOGIN = "Wrong e-mail or password.";
    static final String MESSAGE_NO_LOGIN = "Enter an e-mail and a password.";
    static final String MESSAGE_NOT_LOGGED_IN = "Not logged in.";

    private static final String TRACKBOOK_PATH = "/trackbook/";

    private static final class Account
    {
        final String mPassword;
        final Map<String, JsonObject> mTracks = new LinkedHashMap<>();
        final Map<String, JsonObject> mWaypoints = new LinkedHashMap<>();

        Account(String password)
        {
            mPassword = password;
        }
    }

    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, Account> mTokens = new HashMap<>();
    private long mLastId = 0;

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();

        if (path.equals("/public/login") && exchange.getRequestMethod().equals("POST"))
        {
            login(exchange);
        }
        else if (path.startsWith(TRACKBOOK_PATH))
        {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Account account = authorization != null && authorization.startsWith("Bearer ")
                    ? mTokens.get(authorization.substring("Bearer ".length())) : null;

            if (account == null)
            {
                sendMessage(exchange, 401, MESSAGE_NOT_LOGGED_IN);
            }
            else
            {
                trackbook(exchange, account, path.substring(TRACKBOOK_PATH.length()).split("/"));
            }
        }
        else
        {
            sendMessage(exchange, 404, "Not found: " + path);
        }
    }

    private void login(HttpExchange exchange) throws IOException
    {
        JsonObject request = JsonParser.parseString(StandInServer.readBody(exchange)).getAsJsonObject();
        String email = getString(request, "email").trim().toLowerCase(Locale.ROOT);
        String password = getString(request, "password");

        if (email.isEmpty() || password.isEmpty())
        {
            sendMessage(exchange, 401, MESSAGE_NO_LOGIN);
            return;
        }

        Account account = mAccounts.get(email);
        if (account == null)
        {
            account = new Account(password);
            mAccounts.put(email, account);
        }
        else if (!account.mPassword.equals(password))
        {
            sendMessage(exchange, 401, MESSAGE_WRONG_LOGIN);
            return;
        }

        String token = UUID.randomUUID().toString();
        mTokens.put(token, account);

        JsonObject response = new JsonObject();
        response.addProperty("mToken", token);
        StandInServer.sendJson(exchange, 200, response.toString());
    }

    /**
     * @param parts the path after /trackbook/: "items", or "tracks"|"waypoints" with an id and
     *              "delete".
     */
    private void trackbook(HttpExchange exchange, Account account, String[] parts) throws IOException
    {
        boolean post = exchange.getRequestMethod().equals("POST");

        if (parts.length == 1 && parts[0].equals("items") && !post)
        {
            JsonObject items = new JsonObject();
            items.add("tracks", toArray(account.mTracks));
            items.add("waypoints", toArray(account.mWaypoints));
            StandInServer.sendJson(exchange, 200, items.toString());
            return;
        }

        Map<String, JsonObject> items = parts[0].equals("tracks") ? account.mTracks
                : parts[0].equals("waypoints") ? account.mWaypoints : null;

        if (items == null || !post || parts.length > 3 || (parts.length == 3 && !parts[2].equals("delete")))
        {
            sendMessage(exchange, 404, "Not found: " + exchange.getRequestURI().getPath());
            return;
        }

        JsonElement body = JsonParser.parseString(StandInServer.readBody(exchange));

        if (parts.length == 1)
        {
            JsonObject item = body.getAsJsonObject();
            String id = String.valueOf(++mLastId);
            item.addProperty("id", id);
            items.put(id, item);
            StandInServer.sendJson(exchange, 200, item.toString());
        }
        else if (!items.containsKey(parts[1]))
        {
            sendMessage(exchange, 404, "No item " + parts[1]);
        }
        else if (parts.length == 3)
        {
            items.remove(parts[1]);
            StandInServer.sendJson(exchange, 200, "{}");
        }
        else
        {
            JsonObject item = body.getAsJsonObject();
            item.addProperty("id", parts[1]);
            items.put(parts[1], item);
            StandInServer.sendJson(exchange, 200, item.toString());
        }
    }

    private static JsonArray toArray(Map<String, JsonObject> items)
    {
        JsonArray array = new JsonArray();
        for (JsonObject item : items.values())
        {
            array.add(item);
        }
        return array;
    }

    private static String getString(JsonObject object, String name)
    {
        JsonElement element = object.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    private static void sendMessage(HttpExchange exchange, int status, String message) throws IOException
    {
        JsonObject response = new JsonObject();
        response.addProperty("mMsg", message);
        StandInServer.sendJson(exchange, status, response.toString());
    }
}
