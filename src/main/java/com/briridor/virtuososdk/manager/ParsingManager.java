/*
 * Queues manifest-parsing jobs for segmented assets on a lazily started background thread and
 * reports results to client Messengers. createAsset posts the params to ParseHandler, which
 * chooses populateHls or populateMpd by asset type. Those methods look the asset up in the
 * registry and parse only when its download-attempt value is -3 or -2, attaching the permission
 * broadcaster only for uuids a client registered. ClientMessageHandler runs on its own thread and
 * keeps the shared Messenger list and the permission uuid set. ParseObserver and
 * PermissionBroadcaster send result Bundles to every registered Messenger while holding the list's
 * lock. setBackground re-queues unfinished parses read from a content provider, and release stops
 * the parse thread until the next createAsset.
 */
package com.briridor.virtuososdk.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.clock.Logger;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.interfaces.toolkit.IdentifierFactory;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.AssetCreator;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.manifestparsing.DashPlaylistHandler;
import com.briridor.virtuososdk.manifestparsing.HlsParseState;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Manager that handles assets that need parsing.
 *
 * Assets under parse (segmented files) are processed one at a time on a background thread by this class.
 */
public class ParsingManager implements AssetCreator {

    private final Context context;
    /**
     * Content provider authority, used only to build the queueParsing URI that setBackground
     * queries.
     */
    private final String authority;
    private ParseObserver parseObserver;
    private PermissionBroadcaster permissionObserver;
    /**
     * Reply Messengers of registered clients; every read or write synchronizes on this list, and
     * the broadcasters drop any entry whose send throws RemoteException.
     */
    private ArrayList<Messenger> messengers = new ArrayList<Messenger>();
    /**
     * Content keys whose next parse gets the permission broadcaster; it is a synchronized set
     * because it is added to on the client thread and read and removed on the parse thread.
     */
    private Set<String> permissionUuids;
    /**
     * False until the first outstanding-parse scan starts; after that, setBackground scans again
     * only when called with true.
     */
    private boolean parseChecked;
    /**
     * Registry fetched on the first createAsset call; the populate methods and ParseHandler's
     * error path read it, so they depend on createAsset having run first.
     */
    private EngineAssetManager assetStore = null;
    private HandlerThread parseThread;
    private ParseHandler parseHandler;
    /**
     * Client thread and handler are created on the first getHandler call and are not quit by
     * release.
     */
    private HandlerThread clientThread;
    private ClientMessageHandler clientHandler;
    private DashPlaylistHandler manifestParser;

    /**
     * The two observers are created once here and shared by every parse and every client.
     */
    ParsingManager(Context context, String authority, DashPlaylistHandler manifestParser) {
        this.context = context;
        this.authority = authority;
        this.manifestParser = manifestParser;
        permissionUuids = Collections.synchronizedSet(new HashSet<String>());
        parseObserver = new ParseObserver(this);
        permissionObserver = new PermissionBroadcaster(this);
        parseChecked = false;
    }

    /**
     * Always attaches parseObserver, and attaches permissionObserver only for a uuid registered
     * through ClientMessageHandler; contentKey is written back onto the returned params so the
     * uuid survives whatever addObservers returns.
     */
    private AssetParams withPermissionObserver(AssetParams params) {
        PermissionBroadcaster queue = null;
        String uuid = params.contentKey;
        if(permissionUuids.contains(uuid)) {
            queue = permissionObserver;
            if(Logger.isLoggable(3))
                Logger.debug("Registering a permission observer for " + uuid);
        } else {
            if(Logger.isLoggable(3))
                Logger.debug("Not registering a permission observer for " + uuid);
        }
        params = com.briridor.virtuososdk.utility.AssetParamsUtil.addObservers(params, parseObserver, queue);
        params.contentKey = uuid;
        return params;
    }

    /**
     * Synchronized with release so the thread and handler are not created while they are being
     * torn down; after release has nulled them, the next call starts a fresh thread and handler.
     */
    private synchronized ParseHandler getParseHandler() {
        if(parseHandler == null) {
            parseThread = new HandlerThread("ParseThread");
            try {
                parseThread.start();
            } catch (IllegalStateException ise) {
                Logger.error("Failed to start parsing handler thread. Nothing will be parsed.");
            }
            parseHandler = new ParseHandler(parseThread.getLooper(), this);
        }
        return parseHandler;
    }

    /**
     * Throws IllegalArgumentException when the registry has no asset for the key, which
     * ParseHandler turns into a code 6 notification. Any other download-attempt value skips the
     * parse. The uuid is removed only after a normal return, so an exception leaves it registered
     * for the next attempt.
     */
    private void populateHls(HLSAssetBuilder.HLSAssetParams params) {
        IEngVSegmentedFile file = (IEngVSegmentedFile) assetStore.findAssetById(params.contentKey);

        if(file == null) {
            throw new IllegalArgumentException("Asset unavailable for population with uuid: " + params.contentKey);
        }

        int attempt = file.getDownloadAttempts();
        if(attempt == -3 || attempt == -2) {
            // Allow the parse to occur
            HlsParseState state = new HlsParseState((HLSAssetBuilder.HLSAssetParams) withPermissionObserver(params));
            // The parse state carries the params with their observers, and completion is reported
            // through them rather than returned.
            manifestParser.parseManifest(file,state, params.getUrl());
        }

        permissionUuids.remove(params.contentKey);
    }

    /**
     * Same flow as populateHls, but hands the params and file to prepareAsset instead of building
     * an HLS parse state.
     */
    private void populateMpd(MPDAssetBuilder.MPDAssetParams params) {
        IEngVSegmentedFile file = (IEngVSegmentedFile) assetStore.findAssetById(params.contentKey);

        if(file == null) {
            throw new IllegalArgumentException("Asset unavailable for population with uuid: " + params.contentKey);
        }

        int attempt = file.getDownloadAttempts();
        if(attempt == -3 || attempt == -2) {
            // Allow the parse to occur
            manifestParser.prepareAsset((MPDAssetBuilder.MPDAssetParams) withPermissionObserver(params), file);
        }

        permissionUuids.remove(params.contentKey);
    }

    /**
     * Called from ClientMessageHandler for message what 3; the uuid stays in the set until a
     * populate method consumes it.
     */
    private void addPermissionUuid(String uuid) {
        permissionUuids.add(uuid);
    }

    /**
     * Lazily starts ClientMessageThread; messages sent to the returned handler are processed one
     * at a time on that thread by ClientMessageHandler.
     */
    @Override
    public Handler getHandler() {
        if(clientHandler == null) {
            clientThread = new HandlerThread("ClientMessageThread");
            try {
                clientThread.start();
            } catch (IllegalStateException ise) {
                Logger.error("Failed to start parsing handler thread. Nothing will be parsed.");
            }
            clientHandler = new ClientMessageHandler(clientThread.getLooper(), this);
        }
        return clientHandler;
    }

    /**
     * cancel makes the old handler ignore any message it still dispatches, and removeMessages
     * drops queued creates before the looper quits. The replacement handler that getParseHandler
     * builds later starts uncancelled.
     */
    @Override
    public synchronized void release() {
        if(parseHandler != null) {
            // Cancel all pending parse jobs
            parseHandler.cancel();
            parseHandler.removeMessages(ParseHandler.HANDLER_CREATE);
            parseThread.quit();
            parseHandler = null;
            parseThread = null;
        }
    }

    @Override
    public void createAsset(AssetParams params) {
        // Must be set before posting, because the parse thread reads owner.assetStore when it
        // handles the message.
        if(assetStore == null) {
            assetStore = CommonUtil.getSdkConfig().getRegistry();
        }

        ParseHandler handler = getParseHandler();
            // A handler cancelled by release is no longer stored here, so this check only matters
            // while a cancel and a create race; params posted to a cancelled handler are dropped
            // without any notification.
            if(!handler.isCancelled()) {
                Message m = handler.obtainMessage(ParseHandler.HANDLER_CREATE, params);
                handler.sendMessage(m);
            }
    }

    @Override
    public void setBackground(boolean background) {
        // The first call always scans; later calls scan only when moving to the background.
        if(!parseChecked || background) {
            parseChecked = true;
            if(Logger.isLoggable(3))
                Logger.debug ("Checking outstanding parse tasks ");

            // The query and the rebuilding of params run on a separate thread, so the caller is
            // not blocked on the content provider.
            new Thread(new Runnable() {
                public void run() {

                    ContentResolver resolver = context.getContentResolver();
                    Cursor cursor = null;
                    try {
                        // Queue any existing tasks that haven't completed
                        if(Logger.isLoggable(3))
                            Logger.debug ("Checking for existing items to parse" );
                        String stringUri = "content://" + authority + "/internal/queueParsing";
                        Uri contentUri = Uri.parse(stringUri);
                        cursor = resolver.query(contentUri, null, null, null, null);
                        if(cursor != null && cursor.moveToFirst()) {
                            AssetParams params = null;
                            VirtuosoSegmentedFile file;
                            do{
                                // Each cursor row is rebuilt as a VirtuosoSegmentedFile whose
                                // fields are reused for parse settings: min bitrate selects the
                                // asset type, file path is the asset id, title is the URL, start
                                // offset is the priority and, for DASH, end offset is the period
                                // index.
                                file = (VirtuosoSegmentedFile) IdentifierFactory.fromSegmentedCursor(cursor);

                                // For example, a row whose min bitrate is 8 and end offset is 2
                                // produces MPD params with period index 2; any value other than 6
                                // or 8 is logged and skipped.
                                switch(file.getMinBitrate()) {
                                    case 6: // HLS
                                        HLSAssetBuilder builder = new HLSAssetBuilder();
                                        builder.setAssetId(file.getFilePath());
                                        builder.setAutoDownload(file.getCanDelete());
                                        builder.setPriority((int) file.getStartOffset());
                                        builder.setKeepSegments(file.isDownloadComplete());
                                        // A malformed title makes new URL throw; the outer catch
                                        // then ends the whole scan, so rows after it are not
                                        // queued.
                                        builder.setUrl(new URL(file.getTitle()));
                                        builder.setForceRefresh(file.isDownloaded());
                                        params = builder.build();
                                        break;
                                    case 8: // MPEG-DASH
                                        MPDAssetBuilder mpdBuilder = new MPDAssetBuilder();
                                        mpdBuilder.setAssetId(file.getFilePath());
                                        mpdBuilder.setAutoDownload(file.getCanDelete());
                                        mpdBuilder.setPriority((int) file.getStartOffset());
                                        mpdBuilder.setPeriodIndex((int) file.getEndOffset());
                                        mpdBuilder.setUrl(new URL(file.getTitle()));
                                        mpdBuilder.setForceRefresh(file.isDownloaded());
                                        params = mpdBuilder.build();
                                        break;
                                    default:
                                        Logger.warn("Could not reschedule parse for unrecognised asset type: " + file.getMinBitrate() + " with url " +file.getTitle());
                                        params = null;
                                }
                                if(params != null) {
                                    // Set after build because the populate methods look the asset
                                    // up by contentKey.
                                    params.contentKey = file.getKey();
                                    // Posts to the parse thread, so rows are parsed in cursor
                                    // order, one at a time.
                                    createAsset(params);
                                    if(Logger.isLoggable(3))
                                        Logger.debug ("Adding item with uuid: " + file.getKey() );
                                }

                            }while(cursor.moveToNext());
                        }

                    } catch (Exception e) {
                        // Any exception ends the loop; the finally block still closes the cursor.
                        Logger.warn("Issue while checking for outstanding parsing tasks:" + e.getMessage());
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }).start();
        } else {
            if(Logger.isLoggable(3))
                Logger.debug ("Not checking outstanding parse tasks, already checked" );
        }
    }

    /**
     * Static handler for the main parse looper
     */
    static class ParseHandler extends Handler {

        static final int HANDLER_CREATE = 1;

        private final ParsingManager owner;
        /**
         * Set once by cancel and never cleared; release then discards this handler.
         */
        private boolean cancelled = false;

        /**
         * Constructs a new instance of this class.
         * @param looper the looper for the background thread to process parsing
         * @param owner the main parsing Manager
         */
        ParseHandler(Looper looper, ParsingManager owner) {
            super(looper);
            this.owner = owner;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Cancels pending parsing tasks for all parses.
         */
        void cancel() {
            cancelled = true;
        }

        @Override
        public void handleMessage(Message msg) {

            // Messages still queued when release ran are discarded here without notifying
            // observers.
            if(cancelled) {
            // Do nothing if cancelled
                return;
            }

            if (msg.what == HANDLER_CREATE){ // Handler to process asset creation
                // Tags network traffic from this thread for TrafficStats; the tag stays on the
                // thread for later messages.
                TrafficStats.setThreadStatsTag(-301989888);

                IEngVSegmentedFile asset = null;
                AssetParams params = (AssetParams) msg.obj;

                try {

                    // Asset types other than HLS and MPDASH are ignored and no observer is told.
                    switch (params.getAssetType()) {

                        case HLS:
                            owner.populateHls((HLSAssetBuilder.HLSAssetParams) params);
                            break;
                        case MPDASH:
                            owner.populateMpd((MPDAssetBuilder.MPDAssetParams) params);
                            break;
                        default:
                            break;

                    }

                } catch (Exception e) {
                    Logger.exception("Issue parsing asset", e);

                    // Make sure we return the asset with an error flag
                    try {
                        // A failed lookup leaves asset null, and observers are then notified with
                        // a null asset.
                        asset = (IEngVSegmentedFile) owner.assetStore.findAssetById(params.contentKey);
                    } catch (Exception et) {
                        if (Logger.isLoggable(3))
                            Logger.debug("Asset not found in generating error for observer");
                    }

                    // Code 6 with assetIsNew false marks the parse as failed to every client.
                    owner.parseObserver.onParserComplete(asset,6,false);
                }
            } else {
                Logger.exception("Parsing: Wrong message "+msg.what);

                // Make sure we return the asset with an error flag
                IEngVSegmentedFile asset = null;
                try {
                    // A non-AssetParams obj throws on this cast, and the catch leaves asset null.
                    AssetParams params =  (AssetParams)msg.obj;
                    asset = (IEngVSegmentedFile) owner.assetStore.findAssetById(params.contentKey);
                } catch (Exception et) {
                    if (Logger.isLoggable(3))
                        Logger.debug("Asset not found in generating error for observer");
                }
                owner.parseObserver.onParserComplete(asset,6,false);
            }
        }
    }

    /**
     * Static handler for the main client/service communication thread
     */
    static class ClientMessageHandler extends Handler {

        private final ParsingManager owner;

        /**
         * Constructs a new instance of this class.
         * @param looper the looper for the server thread to process client communications
         * @param owner the main parsing Manager
         */
        ClientMessageHandler(Looper looper, ParsingManager owner) {
            super(looper);
            this.owner = owner;
        }

        /**
         * ArrayList permits duplicates, so a Messenger registered twice gets each broadcast twice,
         * and one deregistration removes only one copy.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // register a client messenger
                    synchronized (owner.messengers) {
                        owner.messengers.add(msg.replyTo);
                    }
                    break;

                case 2: // deregister a client messenger
                    synchronized (owner.messengers) {
                        owner.messengers.remove(msg.replyTo);
                    }
                    break;

                case 3: // register a permission observer for an asset
                    Bundle b = msg.getData();
                    // The class loader is set before the Bundle is read so its contents can be
                    // unparcelled.
                    b.setClassLoader(ClientMessageHandler.class.getClassLoader());
                    // A missing uuid is only logged, so that asset's parse runs without the
                    // permission broadcaster.
                    String uuid = b.getString("uuid", null);

                    if(uuid != null) {
                        if(Logger.isLoggable(3))
                            Logger.debug ("Registering a permission observer");
                        owner.addPermissionUuid(uuid);
                    } else {
                        Logger.warn("Register permission missing uuid");
                    }
                    break;

                default:
                    Logger.warn("Unhandled message in client message handler: " + msg.what);
                    break;
            }
        }
    }

    /**
     * Static permission observer class
     */
    static class PermissionBroadcaster implements IQueue.IQueuedAssetPermissionObserver{

        private final ParsingManager owner;

        /**
         * Builds a new Permission Broadcaster object.<br>
         * It sends the permission status, queued flag and asset the permission was checked for to registered clients.
         * @param owner of the Broadcaster
         */
        PermissionBroadcaster(ParsingManager owner) {
            this.owner = owner;
        }

        /**
         * One Bundle is attached to a separate what 3 message for each client; the list lock is
         * held for the whole broadcast, so register and deregister messages wait until it
         * finishes.
         */
        @Override
        public void onPermissionResult(boolean queued, boolean permit, IAsset asset, int reason) {
            Bundle b = new Bundle();
            b.setClassLoader(PermissionBroadcaster.class.getClassLoader());
            b.putBoolean("queued", queued);
            b.putBoolean("permitted", permit);
            b.putInt("code", reason);
            b.putParcelable("asset", asset);

            synchronized (owner.messengers) {
                for (int i = owner.messengers.size() - 1; i >= 0; i--) {
                    try {
                        Message msg = Message.obtain(null, 3);
                        msg.setData(b);
                        owner.messengers.get(i).send(msg);
                    } catch (RemoteException e) {
                        // The client is dead.  Remove it from the list;
                        // we are going through the list from back to front so this is safe to do inside the loop.
                        owner.messengers.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Static observer class
     */
    static class ParseObserver implements ISegmentedAssetFromParserObserver {

        private final ParsingManager owner;

        /**
         * Builds a new Parse Observer.<br>
         * It sends the parsed asset, its state code and queued flag to registered clients.
         * @param owner the main parsing Manager
         */
        ParseObserver(ParsingManager owner) {
            this.owner = owner;
        }

        @Override
        public void onParserComplete(ISegmentedAsset asset, int internalStateCode, boolean assetIsNew) {

            Bundle b = new Bundle();
            b.setClassLoader(ParseObserver.class.getClassLoader());
            b.putParcelable("asset", asset);
            b.putBoolean("queued", assetIsNew);
            b.putInt("code", internalStateCode);

            synchronized (owner.messengers) {
                for (int i = owner.messengers.size() - 1; i >= 0; i--) {
                    try {
                        Message msg = Message.obtain(null, 2);
                        msg.setData(b);
                        owner.messengers.get(i).send(msg);
                    } catch (RemoteException e) {
                        // The client is dead.  Remove it from the list;
                        // we are going through the list from back to front so this is safe to do inside the loop.
                        owner.messengers.remove(i);
                    }
                }
            }
        }
    }
}
