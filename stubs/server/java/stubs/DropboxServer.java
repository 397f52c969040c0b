/*
 * Stand-in for Dropbox's file upload (API v2), the one call the app makes through the Dropbox SDK
 * (DropboxUploadTask: files().uploadBuilder(path).withMode(ADD).withAutorename(true)
 * .uploadAndFinish). HTTPS on loopback, serving both the api and the content host:
 *   POST /2/files/upload, Authorization: Bearer <token>, Dropbox-API-Arg: {"path", "mode",
 *   "autorename", ...}, octet-stream body -> FileMetadata JSON (name, id, path_lower, path_display,
 *   client_modified, server_modified, rev, size, content_hash).
 * Tokens come from data.json: "valid", or "expired" (answered 401 expired_access_token). Files are
 * kept in memory (and written under a folder when one is given).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DropboxServer {

    /** An uploaded file. */
    public record StoredFile(JSONObject metadata, byte[] content) {
    }

    /** Uploaded files by lower-case path. */
    public final Map<String, StoredFile> files = new ConcurrentHashMap<>();

    /** Token -> "valid" or "expired". */
    public final JSONObject tokens;
    private final Path folder;
    private long revision = 0x100000000L;

    DropboxServer(JSONObject data, Path folder) throws JSONException {
        tokens = data.getJSONObject("tokens");
        this.folder = folder;
    }

    void handle(HttpExchange ex) throws Exception {
        byte[] content = ex.getRequestBody().readAllBytes();
        String state = tokens.optString(String.valueOf(StubServers.bearer(ex)), "");
        if (!ex.getRequestURI().getPath().equals("/2/files/upload") || !ex.getRequestMethod().equals("POST")) {
            StubServers.send(ex, 404, "text/plain", "Unknown API function".getBytes(StandardCharsets.UTF_8));
        } else if (!state.equals("valid")) {
            String tag = state.equals("expired") ? "expired_access_token" : "invalid_access_token";
            StubServers.sendJson(ex, 401, new JSONObject().put("error_summary", tag + "/")
                    .put("error", new JSONObject().put(".tag", tag)));
        } else {
            JSONObject arg;
            try {
                arg = new JSONObject(String.valueOf(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")));
                if (!arg.getString("path").matches("/[^/].*")) throw new JSONException("path: " + arg.get("path"));
            } catch (JSONException e) {
                StubServers.send(ex, 400, "text/plain; charset=utf-8",
                        ("Error in call to API function \"files/upload\": " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject meta = store(arg, content);
            if (meta == null) {
                StubServers.sendJson(ex, 409, new JSONObject().put("error_summary", "path/conflict/file/")
                        .put("error", new JSONObject().put(".tag", "path").put("upload_session_id", "")
                                .put("reason", new JSONObject().put(".tag", "conflict").put("conflict", "file"))));
            } else {
                StubServers.sendJson(ex, 200, meta);
            }
        }
    }

    /** Stores the file by the mode's rules; null on a conflict. */
    private synchronized JSONObject store(JSONObject arg, byte[] content) throws Exception {
        Object m = arg.opt("mode");
        String mode = m instanceof JSONObject ? ((JSONObject) m).optString(".tag") : m == null ? "add" : m.toString();
        String path = arg.getString("path");
        StoredFile old = files.get(path.toLowerCase());
        // "overwrite", and "update" with the current rev, replace the file; "add" and a stale
        // "update" keep it: the same content is a no-op, other content a conflict or a new name
        if (old != null && (mode.equals("add")
                || mode.equals("update") && !old.metadata().getString("rev").equals(((JSONObject) m).optString("update")))) {
            if (Arrays.equals(old.content(), content)) return old.metadata();
            if (!arg.optBoolean("autorename")) return null;
            int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
            for (int n = 1; files.containsKey(path.toLowerCase()); n++) {
                path = arg.getString("path").substring(0, dot) + " (" + n + ")" + arg.getString("path").substring(dot);
            }
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = iso.format(new Date());
        JSONObject meta = new JSONObject()
                .put("name", path.substring(path.lastIndexOf('/') + 1))
                .put("id", "id:" + UUID.randomUUID().toString().replace("-", "").substring(0, 22))
                .put("client_modified", arg.optString("client_modified", now))
                .put("server_modified", now)
                .put("rev", Long.toHexString(++revision))
                .put("size", content.length)
                .put("path_lower", path.toLowerCase())
                .put("path_display", path)
                .put("content_hash", contentHash(content));
        files.put(path.toLowerCase(), new StoredFile(meta, content));
        if (folder != null) {
            Path target = folder.resolve(path.substring(1)).normalize();
            if (target.startsWith(folder.normalize())) {
                Files.createDirectories(target.getParent());
                Files.write(target, content);
            }
        }
        return meta;
    }

    /** Dropbox's content hash: SHA-256 over the SHA-256 of each 4 MiB block. */
    private static String contentHash(byte[] content) throws Exception {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        for (int i = 0; i < content.length; i += 4 << 20) {
            blocks.write(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(content, i, Math.min(content.length, i + (4 << 20)))));
        }
        return StubServers.hex("SHA-256", blocks.toByteArray());
    }
}
