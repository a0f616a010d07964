// Local replacement (see LocalServer) for the online elevation service: answers
// POST /REST/v1/Elevation/List?key=... with the form body points=lat,lon,lat,lon,... by
// {"resourceSets":[{"resources":[{"elevations":[...]}]}]}, one height in metres per point, found by
// bilinear interpolation in the height grid of its data file. A point outside the grid is refused.
package com.torlafen.skijourney.localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

class ElevationService implements HttpHandler {

    private final File gridFile;

    ElevationService(File gridFile) {
        this.gridFile = gridFile;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Only points is read; the key in the query string is not checked, while the online
        // service refuses a request without a valid key.
        String points = LocalServer.form(exchange).get("points");
        if (points == null) {
            LocalServer.respond(exchange, 400, "{\"error\":\"no points\"}");
            return;
        }
        // Grid: line 1 the south-west corner and the step; then rows of heights, south to north.
        List<double[]> rows = new ArrayList<>();
        double[] header = null;
        for (String line : Files.readAllLines(gridFile.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\\s+");
            double[] values = new double[cells.length];
            for (int i = 0; i < cells.length; i++) {
                values[i] = Double.parseDouble(cells[i]);
            }
            if (header == null) {
                header = values;
            } else {
                rows.add(values);
            }
        }
        double south = header[0], west = header[1], step = header[2];

        String[] coordinates = points.split(",");
        JsonArray elevations = new JsonArray();
        for (int i = 0; i + 1 < coordinates.length; i += 2) {
            double r = (Double.parseDouble(coordinates[i].trim()) - south) / step;
            double c = (Double.parseDouble(coordinates[i + 1].trim()) - west) / step;
            int lastRow = rows.size() - 1, lastCol = rows.get(0).length - 1;
            if (r < -1e-9 || c < -1e-9 || r > lastRow + 1e-9 || c > lastCol + 1e-9) {
                LocalServer.respond(exchange, 400, "{\"error\":\"point outside the height grid\"}");
                return;
            }
            int r0 = Math.max(0, Math.min((int) r, lastRow - 1));
            int c0 = Math.max(0, Math.min((int) c, lastCol - 1));
            double fr = Math.max(0, Math.min(1, r - r0));
            double fc = Math.max(0, Math.min(1, c - c0));
            double height = rows.get(r0)[c0] * (1 - fr) * (1 - fc) + rows.get(r0)[c0 + 1] * (1 - fr) * fc
                    + rows.get(r0 + 1)[c0] * fr * (1 - fc) + rows.get(r0 + 1)[c0 + 1] * fr * fc;
            elevations.add(Math.round(height));
        }

        JsonObject resource = new JsonObject();
        resource.add("elevations", elevations);
        JsonArray resources = new JsonArray();
        resources.add(resource);
        JsonObject resourceSet = new JsonObject();
        resourceSet.add("resources", resources);
        JsonArray resourceSets = new JsonArray();
        resourceSets.add(resourceSet);
        JsonObject answer = new JsonObject();
        answer.add("resourceSets", resourceSets);
        LocalServer.respond(exchange, 200, answer.toString());
    }
}
