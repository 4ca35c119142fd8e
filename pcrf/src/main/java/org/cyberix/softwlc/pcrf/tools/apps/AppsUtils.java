package org.cyberix.softwlc.pcrf.tools.apps;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The file of an application list that the REST API sends to the BRAS.
 */
public final class AppsUtils {

    private AppsUtils() {
    }

    /**
     * Writes the application names, one a line, into a new temporary file named after the list;
     * the caller deletes it once sent.
     */
    public static void writeToFile(JsonArray apps, String name, Handler<AsyncResult<File>> handler) {
        try {
            File file = File.createTempFile("apps-" + name.replaceAll("[^A-Za-z0-9_-]", "_") + "-", ".txt");
            List<String> lines = apps.stream().map(String::valueOf).collect(Collectors.toList());
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
            handler.handle(Future.succeededFuture(file));
        } catch (IOException | RuntimeException e) {
            handler.handle(Future.failedFuture(e));
        }
    }
}
