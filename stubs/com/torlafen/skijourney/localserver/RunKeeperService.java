// Local replacement (see LocalServer) for RunKeeper's sign-in and activity API, under /runkeeper:
//   GET  /runkeeper/authorize?client_id=..&response_type=code&redirect_uri=..  the plain sign-in
//        stand-in: no page, it redirects (302) straight back to redirect_uri?code=<fresh code>;
//   POST /runkeeper/token  (form grant_type=authorization_code, code, client_id, client_secret,
//        redirect_uri) trades a code it issued, once, for a fresh access token;
//   GET  /runkeeper/fitnessActivities[?page=N&pageSize=S]  the feed, newest first, with a "next"
//        page while more remain;
//   GET  /runkeeper/fitnessActivities/<id>  one activity.
// Both GETs need "Authorization: Bearer <token>" with a token it gave. The activities are the JSON
// files of its data folder (one activity each, in RunKeeper's format, its "uri" naming it).
package com.torlafen.skijourney.localserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class RunKeeperService implements HttpHandler {

    private static final String ROOT = "/runkeeper";
    private static final String FEED = "/fitnessActivities";
    /** Small pages, so that a few activity files already give the feed a "next" page. */
    private static final int PAGE_SIZE = 2;

    private final File dataDir;
    /** Codes issued by authorize and not traded yet, with the redirect_uri they were issued for. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    RunKeeperService(File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(ROOT.length());
        Map<String, String> query = LocalServer.parameters(exchange.getRequestURI().getRawQuery());
        if (path.equals("/authorize")) {
            authorize(exchange, query);
        } else if (path.equals("/token")) {
            token(exchange);
        } else if (!isSignedIn(exchange)) {
            LocalServer.respond(exchange, 401, "{\"error\":\"invalid_token\"}");
        } else if (path.equals(FEED)) {
            feed(exchange, query);
        } else {
            JsonObject activity = null;
            for (JsonObject a : activities()) {
                if (a.get("uri").getAsString().equals(path)) {
                    activity = a;
                }
            }
            if (activity == null) {
                LocalServer.respond(exchange, 404, "{\"error\":\"not_found\"}");
            } else {
                LocalServer.respond(exchange, 200, activity.toString());
            }
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String redirectUri = query.get("redirect_uri");
        if (redirectUri == null || !"code".equals(query.get("response_type")) || query.get("client_id") == null) {
            LocalServer.respond(exchange, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, redirectUri);
        exchange.getResponseHeaders().set("Location", redirectUri + "?code=" + code);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = LocalServer.form(exchange);
        String code = form.get("code");
        // A code is good once, and only with the redirect_uri it was issued for.
        String issuedFor = code == null ? null : codes.remove(code);
        if (!"authorization_code".equals(form.get("grant_type")) || issuedFor == null
                || !issuedFor.equals(form.get("redirect_uri"))) {
            LocalServer.respond(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "Bearer");
        LocalServer.respond(exchange, 200, answer.toString());
    }

    private boolean isSignedIn(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ")
                && tokens.contains(authorization.substring("Bearer ".length()));
    }

    private void feed(HttpExchange exchange, Map<String, String> query) throws IOException {
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 0;
        int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : PAGE_SIZE;
        List<JsonObject> activities = activities();
        Collections.sort(activities, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(startTime(b), startTime(a));
            }
        });
        JsonArray items = new JsonArray();
        int end = Math.min(activities.size(), (page + 1) * pageSize);
        for (int i = page * pageSize; i < end; i++) {
            JsonObject activity = activities.get(i);
            JsonObject item = new JsonObject();
            for (String key : new String[] {"type", "start_time", "total_distance", "duration", "uri"}) {
                item.add(key, activity.get(key));
            }
            items.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("size", activities.size());
        answer.add("items", items);
        if (end < activities.size()) {
            answer.addProperty("next", FEED + "?page=" + (page + 1) + "&pageSize=" + pageSize);
        }
        LocalServer.respond(exchange, 200, answer.toString());
    }

    private List<JsonObject> activities() throws IOException {
        List<JsonObject> activities = new ArrayList<>();
        File[] files = dataDir.listFiles();
        if (files == null) {
            return activities;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (!file.getName().endsWith(".json")) {
                continue;
            }
            try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
                activities.add(new Gson().fromJson(reader, JsonObject.class));
            }
        }
        return activities;
    }

    /** start_time is RunKeeper's local time, e.g. "Sat, 11 Jan 2025 09:30:00". */
    private static long startTime(JsonObject activity) {
        try {
            return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US)
                    .parse(activity.get("start_time").getAsString()).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
