package com.briridor.virtuososdk.service;

import android.content.Context;
import android.net.Uri;

import com.briridor.virtuososdk.internal.interfaces.BaseEvent;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.playlist.PlaylistController;
import com.briridor.virtuososdk.proxy.ProxyRequest;
import com.briridor.virtuososdk.proxy.ProxyServer;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.Logger;
import app.download.model.PushSessionState;
import app.storage.EventStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Answers the requests of the playback proxy: a request path names a downloaded file of the
 * application (its path in the application's storage), which is served with its length and
 * content type, and byte ranges for seeking; a downloaded DASH asset's playlist is its generated
 * manifest. The handler also knows the address and port its server is bound to, and the directory
 * of the asset being played.
 */
public class PlaybackProxyHandler implements ProxyServer.RequestHandler {

    private final EngineAssetManager assetManager;
    private final Context appContext;
    private final PushSessionState session;
    private final EngSettings settings;
    private final SettingsRegistry registry;
    private final EventStore eventStore;
    private final BaseEvent eventTypes;
    private final PlaylistController playlistController;

    private volatile int port = 0;
    private volatile InetAddress hostAddress = null;
    /** The directory of the files being played, null when nothing is playing. */
    private volatile String playbackDirectory = null;

    public PlaybackProxyHandler(EngineAssetManager assetManager, Context appContext, PushSessionState session, EngSettings settings,
                                SettingsRegistry registry, EventStore eventStore, BaseEvent eventTypes, PlaylistController playlistController) {
        this.assetManager = assetManager;
        this.appContext = appContext;
        this.session = session;
        this.settings = settings;
        this.registry = registry;
        this.eventStore = eventStore;
        this.eventTypes = eventTypes;
        this.playlistController = playlistController;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setHostAddress(InetAddress hostAddress) {
        this.hostAddress = hostAddress;
    }

    /**
     * Forgets the asset being played.
     */
    public void clearPlaybackState() {
        playbackDirectory = null;
    }

    @Override
    public void handle(ProxyRequest request, Socket socket) throws IOException {
        OutputStream out = socket.getOutputStream();
        String method = request.getMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            writeStatus(out, "405 Method Not Allowed");
            return;
        }
        String path = request.getPath();
        int query = path != null ? path.indexOf('?') : -1;
        if (query >= 0) {
            path = path.substring(0, query);
        }
        File file = path != null ? storedFile(new File(Uri.decode(path))) : null;
        byte[] manifest = file != null ? generatedManifest(file) : null;
        if (file == null || (manifest == null && !isServable(file))) {
            writeStatus(out, "404 Not Found");
            return;
        }
        playbackDirectory = file.getParent();

        long length = manifest != null ? manifest.length : file.length();
        long start = 0;
        long end = length - 1;
        boolean partial = false;
        String range = request.getHeader("Range");
        if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
            String[] bounds = range.substring(6).split("-", -1);
            try {
                if (bounds[0].isEmpty()) {
                    start = Math.max(0, length - Long.parseLong(bounds[1].trim()));
                } else {
                    start = Long.parseLong(bounds[0].trim());
                    if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
                        end = Math.min(end, Long.parseLong(bounds[1].trim()));
                    }
                }
                partial = true;
            } catch (NumberFormatException e) {
                partial = false;
                start = 0;
                end = length - 1;
            }
            if (partial && (start >= length || start > end)) {
                String header = "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
                out.write(header.getBytes("US-ASCII"));
                return;
            }
        }
        long count = end - start + 1;
        StringBuilder header = new StringBuilder();
        header.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        header.append("Content-Type: ").append(contentType(file.getName())).append("\r\n");
        header.append("Content-Length: ").append(Math.max(0, count)).append("\r\n");
        header.append("Accept-Ranges: bytes\r\n");
        if (partial) {
            header.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
        }
        header.append("Connection: close\r\n\r\n");
        out.write(header.toString().getBytes("US-ASCII"));
        if ("HEAD".equals(method) || count <= 0) {
            return;
        }
        InputStream in = manifest != null ? new ByteArrayInputStream(manifest) : new FileInputStream(file);
        try {
            long skipped = 0;
            while (skipped < start) {
                long n = in.skip(start - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            byte[] buffer = new byte[64 * 1024];
            long left = count;
            int read;
            while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, read);
                left -= read;
            }
        } finally {
            in.close();
        }
    }

    /**
     * A segment is stored under its position and its remote name ("10-seg-2.m4s"), while the
     * manifest names it by the remote name alone: a file that isn't there is looked up that way.
     */
    private static File storedFile(File file) {
        File directory = file.getParentFile();
        if (file.exists() || directory == null) {
            return file;
        }
        String name = "[0-9]+-" + Pattern.quote(file.getName());
        File[] stored = directory.listFiles((dir, candidate) -> candidate.matches(name));
        return stored != null && stored.length == 1 ? stored[0] : file;
    }

    /**
     * The DASH playlist of a downloaded asset ("playlist.mpd" in its directory) is the manifest
     * the parser generated there, with its base URL placeholder pointing at this proxy; null for
     * any other path.
     */
    private byte[] generatedManifest(File file) throws IOException {
        File generated = new File(file.getParentFile(), "generated_manifest");
        if (!"playlist.mpd".equals(file.getName()) || !isServable(generated)) {
            return null;
        }
        String text = new String(Files.readAllBytes(generated.toPath()), StandardCharsets.UTF_8);
        String base = "http://" + hostAddress.getHostAddress() + ":" + port;
        return text.replace("{{REPLACE_WITH_LOCALHOST_PATH}}", base).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Only existing files within the application's own storage (its data directory and its
     * external files) are served.
     */
    private boolean isServable(File file) {
        if (!file.isFile()) {
            return false;
        }
        Context context = appContext != null ? appContext : CommonUtil.getAppContext();
        if (context == null) {
            return false;
        }
        try {
            String canonical = file.getCanonicalPath();
            File dataDir = context.getFilesDir().getParentFile();
            if (dataDir != null && canonical.startsWith(dataDir.getCanonicalPath() + File.separator)) {
                return true;
            }
            File external = context.getExternalFilesDir(null);
            File externalRoot = external != null ? external.getParentFile() : null;
            return externalRoot != null && canonical.startsWith(externalRoot.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            Logger.warn("Cannot resolve requested playback file: " + e.getMessage());
            return false;
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (lower.endsWith(".mpd")) return "application/dash+xml";
        if (lower.endsWith(".ts")) return "video/mp2t";
        if (lower.endsWith(".mp4") || lower.endsWith(".m4s") || lower.endsWith(".m4v")) return "video/mp4";
        if (lower.endsWith(".m4a")) return "audio/mp4";
        if (lower.endsWith(".aac")) return "audio/aac";
        if (lower.endsWith(".vtt")) return "text/vtt";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    private static void writeStatus(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
    }
}
