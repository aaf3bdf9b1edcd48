/*
 * Serves one SQLite database through content URIs. c1 adds one authority's paths to a static
 * UriMatcher. onCreate takes the authority from M0, registers it and names the database file after
 * it. query, insert, bulkInsert, update and delete each switch on the matched code: asset reads go
 * through the asset_view join so the queue position comes with every row, and update, delete and
 * fragment bulk inserts each run in one transaction. The queue table keeps a zero-based index per
 * queued asset, which queueAdd and dequeue shift to keep it gap-free. After a write commits,
 * observers are told through notifyAssets or notify, except for the two silent update codes.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * z: the SDK's asset database, a ContentProvider over SQLite. The client app's provider extends it under this
 * short name (com.solvarex.downloads.Download2GoContentProvider), registers its authority with {@link #c1} and
 * returns the same authority from {@link #M0}. The SDK reads and writes assets, the download queue, segments
 * (fragments), licence keys, the download-end / removed / viewed reports, ads and playlists through
 * content://&lt;authority&gt;/... URIs on it.
 * <p>
 * Asset queries return the full asset row plus two derived columns, queuePosition (the queue index, null when the
 * asset is not queued) and playlist (the stored file path, from which AssetCursor builds the playlist path), so that
 * AssetCursor / ColumnCheckingCursor can wrap them.
 */
public abstract class z extends ContentProvider {

    /**
     * Codes the UriMatcher returns for each registered path; every switch below keys on them. The
     * tens digit groups them by area: assets, content, internal, queue, download, fragment,
     * license and reports, ads, playlists and settings. A new path needs a code here, an add() in
     * c1 and a branch in each CRUD method that should accept it.
     */
    private static final int ASSETS_ROOT = 1;
    private static final int ASSETS_DOWNLOADED = 2;
    private static final int ASSETS_DEFERRED = 3;
    private static final int ASSETS_UPDATE_ID = 4;
    private static final int ASSETS_DELETE = 5;
    private static final int ASSETS_DELETE_ID = 6;
    private static final int ASSETS_SWITCH_DELETE = 7;
    private static final int ASSETS_EXPIRE_ID = 8;
    private static final int CONTENT = 10;
    private static final int CONTENT_ID = 11;
    private static final int CONTENT_CID = 12;
    private static final int INTERNAL_UPDATE_ID = 20;
    private static final int INTERNAL_PARSERUPDATE_ID = 21;
    private static final int INTERNAL_SILENTUPDATE_ID = 22;
    private static final int INTERNAL_DOWNLOADERUPDATE_ID = 23;
    private static final int INTERNAL_DOWNLOADERSILENTUPDATE_ID = 24;
    private static final int INTERNAL_PARSECOMPLETE_ID = 25;
    private static final int INTERNAL_QUEUE = 26;
    private static final int INTERNAL_QUEUEPARSING = 27;
    private static final int QUEUE = 30;
    private static final int QUEUE_ADD_ID = 31;
    private static final int QUEUE_PAUSE_ID = 32;
    private static final int QUEUE_RESET_ID = 33;
    private static final int QUEUE_RESET_MDA = 34;
    private static final int QUEUE_RESET_MAC = 35;
    private static final int QUEUE_RESET_PERM = 36;
    private static final int QUEUE_RESET_MAD = 37;
    private static final int DOWNLOAD_COMPLETE_ID = 40;
    private static final int DOWNLOAD_ERROR_ID = 41;
    private static final int DOWNLOAD_MAXERROR_ID = 42;
    private static final int DOWNLOAD_NEXT = 43;
    private static final int FRAGMENT = 50;
    private static final int FRAGMENT_ID = 51;
    private static final int FRAGMENT_PARENT = 52;
    private static final int FRAGMENT_COUNTS = 53;
    private static final int FRAGMENT_SIZEINFO = 54;
    private static final int FRAGMENT_ORPHANED = 55;
    private static final int LICENSE = 60;
    private static final int LICENSE_UUID = 61;
    private static final int MANIFEST = 62;
    private static final int DEND = 63;
    private static final int DREMOVED = 64;
    private static final int ASSETVIEWED = 65;
    private static final int ADVIDEO = 70;
    private static final int ADVIDEO_ID = 71;
    private static final int ADVIDEO_NEXT = 72;
    private static final int ADTRACKING = 73;
    private static final int ADTRACKING_ID = 74;
    private static final int VASTAD = 75;
    private static final int VASTAD_ID = 76;
    private static final int CREATIVE = 77;
    private static final int CREATIVE_ID = 78;
    private static final int ADIMPRESSION = 79;
    private static final int ADIMPRESSION_ID = 80;
    private static final int PLAYLIST = 90;
    private static final int PLAYLIST_ID = 91;
    private static final int PLAYLISTITEM = 92;
    private static final int PLAYLISTITEM_ID = 93;
    private static final int CLIENTSETTINGS = 100;

    /**
     * Each name must match a table Helper.onCreate creates; renaming one here without changing the
     * schema makes every statement on it fail.
     */
    private static final String T_ASSETS = "assets";
    /** The assets joined to their queue index: what every asset query reads. */
    private static final String V_ASSETS = "asset_view";
    private static final String T_QUEUE = "queue";
    private static final String T_FRAGMENT = "fragment";
    private static final String T_LICENSE = "license";
    private static final String T_MANIFEST = "manifest";
    private static final String T_DEND = "dend";
    private static final String T_DREMOVED = "dremoved";
    private static final String T_ASSETVIEWED = "assetviewed";
    private static final String T_ADVIDEO = "advideo";
    private static final String T_ADTRACKING = "adtracking";
    private static final String T_VASTAD = "vastad";
    private static final String T_CREATIVE = "creative";
    private static final String T_ADIMPRESSION = "adimpression";
    private static final String T_PLAYLIST = "playlist";
    /** The playlist items, under the name the playlist manager's own SQL gives them. */
    private static final String T_PLAYLISTITEM = "assetQueue";
    /** The client's download settings, one row (SettingsStore). */
    private static final String T_CLIENTSETTINGS = "clientsettings";

    /** Rows that are neither flagged removed nor being deleted or expired. */
    private static final String LIVE = "removed=0 AND contentState=0";
    /**
     * Works only against asset_view, where queuePosition is the joined queue index and is NULL for
     * an asset with no queue row.
     */
    private static final String QUEUED = "queuePosition IS NOT NULL";
    /** Queued statuses the engine may download: early downloading, pending, downloading and the retryable errors 3-7. */
    private static final String DOWNLOADABLE = "errorType IN (-1,1,2,3,4,5,6,7) AND errorCount<3";

    /**
     * Static, so every instance and every registered authority shares it; c1 and match both
     * synchronize on this object, so a registration never overlaps a lookup.
     */
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Authorities already in the matcher; a second c1 call for the same one (for instance a static
     * initialiser followed by onCreate) adds no paths twice.
     */
    private static final Set<String> authorities = new HashSet<>();

    /**
     * Created in onCreate; every CRUD method goes through it, so they depend on onCreate having
     * run first.
     */
    private Helper helper;
    /**
     * Set from M0 in onCreate and used to build every notification URI, so observers must register
     * under this same authority to hear changes.
     */
    private String authority;

    /**
     * c1: registers the authority whose content URIs this provider serves. The app's provider calls it from its
     * static initialiser with the same string its M0() returns.
     */
    public static void c1(String authority) {
        // The authority set and the matcher are both static, so the duplicate check and all the
        // additions happen under one lock.
        synchronized (matcher) {
            // An empty authority, or one already registered, returns without touching the matcher,
            // which makes repeat calls harmless.
            if (TextUtils.isEmpty(authority) || !authorities.add(authority)) {
                return;
            }
            add(authority, "assets/root", ASSETS_ROOT);
            add(authority, "assets/downloaded", ASSETS_DOWNLOADED);
            add(authority, "assets/deferred", ASSETS_DEFERRED);
            add(authority, "assets/update/#", ASSETS_UPDATE_ID);
            add(authority, "assets/delete", ASSETS_DELETE);
            add(authority, "assets/delete/#", ASSETS_DELETE_ID);
            add(authority, "assets/switch_delete", ASSETS_SWITCH_DELETE);
            add(authority, "assets/expire/#", ASSETS_EXPIRE_ID);
            // Paths taken from contract URIs go through path(), so the matcher follows whatever
            // path the contract builds rather than a second copy of the string.
            add(authority, path(AssetContract.AssetContentContract.contentUri(authority)), CONTENT);
            add(authority, "content/#", CONTENT_ID);
            // In UriMatcher patterns # matches a segment of digits and * any text; content/cid/<x>
            // therefore accepts a client asset id or a uuid as text, while content/<n> accepts
            // only numbers.
            add(authority, "content/cid/*", CONTENT_CID);
            add(authority, "internal/update/#", INTERNAL_UPDATE_ID);
            add(authority, "internal/parserupdate/#", INTERNAL_PARSERUPDATE_ID);
            add(authority, "internal/silentupdate/#", INTERNAL_SILENTUPDATE_ID);
            add(authority, "internal/downloaderupdate/#", INTERNAL_DOWNLOADERUPDATE_ID);
            add(authority, "internal/downloadersilentupdate/#", INTERNAL_DOWNLOADERSILENTUPDATE_ID);
            add(authority, "internal/parsecomplete/#", INTERNAL_PARSECOMPLETE_ID);
            add(authority, "internal/queue/queuedAssets", INTERNAL_QUEUE);
            add(authority, "internal/queueParsing", INTERNAL_QUEUEPARSING);
            add(authority, "queue/queuedAssets", QUEUE);
            add(authority, "queue/pause/#", QUEUE_PAUSE_ID);
            add(authority, "queue/resetmda", QUEUE_RESET_MDA);
            add(authority, "queue/resetmac", QUEUE_RESET_MAC);
            add(authority, "queue/resetperm", QUEUE_RESET_PERM);
            add(authority, "queue/resetmad", QUEUE_RESET_MAD);
            // The queue and download URIs carry an "rpq" suffix when request-permission-on-queue is enabled; both
            // forms do the same.
            for (String suffix : new String[]{"", "rpq"}) {
                // For example queue/add/5 and queue/addrpq/5 both match QUEUE_ADD_ID and carry
                // asset id 5 in the last segment.
                add(authority, "queue/add" + suffix + "/#", QUEUE_ADD_ID);
                add(authority, "queue/reset" + suffix + "/#", QUEUE_RESET_ID);
                add(authority, "download/complete" + suffix + "/#", DOWNLOAD_COMPLETE_ID);
                add(authority, "download/error" + suffix + "/#", DOWNLOAD_ERROR_ID);
                add(authority, "download/maxerror" + suffix + "/#", DOWNLOAD_MAXERROR_ID);
                add(authority, "download/next" + suffix, DOWNLOAD_NEXT);
            }
            add(authority, path(FragmentContract.fragmentUri(authority)), FRAGMENT);
            add(authority, "fragment/#", FRAGMENT_ID);
            // The contract's path with * appended; query, update and delete read the parent uuid
            // back out with last().
            add(authority, path(FragmentContract.parentUri(authority)) + "*", FRAGMENT_PARENT);
            add(authority, path(FragmentContract.countsUri(authority)) + "*", FRAGMENT_COUNTS);
            add(authority, path(FragmentContract.sizeInfoUri(authority)) + "*", FRAGMENT_SIZEINFO);
            add(authority, path(FragmentContract.orphanedUri(authority)), FRAGMENT_ORPHANED);
            add(authority, path(LicenseContract.licenseUri(authority)), LICENSE);
            add(authority, "license/uuid/*", LICENSE_UUID);
            add(authority, path(ManifestColumns.buildManifestUri(authority)), MANIFEST);
            add(authority, path(DendColumns.buildDendUri(authority)), DEND);
            add(authority, path(DremovedColumns.buildRemovedUri(authority)), DREMOVED);
            add(authority, path(AssetViewedContract.assetViewedUri(authority)), ASSETVIEWED);
            add(authority, path(AdVideoColumns.AdVideoUris.getContentUri(authority)), ADVIDEO);
            add(authority, "advideo/#", ADVIDEO_ID);
            add(authority, path(AdVideoColumns.AdVideoUris.getNextContentUri(authority)), ADVIDEO_NEXT);
            add(authority, path(AdTrackingColumns.AdTrackingUris.getContentUri(authority)), ADTRACKING);
            add(authority, "adtracking/#", ADTRACKING_ID);
            add(authority, path(VastAdColumns.VastAdUris.getContentUri(authority)), VASTAD);
            add(authority, "vastad/#", VASTAD_ID);
            add(authority, "creative", CREATIVE);
            add(authority, "creative/#", CREATIVE_ID);
            add(authority, path(ImpressionColumns.ImpressionUris.getContentUri(authority)), ADIMPRESSION);
            add(authority, "adimpression/#", ADIMPRESSION_ID);
            add(authority, path(PlaylistColumns.PlaylistUris.buildPlaylistUri(authority)), PLAYLIST);
            add(authority, "internal/playlist/#", PLAYLIST_ID);
            add(authority, "internal/playlistitem", PLAYLISTITEM);
            add(authority, "internal/playlistitem/#", PLAYLISTITEM_ID);
            // The settings table is reached at a path with the same name as the table.
            add(authority, T_CLIENTSETTINGS, CLIENTSETTINGS);
        }
    }

    /**
     * Only c1 calls this, always while holding the matcher lock.
     */
    private static void add(String authority, String path, int code) {
        matcher.addURI(authority, path, code);
    }

    private static String path(Uri uri) {
        return uri.getPath().substring(1);
    }

    /**
     * Every dispatch, including the ones inside table() and isRowUri(), goes through this lock,
     * which it shares with c1.
     */
    private static int match(Uri uri) {
        synchronized (matcher) {
            return matcher.match(uri);
        }
    }

    /**
     * M0: the authority of this provider, which is also the client package the SDK reads from the
     * com.briridor.virtuososdk.client.pckg meta-data.
     */
    protected abstract String M0();

    @Override
    public boolean onCreate() {
        // The authority comes from M0; c1 is called again here so the paths exist even when
        // nothing registered them statically, and its duplicate check makes the second call
        // harmless.
        authority = M0();
        c1(authority);
        // One database file per authority: an authority a.b opens virtuoso_a.b.db, so two
        // authorities in one process never share tables.
        helper = new Helper(getContext(), "virtuoso_" + authority + ".db");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    // ---------------------------------------------------------------- query

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A readable handle serves every query branch; the helper opens the file, and creates the
        // tables, on first use.
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c;
        // An unmatched URI returns UriMatcher.NO_MATCH and falls to the default branch, where
        // table() throws IllegalArgumentException.
        switch (match(uri)) {
            case ASSETS_ROOT:
                // The root list drops only rows flagged removed; unlike LIVE, it keeps assets
                // marked for deletion or expired.
                c = assets(db, true, projection, "removed=0", null, selection, selectionArgs, sortOrder, "_id ASC");
                break;
            case ASSETS_DOWNLOADED:
                // errorType 10 is the status downloadComplete stores; the list runs oldest
                // completion first unless the caller gives a sort order.
                c = assets(db, true, projection, LIVE + " AND errorType=10", null, selection, selectionArgs, sortOrder, "completeTime ASC");
                break;
            case ASSETS_DEFERRED:
                // Deferred means live, neither complete nor expired (10 and 11), and without a
                // queue row: the list an asset joins when it leaves the queue.
                c = assets(db, true, projection, LIVE + " AND errorType NOT IN (10,11) AND queuePosition IS NULL", null, selection, selectionArgs, sortOrder, "_id ASC");
                break;
            case CONTENT:
                // The SDK's unrestricted view of the table: no provider condition and no default
                // order, so the caller's selection decides everything.
                c = assets(db, false, projection, null, null, selection, selectionArgs, sortOrder, null);
                break;
            case CONTENT_ID:
                // The id comes from ContentUris.parseId on the last segment; content/# matches
                // digits only, so the parse has a number to read.
                c = assets(db, false, projection, "_id=?", id(uri), selection, selectionArgs, sortOrder, null);
                break;
            // The same last segment fills both placeholders; when several rows match, the earliest
            // created comes first unless the caller sorts.
            case CONTENT_CID:
                // The client's asset id, or the asset's own uuid (the segmented file looks itself up by it).
                c = assets(db, false, projection, "(assetId=? OR uuid=?)", new String[]{last(uri)[0], last(uri)[0]}, selection,
                        selectionArgs, sortOrder, "creationTime ASC");
                break;
            case QUEUE:
            case INTERNAL_QUEUE:
                // Both codes select the same rows; match() is run again so that QUEUE gets the
                // client wrapper and INTERNAL_QUEUE the SDK's AssetCursor.
                c = assets(db, match(uri) == QUEUE, projection, LIVE + " AND " + QUEUED, null, selection, selectionArgs, sortOrder, "queuePosition ASC");
                break;
            case DOWNLOAD_NEXT:
                // The engine's candidates: live, queued and in a downloadable status, ordered by
                // queue index, so the first row is the head of the queue.
                c = assets(db, false, projection, LIVE + " AND " + QUEUED + " AND " + DOWNLOADABLE, null, selection, selectionArgs, sortOrder, "queuePosition ASC");
                break;
            case INTERNAL_QUEUEPARSING:
                // Live assets whose errorType is -3 or -2, in insertion order.
                c = assets(db, false, projection, LIVE + " AND errorType IN (-3,-2)", null, selection, selectionArgs, sortOrder, "_id ASC");
                break;
            case FRAGMENT:
                c = db.query(T_FRAGMENT, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case FRAGMENT_ID:
                // The provider's _id condition comes first in the SQL, and args() puts the id
                // ahead of the caller's arguments, so each ? gets the right value.
                c = db.query(T_FRAGMENT, projection, and("_id=?", selection), args(id(uri), selectionArgs), null, null, sortOrder);
                break;
            case FRAGMENT_PARENT:
                // The parent uuid is the raw last path segment, bound as an argument rather than
                // placed into the SQL.
                c = db.query(T_FRAGMENT, projection, and("parentUuid=?", selection), args(last(uri), selectionArgs), null, null, sortOrder);
                break;
            // Grouped on fileType; the caller's projection and sort order are ignored, so the
            // cursor always has exactly the columns fileType and total. For example, an asset with
            // 40 segments of one type and 2 of another gives two rows, with totals 40 and 2.
            case FRAGMENT_COUNTS:
                // Per file type: how many non-raw segments the asset has.
                c = db.query(T_FRAGMENT, new String[]{"fileType", "COUNT(*) AS total"},
                        and("parentUuid=? AND isRaw=0", selection), args(last(uri), selectionArgs),
                        "fileType", null, "fileType ASC");
                break;
            // Grouped on fileType then errorType, so one file type whose segments sit in three
            // statuses yields three rows. The caller's projection and order are ignored here too.
            // For example, two segments of 100 and 300 bytes in one group give total 2,
            // averageSize 200 and currentSize 400.
            case FRAGMENT_SIZEINFO:
                // Per file type and status: count, average current size, average expected size, total current size.
                c = db.query(T_FRAGMENT, new String[]{"fileType", "errorType", "COUNT(*) AS total",
                                "AVG(currentSize) AS averageSize", "AVG(expectedSize) AS averageExpected", "SUM(currentSize) AS currentSize"},
                        and("parentUuid=? AND isRaw=0", selection), args(last(uri), selectionArgs),
                        "fileType, errorType", null, "fileType ASC");
                break;
            case LICENSE:
                c = db.query(T_LICENSE, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case LICENSE_UUID:
                // The uuid is the last path segment of license/uuid/<uuid>, ANDed with any
                // selection the caller passes.
                c = db.query(T_LICENSE, projection, and("uuid=?", selection), args(last(uri), selectionArgs), null, null, sortOrder);
                break;
            // The fixed condition is ANDed with the caller's selection and keeps ad files that are
            // pending, have contentState 0 and an errorType other than 10. The default _id order
            // applies only when the caller gives no order.
            case ADVIDEO_NEXT:
                // Ad media files still to be fetched, oldest first.
                c = db.query(T_ADVIDEO, projection, and("pending=1 AND contentState=0 AND errorType<>10", selection), selectionArgs,
                        null, null, TextUtils.isEmpty(sortOrder) ? "_id ASC" : sortOrder);
                break;
            default: {
                // The generic tables: row URIs get an _id condition from the path, list URIs pass
                // the caller's selection through as it is. table() throws for anything else,
                // including asset action codes such as assets/update/<id> that only update
                // accepts.
                String table = table(uri);
                if (isRowUri(uri)) {
                    c = db.query(table, projection, and("_id=?", selection), args(id(uri), selectionArgs), null, null, sortOrder);
                } else {
                    c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
                }
            }
        }
        // Observers registered on this URI hear later changes; the asset writes notify the list
        // URIs by name (notifyAssets) so that these cursors refresh.
        c.setNotificationUri(resolver(), uri);
        return c;
    }

    /**
     * The full asset rows, wrapped for the projection: the client's lists (assets/..., queue/queuedAssets) in a
     * ColumnCheckingCursor (AssetCursor's columns only, the file path and playlist only within the playback window;
     * all of AssetCursor's columns when no projection is named), the SDK's own (content/..., internal/...,
     * download/next) in an AssetCursor.
     */
    private Cursor assets(SQLiteDatabase db, boolean client, String[] projection, String where, String[] whereArgs,
                          String selection, String[] selectionArgs, String sortOrder, String defaultOrder) {
        // Every view column is read whatever the projection, so the wrapper has the raw columns it
        // derives from; the caller's sort replaces the branch default only when it is not empty.
        Cursor c = db.query(V_ASSETS, null, and(where, selection), args(whereArgs, selectionArgs), null, null,
                TextUtils.isEmpty(sortOrder) ? defaultOrder : sortOrder);
        if (client) {
            return new ColumnCheckingCursor(c, projection != null ? projection : AssetCursor.allColumnNames());
        }
        // For the SDK a null projection exposes every column of asset_view, queuePosition and
        // playlist included.
        return new AssetCursor(c, projection != null ? projection : c.getColumnNames());
    }

    // ---------------------------------------------------------------- insert

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Each insert is a single statement, so no explicit transaction is opened here.
        SQLiteDatabase db = helper.getWritableDatabase();
        int code = match(uri);
        String table;
        // Only list URIs accept inserts; row URIs and the asset and queue action URIs reach the
        // default branch and throw.
        switch (code) {
            case CONTENT:
                // A new asset goes into the base table with no queue row, so it appears in the
                // deferred list until queue/add puts it in the queue.
                table = T_ASSETS;
                break;
            case FRAGMENT:
                table = T_FRAGMENT;
                // stamped() works on a copy, so the caller's ContentValues is left without the
                // added modifyTime.
                values = stamped(values);
                break;
            case LICENSE:
            case MANIFEST:
            case DEND:
            case DREMOVED:
            case ASSETVIEWED:
            case ADVIDEO:
            case ADTRACKING:
            case VASTAD:
            case CREATIVE:
            case ADIMPRESSION:
            case PLAYLIST:
            case PLAYLISTITEM:
            case CLIENTSETTINGS:
                // table() matches the URI again and gets the same code as above, so every case
                // listed here has a table.
                table = table(uri);
                break;
            default:
                throw new IllegalArgumentException("Unsupported insert " + uri);
        }
        // SQLiteDatabase.insert returns -1 when the row is not written; the caller then gets a
        // null Uri and no observer is told.
        long id = db.insert(table, null, values);
        if (id < 0) {
            return null;
        }
        // The request URI with the new id appended: an insert on .../fragment that gets id 12
        // returns .../fragment/12.
        Uri row = ContentUris.withAppendedId(uri, id);
        if (code == CONTENT) {
            // A new asset changes the lists but not the queue, so the queue URI is not notified.
            notifyAssets(id, false);
        } else if (code == ADVIDEO) {
            // Ad video observers watch the next URI, so that URI is notified instead of the list
            // URI.
            notify(AdVideoColumns.AdVideoUris.getNextContentUri(authority));
        } else {
            notify(uri);
        }
        return row;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Only fragments are batched here; any other URI takes the ContentProvider default, which
        // calls insert() once for each value.
        if (match(uri) != FRAGMENT) {
            return super.bulkInsert(uri, values);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        int added = 0;
        // One transaction for the whole batch. A row that fails to insert returns -1, is left out
        // of the count and does not roll back the others.
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                if (db.insert(T_FRAGMENT, null, stamped(v)) >= 0) {
                    added++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // One notification for the whole batch, and none when nothing was added.
        if (added > 0) {
            notify(uri);
        }
        return added;
    }

    // ---------------------------------------------------------------- update

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int code = match(uri);
        int count;
        // Every branch runs in one transaction, so multi-statement actions such as the index shift
        // and queue insert in queueAdd, or the dequeue and report row in downloadComplete, commit
        // or roll back together. An exception from a branch skips setTransactionSuccessful, and
        // the finally block ends the transaction without committing.
        db.beginTransaction();
        try {
            switch (code) {
                case ASSETS_UPDATE_ID:
                    count = updateAsset(db, uri, values);
                    break;
                case CONTENT_ID:
                case INTERNAL_UPDATE_ID:
                case INTERNAL_PARSERUPDATE_ID:
                case INTERNAL_DOWNLOADERUPDATE_ID:
                case INTERNAL_SILENTUPDATE_ID:
                case INTERNAL_DOWNLOADERSILENTUPDATE_ID:
                case DOWNLOAD_ERROR_ID:
                case DOWNLOAD_MAXERROR_ID:
                    // Plain updates of one asset row by id; the caller's selection is ignored.
                    // These codes differ only in which observers notifyUpdate tells afterwards.
                    count = db.update(T_ASSETS, values, "_id=?", id(uri));
                    break;
                case CONTENT:
                    // The caller's selection alone picks the rows, so an empty selection updates
                    // every asset.
                    count = db.update(T_ASSETS, values, selection, selectionArgs);
                    break;
                case ASSETS_DELETE_ID:
                    count = markDeleted(db, uri, values);
                    break;
                case ASSETS_EXPIRE_ID:
                    count = expire(db, uri);
                    break;
                case INTERNAL_PARSECOMPLETE_ID:
                    count = parseComplete(db, uri, values);
                    break;
                case QUEUE_ADD_ID:
                    count = queueAdd(db, uri, values);
                    break;
                case QUEUE_PAUSE_ID:
                    // The values decide between pause and resume; notifyUpdate then signals
                    // dq/pause/<id>.
                    count = db.update(T_ASSETS, values, "_id=?", id(uri));
                    break;
                case QUEUE_RESET_ID:
                    count = resetErrors(db, uri);
                    break;
                case QUEUE_RESET_MDA:
                    count = resetDenied(db, 13);
                    break;
                case QUEUE_RESET_MAD:
                    count = resetDenied(db, 14);
                    break;
                case QUEUE_RESET_MAC:
                    count = resetDenied(db, 17);
                    break;
                case QUEUE_RESET_PERM:
                    count = resetDenied(db, 15);
                    break;
                case DOWNLOAD_COMPLETE_ID:
                    count = downloadComplete(db, uri, values);
                    break;
                case FRAGMENT:
                    // stamped() adds modifyTime to a copy unless the caller set one, so every
                    // fragment update carries a change time.
                    count = db.update(T_FRAGMENT, stamped(values), selection, selectionArgs);
                    break;
                case FRAGMENT_ID:
                    count = db.update(T_FRAGMENT, stamped(values), and("_id=?", selection), args(id(uri), selectionArgs));
                    break;
                case FRAGMENT_PARENT:
                    count = db.update(T_FRAGMENT, stamped(values), and("parentUuid=?", selection), args(last(uri), selectionArgs));
                    break;
                case LICENSE:
                case MANIFEST:
                case DEND:
                case DREMOVED:
                case ASSETVIEWED:
                case ADVIDEO:
                case ADTRACKING:
                case VASTAD:
                case CREATIVE:
                case ADIMPRESSION:
                case PLAYLIST:
                case PLAYLISTITEM:
                case CLIENTSETTINGS:
                    count = db.update(table(uri), values, selection, selectionArgs);
                    break;
                case ADVIDEO_ID:
                case ADTRACKING_ID:
                case VASTAD_ID:
                case CREATIVE_ID:
                case ADIMPRESSION_ID:
                case PLAYLIST_ID:
                case PLAYLISTITEM_ID:
                    // Row URIs: the id from the path is ANDed with the caller's selection, with
                    // the id bound first.
                    count = db.update(table(uri), values, and("_id=?", selection), args(id(uri), selectionArgs));
                    break;
                default:
                    // Thrown inside the try block, so the finally still ends the transaction,
                    // uncommitted.
                    throw new IllegalArgumentException("Unsupported update " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Observers are told only after the commit, and only when at least one row changed.
        if (count > 0) {
            notifyUpdate(code, uri);
        }
        return count;
    }

    /** /assets/update/&lt;id&gt;: the client-side fields; the first time a play time is set, an assets-viewed report row is written. */
    private int updateAsset(SQLiteDatabase db, Uri uri, ContentValues values) {
        // The old firstPlayTime is read before the write, so that a first play can be told apart
        // from a later one.
        long[] before = longs(db, uri, "firstPlayTime");
        int count = db.update(T_ASSETS, values, "_id=?", id(uri));
        Long played = values.getAsLong("firstPlayTime");
        // Only the first play is reported: the row existed, its old value was 0 or less and the
        // new value is positive. For example 0 to 1700 writes one assetviewed row, 1700 to 1800
        // writes none, and a missing firstPlayTime key writes none.
        if (count > 0 && before != null && before[0] <= 0 && played != null && played > 0) {
            // keys() reads after the update, so the report row carries any assetId or uuid set in
            // the same values.
            String[] keys = keys(db, ContentUris.parseId(uri));
            ContentValues viewed = new ContentValues();
            viewed.put("assetId", keys[0]);
            viewed.put("uuid", keys[1]);
            viewed.put("timestamp", played);
            db.insert(T_ASSETVIEWED, null, viewed);
        }
        return count;
    }

    /**
     * /assets/delete/&lt;id&gt;: marks the asset for deletion, which the asset delete worker (ContentDeleter) carries
     * out once the downloader has let go of it (files, segments and row). delete_reason is an EventStore.DeleteReason
     * ordinal: 2 is a remote (server requested) delete, contentState 2; any other reason is a user delete,
     * contentState 1. The asset leaves the queue.
     */
    private int markDeleted(SQLiteDatabase db, Uri uri, ContentValues values) {
        // values may be null; the reason is then null and the asset counts as a user delete.
        Integer reason = values == null ? null : values.getAsInteger("delete_reason");
        ContentValues cv = new ContentValues();
        // For example delete_reason 2 stores contentState 2, while 0, any other value or no reason
        // stores 1; either way the row drops out of every LIVE list.
        cv.put("contentState", reason != null && reason == 2 ? 2 : 1);
        cv.put("pending", 0);
        int count = db.update(T_ASSETS, cv, "_id=?", id(uri));
        // The queue entry goes whatever the update count; dequeue does nothing when the asset has
        // no queue row.
        dequeue(db, ContentUris.parseId(uri));
        return count;
    }

    /** /assets/expire/&lt;id&gt;: the asset is expired (status 11, contentState 3) and leaves the queue. */
    private int expire(SQLiteDatabase db, Uri uri) {
        ContentValues cv = new ContentValues();
        // Status 11 also keeps the asset out of the deferred list, which excludes statuses 10 and
        // 11.
        cv.put("errorType", 11);
        cv.put("contentState", 3);
        cv.put("pending", 0);
        int count = db.update(T_ASSETS, cv, "_id=?", id(uri));
        dequeue(db, ContentUris.parseId(uri));
        return count;
    }

    /**
     * /internal/parsecomplete/&lt;id&gt;: stores the parsed asset; an asset still in a parse state (below 0), or not
     * pending (0) while queued, becomes pending (1) when it is queued and not pending (0) otherwise.
     */
    private int parseComplete(SQLiteDatabase db, Uri uri, ContentValues values) {
        // The parsed values are written first, so the status check below sees any errorType they
        // set.
        int count = db.update(T_ASSETS, values, "_id=?", id(uri));
        // The second column is an SQL expression evaluated on the row: 1 when the asset has a
        // queue row, 0 when it does not.
        long[] row = longs(db, uri, "errorType", "queuePosition IS NOT NULL");
        if (count > 0 && row != null) {
            boolean queued = row[1] == 1;
            // For example errorType -2 while queued becomes 1, -2 while not queued becomes 0, and
            // 0 while queued becomes 1. A status of 0 outside the queue, and any positive status,
            // stays as it is.
            if (row[0] < 0 || (row[0] == 0 && queued)) {
                ContentValues cv = new ContentValues();
                cv.put("errorType", queued ? 1 : 0);
                db.update(T_ASSETS, cv, "_id=?", id(uri));
            }
        }
        return count;
    }

    /**
     * /queue/add/&lt;id&gt;: stores the asset's values and puts it in the queue at queuePosition (Integer.MAX_VALUE or
     * anything past the end appends; an asset already queued moves). A not-pending asset (0) becomes pending (1);
     * parse states and the statuses the caller set are kept.
     */
    private int queueAdd(SQLiteDatabase db, Uri uri, ContentValues values) {
        // The values are copied, so the caller's ContentValues keeps queuePosition; the position
        // tells the queue where to put the asset and is not written to the assets table.
        ContentValues cv = new ContentValues(values);
        Integer position = cv.getAsInteger("queuePosition");
        cv.remove("queuePosition");
        long asset = ContentUris.parseId(uri);
        // With only a position given there is nothing to write to the row, so the count is 1 when
        // the asset row exists and 0 when it does not.
        int count = cv.size() > 0 ? db.update(T_ASSETS, cv, "_id=?", id(uri)) : exists(db, uri);
        // No matching asset: nothing is queued and the queue is left untouched.
        if (count <= 0) {
            return count;
        }
        // The asset's old entry is removed first, which closes its gap; size then counts only the
        // other queued assets, so a move lands at the intended index.
        dequeue(db, asset);
        long size = DatabaseUtils.queryNumEntries(db, T_QUEUE);
        // For example, with three queued assets at indices 0 to 2, position 1 gives index 1, while
        // a null, negative or Integer.MAX_VALUE position gives 3, the end of the queue.
        long index = position == null || position < 0 || position > size ? size : position;
        // Entries at or after the target move back by one to free it; inserting at 1 turns indices
        // 1 and 2 into 2 and 3.
        db.execSQL("UPDATE queue SET queueIndex=queueIndex+1 WHERE queueIndex>=?", new Object[]{index});
        ContentValues q = new ContentValues();
        q.put("asset", asset);
        q.put("queueIndex", index);
        // The queue's asset column is UNIQUE, so a second row for the same asset would fail; the
        // dequeue above prevents that.
        db.insert(T_QUEUE, null, q);
        ContentValues status = new ContentValues();
        status.put("errorType", 1);
        // The errorType=0 condition means only a not-pending asset changes, so parse states and
        // statuses the caller wrote are kept.
        db.update(T_ASSETS, status, "_id=? AND errorType=0", id(uri));
        return count;
    }

    /** /queue/reset/&lt;id&gt;: clears the asset's error counts; an asset in a retryable error (3-7) is pending again. */
    private int resetErrors(SQLiteDatabase db, Uri uri) {
        ContentValues cv = new ContentValues();
        cv.put("errorCount", 0);
        cv.put("segmentErrorCount", 0);
        // Both error counts are cleared whatever the status; the number returned is the row count
        // of this first update.
        int count = db.update(T_ASSETS, cv, "_id=?", id(uri));
        ContentValues status = new ContentValues();
        status.put("errorType", 1);
        // For example errorType 5 becomes 1, while 10 stays 10 with only its counts cleared.
        db.update(T_ASSETS, status, "_id=? AND errorType BETWEEN 3 AND 7", id(uri));
        return count;
    }

    /**
     * /queue/reset{mda,mad,mac,perm}: queued assets held in the named state (13 DENIED MDA, 14 DENIED MAD,
     * 17 DENIED COPIES, 15 BLOCKED AWAITING PERMISSION) are pending again, so the engine asks for permission anew.
     */
    private int resetDenied(SQLiteDatabase db, int status) {
        ContentValues cv = new ContentValues();
        cv.put("errorType", 1);
        cv.put("errorCount", 0);
        // Only assets that have a queue row are changed; the status is bound as a string argument,
        // and the result counts every asset that was reset.
        return db.update(T_ASSETS, cv, "errorType=? AND _id IN (SELECT asset FROM queue)", new String[]{Integer.toString(status)});
    }

    /**
     * /download/complete/&lt;id&gt;: stores the asset as complete (status 10), takes it out of the queue and records a
     * download-end report row for the backplane.
     */
    private int downloadComplete(SQLiteDatabase db, Uri uri, ContentValues values) {
        // The values are copied and the status and pending flag are set last, so they override
        // anything the caller put in values.
        ContentValues cv = new ContentValues(values);
        cv.put("errorType", 10);
        cv.put("pending", 0);
        int count = db.update(T_ASSETS, cv, "_id=?", id(uri));
        // The dequeue and the download-end report happen only if the asset row existed.
        if (count > 0) {
            long asset = ContentUris.parseId(uri);
            dequeue(db, asset);
            String[] keys = keys(db, asset);
            ContentValues end = new ContentValues();
            end.put("assetId", keys[0]);
            end.put("uuid", keys[1]);
            end.put("reason", "DOWNLOAD COMPLETE");
            db.insert(T_DEND, null, end);
        }
        return count;
    }

    /**
     * Chooses observers by code after a committed update. The two silent codes tell nobody, so no
     * observer hears those writes.
     */
    private void notifyUpdate(int code, Uri uri) {
        switch (code) {
            case INTERNAL_SILENTUPDATE_ID:
            case INTERNAL_DOWNLOADERSILENTUPDATE_ID:
                return;
            case ASSETS_UPDATE_ID:
            case CONTENT_ID:
            case INTERNAL_UPDATE_ID:
            case INTERNAL_PARSERUPDATE_ID:
            case INTERNAL_DOWNLOADERUPDATE_ID:
                // These codes leave the queue alone, so only the row URI and the lists are told.
                notifyAssets(ContentUris.parseId(uri), false);
                return;
            case CONTENT:
                // A selection-based update names no single row, so only the list URIs are told,
                // the queue included.
                notifyAssets(-1, true);
                return;
            case ASSETS_DELETE_ID:
            case ASSETS_EXPIRE_ID:
                notifyAssets(ContentUris.parseId(uri), true);
                // isRemote reads contentState after the commit and only for a delete URI, so an
                // expire always signals dq/removal.
                notify(Uri.parse("content://" + authority + (isRemote(uri) ? "/dq/remoteremoval" : "/dq/removal")));
                return;
            case QUEUE_PAUSE_ID:
                notifyAssets(ContentUris.parseId(uri), true);
                // The service pauses or resumes the item named by the last segment of dq/pause/<id>.
                notify(Uri.parse("content://" + authority + "/dq/pause/" + ContentUris.parseId(uri)));
                return;
            case INTERNAL_PARSECOMPLETE_ID:
            case QUEUE_ADD_ID:
            case QUEUE_RESET_ID:
            case DOWNLOAD_COMPLETE_ID:
            case DOWNLOAD_ERROR_ID:
            case DOWNLOAD_MAXERROR_ID:
                notifyAssets(ContentUris.parseId(uri), true);
                return;
            case QUEUE_RESET_MDA:
            case QUEUE_RESET_MAD:
            case QUEUE_RESET_MAC:
            case QUEUE_RESET_PERM:
                // Many rows may change at once, so the lists are told without a row id.
                notifyAssets(-1, true);
                return;
            case ADVIDEO:
            case ADVIDEO_ID:
                // Ad video changes are announced on the next URI only, as in insert.
                notify(AdVideoColumns.AdVideoUris.getNextContentUri(authority));
                return;
            default:
                notify(uri);
        }
    }

    private boolean isRemote(Uri uri) {
        if (match(uri) != ASSETS_DELETE_ID) {
            return false;
        }
        // contentState 2 is what markDeleted stores for delete_reason 2.
        long[] row = longs(helper.getReadableDatabase(), uri, "contentState");
        return row != null && row[0] == 2;
    }

    // ---------------------------------------------------------------- delete

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int code = match(uri);
        int count;
        // As in update, every branch shares one transaction, so deleting assets together with
        // their queue entries, segments and report rows commits all at once or not at all.
        db.beginTransaction();
        try {
            switch (code) {
                case CONTENT:
                    // A deleted asset is reported to the backplane as removed.
                    count = deleteAssets(db, selection, selectionArgs, true, false);
                    break;
                case CONTENT_ID:
                    count = deleteAssets(db, and("_id=?", selection), args(id(uri), selectionArgs), true, false);
                    break;
                case ASSETS_DELETE:
                    // Delete-all (reset): rows, their segments and queue entries go; each is reported removed.
                    count = deleteAssets(db, selection, selectionArgs, true, true);
                    break;
                case ASSETS_SWITCH_DELETE:
                    // Delete-all for a change of user: nothing is reported for the old user's assets.
                    count = deleteAssets(db, selection, selectionArgs, false, true);
                    break;
                case QUEUE_ADD_ID:
                    // The asset leaves the queue; its row stays.
                    count = DatabaseUtils.queryNumEntries(db, T_QUEUE, "asset=?", id(uri)) > 0 ? 1 : 0;
                    dequeue(db, ContentUris.parseId(uri));
                    break;
                case FRAGMENT:
                    count = db.delete(T_FRAGMENT, selection, selectionArgs);
                    break;
                case FRAGMENT_ID:
                    count = db.delete(T_FRAGMENT, and("_id=?", selection), args(id(uri), selectionArgs));
                    break;
                case FRAGMENT_PARENT:
                    count = db.delete(T_FRAGMENT, and("parentUuid=?", selection), args(last(uri), selectionArgs));
                    break;
                // The uuid IS NOT NULL in the subquery matters: in SQL a NULL inside a NOT IN list
                // makes the test unknown for every row, so without it nothing would be deleted.
                case FRAGMENT_ORPHANED:
                    // Segments whose parent asset no longer exists.
                    count = db.delete(T_FRAGMENT, and("parentUuid IS NULL OR parentUuid NOT IN (SELECT uuid FROM assets WHERE uuid IS NOT NULL)", selection), selectionArgs);
                    break;
                case LICENSE_UUID:
                    count = db.delete(T_LICENSE, and("uuid=?", selection), args(last(uri), selectionArgs));
                    break;
                case VASTAD:
                    // Ad deletes go through deleteAds, so the creatives and tracking rows of an ad
                    // id are removed along with its last ad.
                    count = deleteAds(db, selection, selectionArgs);
                    break;
                case VASTAD_ID:
                    count = deleteAds(db, and("_id=?", selection), args(id(uri), selectionArgs));
                    break;
                case LICENSE:
                case MANIFEST:
                case DEND:
                case DREMOVED:
                case ASSETVIEWED:
                case ADVIDEO:
                case ADTRACKING:
                case CREATIVE:
                case ADIMPRESSION:
                case PLAYLIST:
                case PLAYLISTITEM:
                case CLIENTSETTINGS:
                    count = db.delete(table(uri), selection, selectionArgs);
                    break;
                case ADVIDEO_ID:
                case ADTRACKING_ID:
                case CREATIVE_ID:
                case ADIMPRESSION_ID:
                case PLAYLIST_ID:
                case PLAYLISTITEM_ID:
                    count = db.delete(table(uri), and("_id=?", selection), args(id(uri), selectionArgs));
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported delete " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            // notifyAssets with -1 skips the row URI, even for content/<id>, and tells the lists
            // and the queue.
            if (code == CONTENT || code == CONTENT_ID || code == ASSETS_DELETE || code == ASSETS_SWITCH_DELETE) {
                notifyAssets(-1, true);
            } else if (code == QUEUE_ADD_ID) {
                // An asset that leaves the queue moves into the deferred list, so both list URIs
                // are told as well as the request URI.
                notify(Uri.parse("content://" + authority + "/assets/deferred"));
                notify(Uri.parse("content://" + authority + "/queue/queuedAssets"));
                notify(uri);
            } else {
                notify(uri);
            }
        }
        return count;
    }

    /**
     * Deletes vast ads. The creatives and tracking URLs of an ad id go with its last ad, so that the ad videos no
     * creative refers to any more can be cleaned up.
     */
    private int deleteAds(SQLiteDatabase db, String selection, String[] selectionArgs) {
        List<String> adIds = new ArrayList<>();
        // The ad ids are collected before the delete, because the rows that hold them are gone
        // afterwards.
        try (Cursor c = db.query(T_VASTAD, new String[]{"adid"}, selection, selectionArgs, null, null, null)) {
            while (c.moveToNext()) {
                adIds.add(c.getString(0));
            }
        }
        int count = db.delete(T_VASTAD, selection, selectionArgs);
        for (String adId : adIds) {
            // Only when no vastad row with this adid is left. For example, with two ads sharing
            // adid A, deleting one leaves the creatives and tracking in place, and deleting both
            // removes them.
            if (adId != null && DatabaseUtils.queryNumEntries(db, T_VASTAD, "adid=?", new String[]{adId}) == 0) {
                db.delete(T_CREATIVE, "adid=?", new String[]{adId});
                db.delete(T_ADTRACKING, "adid=?", new String[]{adId});
            }
        }
        return count;
    }

    /**
     * Deletes one row at a time so each asset's queue entry, segments and report row are handled
     * with it. report writes a dremoved row for each asset, and segments removes its fragments by
     * uuid.
     */
    private int deleteAssets(SQLiteDatabase db, String selection, String[] selectionArgs, boolean report, boolean segments) {
        List<String[]> rows = new ArrayList<>();
        // Ids and keys are read before anything is deleted, because the report rows need assetId
        // and uuid after the asset row is gone.
        Cursor c = db.query(T_ASSETS, new String[]{"_id", "assetId", "uuid"}, selection, selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                rows.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
            }
        } finally {
            c.close();
        }
        int count = 0;
        for (String[] row : rows) {
            // A row already gone by the time it is reached is skipped and not counted.
            if (db.delete(T_ASSETS, "_id=?", new String[]{row[0]}) <= 0) {
                continue;
            }
            count++;
            dequeue(db, Long.parseLong(row[0]));
            // An asset without a uuid has no fragments that could match its parentUuid.
            if (segments && row[2] != null) {
                db.delete(T_FRAGMENT, "parentUuid=?", new String[]{row[2]});
            }
            if (report) {
                ContentValues removed = new ContentValues();
                removed.put("assetId", row[1]);
                removed.put("uuid", row[2]);
                db.insert(T_DREMOVED, null, removed);
            }
        }
        return count;
    }

    // ---------------------------------------------------------------- helpers

    /** Takes the asset out of the queue and closes the gap in the queue indices. */
    private static void dequeue(SQLiteDatabase db, long asset) {
        String[] arg = {Long.toString(asset)};
        Cursor c = db.query(T_QUEUE, QueueIndexColumns.projection, "asset=?", arg, null, null, null);
        try {
            // Not queued: nothing to delete and no indices to shift.
            if (!c.moveToFirst()) {
                return;
            }
            long index = c.getLong(0);
            db.delete(T_QUEUE, "asset=?", arg);
            // For example, with indices 0 to 3 and the asset at 1 removed, indices 2 and 3 become
            // 1 and 2, so the queue stays gap-free.
            db.execSQL("UPDATE queue SET queueIndex=queueIndex-1 WHERE queueIndex>?", new Object[]{index});
        } finally {
            c.close();
        }
    }

    /** The asset's assetId and uuid, for the report rows. */
    private static String[] keys(SQLiteDatabase db, long asset) {
        Cursor c = db.query(T_ASSETS, new String[]{"assetId", "uuid"}, "_id=?", new String[]{Long.toString(asset)}, null, null, null);
        try {
            // With no such row, a two-element array of nulls is returned, so report rows get a
            // null assetId and uuid instead of an error.
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1)} : new String[2];
        } finally {
            c.close();
        }
    }

    /** Reads numeric columns of the asset row the URI names from the asset view; null when there is no such row. */
    private static long[] longs(SQLiteDatabase db, Uri uri, String... columns) {
        // The columns may be SQL expressions, as in parseComplete; they are evaluated against
        // asset_view and each one is read with getLong.
        Cursor c = db.query(V_ASSETS, columns, "_id=?", id(uri), null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            long[] out = new long[columns.length];
            for (int i = 0; i < columns.length; i++) {
                out[i] = c.getLong(i);
            }
            return out;
        } finally {
            c.close();
        }
    }

    /**
     * 1 when the asset row exists and 0 when it does not, in the form of an update count.
     */
    private static int exists(SQLiteDatabase db, Uri uri) {
        return longs(db, uri, "_id") == null ? 0 : 1;
    }

    /** Fragment writes carry the time of the change (seconds), which the DRM refresh reads. */
    private static ContentValues stamped(ContentValues values) {
        ContentValues cv = new ContentValues(values);
        if (!cv.containsKey("modifyTime")) {
            // Seconds, not milliseconds: 1,700,000,000,123 ms is stored as 1,700,000,000. A
            // modifyTime the caller supplies wins.
            cv.put("modifyTime", System.currentTimeMillis() / 1000);
        }
        return cv;
    }

    /**
     * Goes through ContentUris.parseId, so only the numeric last segment is used; a last segment
     * that is not a number throws NumberFormatException.
     */
    private static String[] id(Uri uri) {
        return new String[]{Long.toString(ContentUris.parseId(uri))};
    }

    /**
     * The raw last path segment as a one-element argument array, ready for a single ? placeholder.
     */
    private static String[] last(Uri uri) {
        return new String[]{uri.getLastPathSegment()};
    }

    /**
     * Only the ad, impression and playlist row codes; content, fragment and license rows are
     * handled in branches of their own.
     */
    private static boolean isRowUri(Uri uri) {
        switch (match(uri)) {
            case ADVIDEO_ID:
            case ADTRACKING_ID:
            case VASTAD_ID:
            case CREATIVE_ID:
            case ADIMPRESSION_ID:
            case PLAYLIST_ID:
            case PLAYLISTITEM_ID:
                return true;
            default:
                return false;
        }
    }

    /**
     * Maps list and row codes to their table; asset, queue and fragment codes throw here, because
     * they have dedicated branches.
     */
    private static String table(Uri uri) {
        switch (match(uri)) {
            case LICENSE:
            case LICENSE_UUID:
                return T_LICENSE;
            case MANIFEST:
                return T_MANIFEST;
            case DEND:
                return T_DEND;
            case DREMOVED:
                return T_DREMOVED;
            case ASSETVIEWED:
                return T_ASSETVIEWED;
            case ADVIDEO:
            case ADVIDEO_ID:
                return T_ADVIDEO;
            case ADTRACKING:
            case ADTRACKING_ID:
                return T_ADTRACKING;
            case VASTAD:
            case VASTAD_ID:
                return T_VASTAD;
            case CREATIVE:
            case CREATIVE_ID:
                return T_CREATIVE;
            case ADIMPRESSION:
            case ADIMPRESSION_ID:
                return T_ADIMPRESSION;
            case PLAYLIST:
            case PLAYLIST_ID:
                return T_PLAYLIST;
            case PLAYLISTITEM:
            case PLAYLISTITEM_ID:
                return T_PLAYLISTITEM;
            case CLIENTSETTINGS:
                return T_CLIENTSETTINGS;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** Joins the provider's own condition and the caller's selection. */
    private static String and(String where, String selection) {
        // For example "_id=?" and "x=?" give "(_id=?) AND (x=?)"; when one side is empty the other
        // is returned as it is, and when both are empty the caller's selection is returned.
        if (TextUtils.isEmpty(where)) {
            return selection;
        }
        if (TextUtils.isEmpty(selection)) {
            return where;
        }
        return "(" + where + ") AND (" + selection + ")";
    }

    /** The provider's arguments first, then the caller's, in the order of {@link #and}. */
    private static String[] args(String[] whereArgs, String[] selectionArgs) {
        // Null and empty arrays both count as absent; for example {5} and {a, b} give {5, a, b}.
        if (whereArgs == null || whereArgs.length == 0) {
            return selectionArgs;
        }
        if (selectionArgs == null || selectionArgs.length == 0) {
            return whereArgs;
        }
        String[] out = new String[whereArgs.length + selectionArgs.length];
        System.arraycopy(whereArgs, 0, out, 0, whereArgs.length);
        System.arraycopy(selectionArgs, 0, out, whereArgs.length, selectionArgs.length);
        return out;
    }

    private ContentResolver resolver() {
        return getContext().getContentResolver();
    }

    private void notify(Uri uri) {
        resolver().notifyChange(uri, null);
    }

    /**
     * Tells the observers of the asset lists (the row, /content, /assets/root, /assets/downloaded, /assets/deferred)
     * that assets changed, and the queue observers (/queue/queuedAssets) too when the queue changed.
     */
    private void notifyAssets(long id, boolean queue) {
        String base = "content://" + authority;
        // -1 means no single row, so the row URI is skipped and only the lists are told.
        if (id >= 0) {
            notify(ContentUris.withAppendedId(AssetContract.AssetContentContract.contentUri(authority), id));
        }
        notify(AssetContract.AssetContentContract.contentUri(authority));
        notify(Uri.parse(base + "/assets/root"));
        notify(Uri.parse(base + "/assets/downloaded"));
        notify(Uri.parse(base + "/assets/deferred"));
        if (queue) {
            notify(Uri.parse(base + "/queue/queuedAssets"));
        }
    }

    // ---------------------------------------------------------------- schema

    /**
     * The tables. Column names follow AssetContract.columnNames (assets), the fragment values the segmented file
     * writes (fragment), QueueIndexColumns (queue), LicenseManager (license), the root manifest rows (manifest), the
     * report readers in BackplaneAssetSync (dend, dremoved, assetviewed), AdVideoColumns, AdTrackingColumns,
     * VastAdColumns, ImpressionColumns, the VAST creative values (creative), PlaylistColumns and PlaylistItemColumns.
     */
    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context, String name) {
            // Schema version 1; onCreate below runs only when the database file does not exist
            // yet.
            super(context, name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // endWindow defaults to the largest long and startWindow to 0, so a new asset's
            // playback window is open until other values are written.
            db.execSQL("CREATE TABLE assets ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, parentUuid TEXT, feedUuid TEXT, assetId TEXT,"
                    + " assetUrl TEXT, creationTime INTEGER DEFAULT 0, currentSize INTEGER DEFAULT 0, description TEXT,"
                    + " errorType INTEGER DEFAULT 0, expectedSize INTEGER DEFAULT 0, contentLength INTEGER DEFAULT 0,"
                    + " filePath TEXT, mimeType TEXT, modifyTime INTEGER DEFAULT 0, completeTime INTEGER DEFAULT 0,"
                    + " errorCount INTEGER DEFAULT 0, pending INTEGER DEFAULT 0, addedToQueue INTEGER DEFAULT 0,"
                    + " contentType INTEGER DEFAULT 0, subContentType INTEGER DEFAULT 0,"
                    + " hlsFragmentCompletedCount INTEGER DEFAULT 0, hlsFragmentCount INTEGER DEFAULT 0,"
                    + " hlsVideoFragmentCount INTEGER DEFAULT 0, hlsVideoFragmentCompletedCount INTEGER DEFAULT 0,"
                    + " hlsRetryCount INTEGER DEFAULT 0, targetDuration INTEGER DEFAULT 0, bitrate INTEGER DEFAULT 0,"
                    + " audio_bitrate INTEGER DEFAULT 0, resolution TEXT, durationSeconds INTEGER DEFAULT 0,"
                    + " manifest_string BLOB, hlsdownloadEncryptionKeys INTEGER DEFAULT 0, hlsVersion TEXT,"
                    + " playlistType TEXT, hlsCodecs TEXT, contentState INTEGER DEFAULT 0, firstPlayTime INTEGER DEFAULT 0,"
                    + " endWindow INTEGER DEFAULT 9223372036854775807, startWindow INTEGER DEFAULT 0, ead INTEGER DEFAULT -1,"
                    + " eap INTEGER DEFAULT -1, httpStatusCode INTEGER DEFAULT 0, customHeaders TEXT,"
                    + " autoCreated INTEGER DEFAULT 0, subscribed INTEGER DEFAULT 0,"
                    + " activePercentOfDownloads INTEGER DEFAULT 0, assetDownloadLimit INTEGER DEFAULT 0,"
                    + " width INTEGER DEFAULT 0, height INTEGER DEFAULT 0, segmentErrorCount INTEGER DEFAULT 0,"
                    + " downloadPermissionCode INTEGER DEFAULT 0, adSupport INTEGER DEFAULT 0, protected INTEGER DEFAULT 0,"
                    + " unsupportedProtection INTEGER DEFAULT 0, protectionUuid TEXT, hasAllLicenses INTEGER DEFAULT 0,"
                    + " downloadPermissionResponse TEXT, fastplay INTEGER DEFAULT 0, fastPlayReady INTEGER DEFAULT 0,"
                    + " removed INTEGER DEFAULT 0)");
            // Since asset is UNIQUE, each asset has at most one queue row, which queueAdd keeps
            // true by dequeuing first.
            db.execSQL("CREATE TABLE queue (_id INTEGER PRIMARY KEY AUTOINCREMENT, asset INTEGER NOT NULL UNIQUE,"
                    + " queueIndex INTEGER NOT NULL)");
            // The LEFT OUTER JOIN keeps unqueued assets with a NULL queuePosition, and playlist is
            // filePath under a second name.
            db.execSQL("CREATE VIEW asset_view AS SELECT assets.*, queue.queueIndex AS queuePosition,"
                    + " assets.filePath AS playlist FROM assets LEFT OUTER JOIN queue ON queue.asset=assets._id");
            db.execSQL("CREATE TABLE fragment ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, parentUuid TEXT, assetUrl TEXT, filePath TEXT,"
                    + " creationTime INTEGER DEFAULT 0, modifyTime INTEGER DEFAULT 0, completeTime INTEGER DEFAULT -1,"
                    + " currentSize INTEGER DEFAULT 0, expectedSize INTEGER DEFAULT -1, contentLength INTEGER DEFAULT -1,"
                    + " errorType INTEGER DEFAULT 1, errorCount INTEGER DEFAULT 0, httpStatusCode INTEGER DEFAULT 0,"
                    + " pending INTEGER DEFAULT 0, duration INTEGER DEFAULT 0, enc_fragment INTEGER DEFAULT 0,"
                    + " enc_data TEXT, enc_method TEXT, customHeaders TEXT, isRaw INTEGER DEFAULT 0, rawTag TEXT,"
                    + " rawData TEXT, fileType INTEGER DEFAULT 0, fileSubtype TEXT, mimeType TEXT, rawAttribs TEXT,"
                    + " rawId INTEGER DEFAULT 0, rawParent INTEGER DEFAULT 0, lastPercentContribution INTEGER DEFAULT 0,"
                    + " containsAd INTEGER DEFAULT 0, fastplay INTEGER DEFAULT 0, fpBitRate INTEGER DEFAULT 0,"
                    + " segIndx INTEGER DEFAULT 0)");
            // Serves the parentUuid lookups, the grouped counts and the deletes by parent.
            db.execSQL("CREATE INDEX fragment_parent ON fragment (parentUuid)");
            db.execSQL("CREATE TABLE license (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, key TEXT, cache_id TEXT)");
            db.execSQL("CREATE TABLE manifest (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, line TEXT, lang TEXT,"
                    + " sub_folder TEXT, type INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE dend (_id INTEGER PRIMARY KEY AUTOINCREMENT, assetId TEXT, uuid TEXT, reason TEXT)");
            db.execSQL("CREATE TABLE dremoved (_id INTEGER PRIMARY KEY AUTOINCREMENT, assetId TEXT, uuid TEXT)");
            db.execSQL("CREATE TABLE assetviewed (_id INTEGER PRIMARY KEY AUTOINCREMENT, assetId TEXT, uuid TEXT,"
                    + " timestamp INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE advideo (_id INTEGER PRIMARY KEY AUTOINCREMENT, assetUrl TEXT,"
                    + " expectedSize INTEGER DEFAULT 0, contentLength INTEGER DEFAULT 0, currentSize INTEGER DEFAULT 0,"
                    + " filePath TEXT, errorType INTEGER DEFAULT 0, creationTime INTEGER DEFAULT 0,"
                    + " modifyTime INTEGER DEFAULT 0, completeTime INTEGER DEFAULT 0, httpStatusCode INTEGER DEFAULT 0,"
                    + " errorCount INTEGER DEFAULT 0, contentState INTEGER DEFAULT 0, pending INTEGER DEFAULT 0,"
                    + " metadata TEXT, mimeType TEXT, clientAuthority TEXT)");
            db.execSQL("CREATE TABLE adtracking (_id INTEGER PRIMARY KEY AUTOINCREMENT, adid TEXT, url TEXT, name TEXT,"
                    + " type INTEGER DEFAULT 0, videoOffset TEXT, creativeid TEXT)");
            db.execSQL("CREATE TABLE vastad (_id INTEGER PRIMARY KEY AUTOINCREMENT, adid TEXT, assetid INTEGER,"
                    + " seq INTEGER DEFAULT 0, adsystem TEXT, modifyTime INTEGER DEFAULT 0, refreshTime INTEGER DEFAULT 0,"
                    + " title TEXT, descript TEXT, error TEXT, url TEXT, timeOffset TEXT, breakType TEXT, breakId TEXT,"
                    + " repeatAfter TEXT, sourceId TEXT, allowMulti INTEGER DEFAULT 0, followRedirects INTEGER DEFAULT 0,"
                    + " vmapTracking TEXT, startTime INTEGER DEFAULT 0, duration INTEGER DEFAULT 0, inactive INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE creative (_id INTEGER PRIMARY KEY AUTOINCREMENT, adid TEXT, creativeid TEXT,"
                    + " seq INTEGER DEFAULT 0, skip TEXT, mediaid TEXT, duration TEXT, duration_sec INTEGER DEFAULT 0,"
                    + " mfid INTEGER DEFAULT 0, delivery TEXT, type TEXT, width INTEGER DEFAULT 0, height INTEGER DEFAULT 0,"
                    + " scalable INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE adimpression (_id INTEGER PRIMARY KEY AUTOINCREMENT, impType INTEGER DEFAULT 0,"
                    + " impId TEXT, senttime INTEGER DEFAULT 0, url TEXT)");
            db.execSQL("CREATE TABLE playlist (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, assetHistory TEXT,"
                    + " playbackRequired INTEGER DEFAULT 0, searchFromBeginning INTEGER DEFAULT 0,"
                    + " pendingCount INTEGER DEFAULT 0, status INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE assetQueue (_id INTEGER PRIMARY KEY AUTOINCREMENT, queueName TEXT, assetId TEXT,"
                    + " assetIndex INTEGER DEFAULT 0, complete INTEGER DEFAULT 0, pending INTEGER DEFAULT 0,"
                    + " deleted INTEGER DEFAULT 0, expired INTEGER DEFAULT 0, itemState INTEGER DEFAULT 0,"
                    + " pendingDate INTEGER DEFAULT 0, playbackDate INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE clientsettings (_id INTEGER PRIMARY KEY AUTOINCREMENT, wifi_only INTEGER,"
                    + " enabled INTEGER, roaming INTEGER, background_enabled INTEGER, concurrency INTEGER,"
                    + " buffer_size INTEGER, chunk_size INTEGER, settings_priority INTEGER, storage_limit INTEGER,"
                    + " min_space INTEGER, auto_start INTEGER, auto_download INTEGER, notifications INTEGER,"
                    + " allowed_types TEXT, max_downloads INTEGER, max_segments INTEGER, segment_ratio REAL,"
                    + " compressed INTEGER, timeout INTEGER, preload_count INTEGER, max_age INTEGER, retry_limit INTEGER,"
                    + " window INTEGER, interval INTEGER, profile TEXT, min_bitrate INTEGER, max_bitrate INTEGER,"
                    + " languages TEXT, mime_types TEXT, headers TEXT, extras TEXT, destination_path TEXT,"
                    + " skip_license_refresh INTEGER, auto_renew INTEGER, cell_quota_reset_time INTEGER,"
                    + " max_segment_errors INTEGER, progress_interval INTEGER, progress_percent INTEGER,"
                    + " worker_option INTEGER, worker_value INTEGER, retries INTEGER, reportable INTEGER,"
                    + " removed_reporting_level INTEGER, auto_delete INTEGER, auto_delete_days INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
