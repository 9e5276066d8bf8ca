/*
 * Sends REST requests to the backend and reads the mailbox file, so tests can seed rows and check
 * results without going through the app. Every call rereads server/config.json for the server URL,
 * app id and master key, then parses the response body as one JSON object. create posts a JSON
 * body, find lists matching rows and mailTo scans the mailbox lines.
 */
package in.fenreren.jungleebillee;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The test's side of the backend that server/start runs: Parse Server's REST API with the master key, and the mailbox. */
final class Backend {

    static JSONObject call(String method, String path, String contentType, byte[] body) throws Exception {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("server/config.json")), StandardCharsets.UTF_8));
        // The path goes after a slash, so callers pass it without a leading one, as in
        // classes/Events.
        HttpURLConnection connection = (HttpURLConnection) new URL(config.getString("serverURL") + "/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", config.getString("appId"));
        connection.setRequestProperty("X-Parse-Master-Key", config.getString("masterKey"));
        // A null body sends no content and ignores contentType, as for the GET and DELETE calls.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        // For an error status, getInputStream throws an IOException, so a refused request fails
        // the test instead of returning an error object.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static JSONObject create(String path, String json) throws Exception {
        return call("POST", path, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The rows of a class that match a where clause, oldest first. */
    static JSONArray find(String className, String where) throws Exception {
        return call("GET", "classes/" + className + "?order=createdAt&where=" + URLEncoder.encode(where, "UTF-8"), null, null)
                .getJSONArray("results");
    }

    /** The last mail that the Mailgun stand-in took for this address, or null. */
    static JSONObject mailTo(String address) throws Exception {
        JSONObject found = null;
        // Later matches overwrite earlier ones, so the last matching line wins. Only the first
        // address in each mail's to list is compared.
        for (String line : Files.readAllLines(Paths.get("stubs/mailbox.jsonl"), StandardCharsets.UTF_8)) {
            JSONObject mail = new JSONObject(line);
            if (mail.getJSONArray("to").getString(0).equals(address)) {
                found = mail;
            }
        }
        return found;
    }
}
