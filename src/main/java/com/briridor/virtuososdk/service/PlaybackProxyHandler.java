package com.briridor.virtuososdk.service;

import android.content.Context;
import android.net.Uri;

import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.impl.fastplay.FastplayEventReporter;
import com.briridor.virtuososdk.internal.interfaces.BaseEvent;
import com.briridor.virtuososdk.internal.interfaces.EngIterator;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.playlist.PlaylistController;
import com.briridor.virtuososdk.proxy.PassThroughPipe;
import com.briridor.virtuososdk.proxy.ProxyRequest;
import com.briridor.virtuososdk.proxy.ProxyServer;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.Logger;
import app.download.model.PushSessionState;
import app.download.model.VariantInfo;
import app.storage.EventStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Answers the requests of the playback proxy: a request path names a downloaded file of the
 * application (its path in the application's storage), which is served with its length and
 * content type, and byte ranges for seeking; a downloaded DASH asset's playlist is its generated
 * manifest. Serving an asset's playlist is a play of that asset: its first play time is stored
 * (the provider turns it into the assets-viewed report), the play is logged, its playlist items
 * learn when it was played and a FastPlay asset's play is reported. The asset's segments are found
 * through its own segment lookup; one that is not stored (not downloaded yet, or beyond what
 * FastPlay fetched) is passed through from its URL on the asset's origin. The handler also knows
 * the address and port its server is bound to, and the asset being played.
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

    private final FastplayEventReporter fastplayReporter;

    private volatile int port = 0;
    private volatile InetAddress hostAddress = null;
    /** The asset being played (the last whose playlist was served), null when nothing is playing. */
    private volatile IEngVSegmentedFile playing = null;
    /** Whether the asset being played has FastPlay segments: its play is reported to the FastPlay reporter. */
    private volatile boolean playingFastPlay = false;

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
        this.fastplayReporter = new FastplayEventReporter(eventStore, session);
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
        playing = null;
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
        File file = path != null ? new File(Uri.decode(path)) : null;
        byte[] manifest = file != null ? generatedManifest(file) : null;
        if (manifest != null) {
            played(file.getParentFile());
        } else if (file != null && !isServable(file)) {
            VariantInfo segment = segmentOf(file);
            if (segment != null) {
                // a segment's variant holds its status in width (10 once downloaded) and its URL in codecs
                File stored = new File(VirtuosoSegmentedFile.resolveSegmentPath(segment, playing));
                if (segment.width == 10 && isServable(stored)) {
                    file = stored;
                } else {
                    passThrough(request, segment.codecs, out);
                    return;
                }
            }
        }
        if (file == null || (manifest == null && !isServable(file))) {
            writeStatus(out, "404 Not Found");
            return;
        }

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
     * A play of the asset in that directory (its uuid names it): its first play time is stored
     * once, the viewed report it makes is sent, the play is logged and its playlist items learn
     * when it was played; a FastPlay asset's play (the segments it fetched ahead) goes to the
     * FastPlay reporter.
     */
    private void played(File directory) {
        IIdentifier found = assetManager.findAssetById(directory.getName());
        if (!(found instanceof IEngVSegmentedFile)) {
            return;
        }
        IEngVSegmentedFile asset = (IEngVSegmentedFile) found;
        playing = asset;
        if (asset.getWatchedTime() <= 0) {
            asset.setDuration(session.getCurrentTime());
            if (assetManager.isPlayable(asset)) {
                ScheduledRequestWorker.scheduleAssetViewed(appContext);
            }
        }
        eventStore.markDownloaded(asset.getAssetId(), asset.getKey());
        // stored in milliseconds, as the asset manager stores a deleted asset's play time there
        playlistController.hasProgress(asset.getAssetId(), asset.getWatchedTime() * 1000);
        // the FastPlay segments stored (their length in frameRate): the session's total and downloaded counts and bytes;
        // it still needs the asset's download unless that is complete
        int segments = 0;
        long bytes = 0;
        EngIterator fastPlay = asset.querySegmentIds(appContext, "isRaw=0 AND fastplay>0 AND errorType=10", null);
        for (VariantInfo segment; fastPlay.hasNext() && (segment = fastPlay.next()) != null; ) {
            segments++;
            bytes += (long) segment.frameRate;
        }
        fastPlay.close();
        playingFastPlay = segments > 0;
        if (playingFastPlay) {
            fastplayReporter.setFastplaySession(new FastplayEventReporter.FastplaySession(asset, segments, bytes, segments, bytes,
                    asset.getDownloadAttempts() != 10, false));
        }
    }

    /**
     * The segment of the asset being played that the path names, through the asset's segment
     * lookup: a segment is stored under its id and its remote name ("10-seg-2.m4s") in the
     * directory its manifest names, while the manifest names it by the remote name alone. Null
     * when nothing is playing or no segment matches.
     */
    private VariantInfo segmentOf(File file) {
        IEngVSegmentedFile asset = playing;
        if (asset == null) {
            return null;
        }
        EngIterator segments = asset.querySegmentIds(appContext, "isRaw=0 AND assetUrl LIKE ?", new String[]{"%/" + file.getName() + "%"});
        try {
            for (VariantInfo segment; segments.hasNext() && (segment = segments.next()) != null; ) {
                String local = VirtuosoSegmentedFile.resolveSegmentPath(segment, asset);
                // the variant's bandwidth holds the segment's id
                if (local != null && new File(local).equals(new File(file.getParentFile(), segment.bandwidth + "-" + file.getName()))) {
                    return segment;
                }
            }
        } finally {
            segments.close();
        }
        return null;
    }

    /**
     * Passes a segment that is not stored through from its URL on the asset's origin, with the
     * player's range: the origin's answer goes to the player through a pipe that tees it, and the
     * bytes passed through are counted for a FastPlay asset's report.
     */
    private void passThrough(ProxyRequest request, String url, OutputStream out) throws IOException {
        HttpURLConnection origin = (HttpURLConnection) new URL(url).openConnection();
        origin.setRequestMethod(request.getMethod());
        String range = request.getHeader("Range");
        if (range != null) {
            origin.setRequestProperty("Range", range);
        }
        int code = origin.getResponseCode();
        StringBuilder header = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(origin.getResponseMessage()).append("\r\n");
        for (String name : new String[]{"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"}) {
            String value = origin.getHeaderField(name);
            if (value != null) {
                header.append(name).append(": ").append(value).append("\r\n");
            }
        }
        header.append("Connection: close\r\n\r\n");
        out.write(header.toString().getBytes("US-ASCII"));
        if ("HEAD".equals(request.getMethod()) || code >= 400) {
            origin.disconnect();
            return;
        }
        PassThroughPipe pipe = new PassThroughPipe(Okio.source(origin.getInputStream()));
        Source upstream = pipe.upstreamSource();
        Source player = pipe.pipeSource();
        BufferedSink sink = Okio.buffer(Okio.sink(out));
        okio.Buffer read = new okio.Buffer();
        long passed = 0;
        try {
            for (long n; (n = upstream.read(read, 64 * 1024)) > 0; ) {
                passed += n;
                read.clear();
                // the tee holds what was just read from the origin
                player.read(sink.getBuffer(), n);
                sink.emit();
            }
            sink.flush();
        } finally {
            upstream.close();
            player.close();
        }
        if (playingFastPlay) {
            fastplayReporter.onSegmentDownloaded(url, passed);
        }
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
