// Local replacement (see LocalServer) for the Azure table AzureSkiArea: answers
// GET /tables/AzureSkiArea?$filter=(Latitude gt 45.1) and (Latitude lt 45.3) and ... with the rows
// of its data file that meet every comparison of the filter, as a JSON array.
package com.torlafen.skijourney.localserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SkiAreaTable implements HttpHandler {

    private static final Pattern COMPARISON = Pattern.compile("\\((\\w+) (gt|lt|ge|le|eq) ([-+0-9.eE]+)\\)");

    private final File dataFile;

    SkiAreaTable(File dataFile) {
        this.dataFile = dataFile;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String filter = LocalServer.parameters(exchange.getRequestURI().getRawQuery()).get("$filter");
        JsonArray rows;
        try (Reader reader = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8)) {
            rows = new Gson().fromJson(reader, JsonArray.class);
        }
        JsonArray answer = new JsonArray();
        for (JsonElement row : rows) {
            if (filter == null || matches(row.getAsJsonObject(), filter)) {
                answer.add(row);
            }
        }
        LocalServer.respond(exchange, 200, answer.toString());
    }

    private static boolean matches(JsonObject row, String filter) {
        Matcher m = COMPARISON.matcher(filter);
        // Every parenthesized numeric comparison found must hold, and any other filter text is
        // skipped, so "or" acts like "and" in this stub, unlike OData $filter, which honors "or"
        // and "not".
        while (m.find()) {
            JsonElement field = row.get(m.group(1));
            if (field == null) {
                return false;
            }
            int order = Double.compare(field.getAsDouble(), Double.parseDouble(m.group(3)));
            String op = m.group(2);
            boolean ok = op.equals("gt") ? order > 0 : op.equals("lt") ? order < 0
                    : op.equals("ge") ? order >= 0 : op.equals("le") ? order <= 0 : order == 0;
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
