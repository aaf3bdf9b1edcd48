package app.media;

import android.content.Context;
import android.text.TextUtils;

import app.clock.Logger;
import app.drm.event.DrmCallback;

import com.briridor.virtuososdk.client.drm.VirtuosoDrmInitData;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reads the DRM init data of one MP4 media file (an initialization or media segment): the PSSH
 * boxes at the top level or inside moov/moof. Each PSSH box becomes one scheme entry, keyed by its
 * system id, with the whole box as its data. The result goes to the DrmCallback.
 */
public class MediaParser
{
    private static final String MIME_TYPE = "video/mp4";
    private static final int TYPE_MOOV = 0x6d6f6f76;
    private static final int TYPE_MOOF = 0x6d6f6f66;
    private static final int TYPE_PSSH = 0x70737368;

    private final DrmCallback callback;

    /** The context is the session's; reading the media does not need it. */
    public MediaParser(DrmCallback callback, Context context)
    {
        this.callback = callback;
    }

    /**
     * Fetches the media at url and reads its PSSH boxes. With at least one box, the callback gets
     * onInitData and then onSessionReady, and true is returned. A failed fetch, or media that holds
     * no PSSH box, is reported through onError, and false is returned.
     */
    public boolean parse(String url)
    {
        if (TextUtils.isEmpty(url))
            return false;
        List<VirtuosoDrmInitData.SchemeInitData> schemes = new ArrayList<>();
        HttpURLConnection connection = null;
        InputStream in = null;
        try
        {
            URL source = new URL(url);
            if (source.getProtocol().startsWith("http"))
            {
                connection = (HttpURLConnection) source.openConnection();
                int code = connection.getResponseCode();
                if (code < 200 || code > 299)
                    throw new IOException("HTTP " + code + " fetching " + url);
                in = connection.getInputStream();
            }
            else
            {
                in = source.openStream();
            }
            readBoxes(new DataInputStream(new BufferedInputStream(in)), Long.MAX_VALUE, schemes);
        }
        catch (IOException e)
        {
            Logger.warn("Could not read drm init data from " + url + ": " + e.getMessage());
            callback.onError(e);
            return false;
        }
        finally
        {
            if (in != null)
            {
                try { in.close(); } catch (IOException ignored) { }
            }
            if (connection != null)
                connection.disconnect();
        }
        if (schemes.isEmpty())
        {
            callback.onError(new Exception("No PSSH box in " + url));
            return false;
        }
        callback.onInitData(new VirtuosoDrmInitData(schemes));
        callback.onSessionReady();
        return true;
    }

    /**
     * Reads the boxes in the next length bytes (Long.MAX_VALUE: up to the end of the stream).
     */
    private static void readBoxes(DataInputStream in, long length, List<VirtuosoDrmInitData.SchemeInitData> out) throws IOException
    {
        long read = 0;
        while (read + 8 <= length)
        {
            long size;
            try
            {
                size = in.readInt() & 0xFFFFFFFFL;
            }
            catch (EOFException e)
            {
                return;
            }
            int type = in.readInt();
            int header = 8;
            if (size == 1)
            {
                size = in.readLong();
                header = 16;
            }
            else if (size == 0)
            {
                // The box runs to the end of its parent.
                size = length - read;
            }
            if (size < header)
                throw new IOException("Invalid box size " + size);
            long payload = size - header;
            if (type == TYPE_MOOV || type == TYPE_MOOF)
            {
                readBoxes(in, payload, out);
            }
            else if (type == TYPE_PSSH)
            {
                if (payload > Integer.MAX_VALUE - 8)
                    throw new IOException("Invalid pssh box size " + size);
                ByteBuffer atom = ByteBuffer.allocate((int) payload + 8);
                atom.putInt((int) payload + 8).putInt(type);
                in.readFully(atom.array(), 8, (int) payload);
                UUID systemId = PsshAtomUtil.parseUuid(atom.array());
                if (systemId != null)
                    out.add(new VirtuosoDrmInitData.SchemeInitData(systemId, MIME_TYPE, atom.array()));
            }
            else if (!skip(in, payload))
            {
                return;
            }
            read += size;
        }
    }

    /** Skips count bytes; false when the stream ended first. */
    private static boolean skip(DataInputStream in, long count) throws IOException
    {
        while (count > 0)
        {
            long skipped = in.skip(count);
            if (skipped <= 0)
            {
                if (in.read() < 0)
                    return false;
                skipped = 1;
            }
            count -= skipped;
        }
        return true;
    }
}
