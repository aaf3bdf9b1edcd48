package com.briridor.virtuososdk.database.impl.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The asset database (Download2GoContentProvider over z), driven through the content URIs the SDK uses.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetProviderTest {
    private static final String AUTHORITY = "nz.co.skygo";
    private static final String BASE = "content://" + AUTHORITY;

    private ContentResolver resolver;
    private final List<Uri> changes = new ArrayList<>();

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        };
        for (String path : new String[]{"/dq/removal", "/dq/remoteremoval", "/dq/pause", "/queue/queuedAssets"}) {
            resolver.registerContentObserver(Uri.parse(BASE + path), true, observer);
        }
    }

    /** What ContentAssetManager.insertAsset writes for a new segmented asset (status -3, parse pending). */
    private long createAsset(String assetId, String uuid, long time) {
        ContentValues cv = new ContentValues();
        cv.put("assetId", assetId);
        cv.put("uuid", uuid);
        cv.put("assetUrl", "http://127.0.0.1/" + assetId + "/manifest.m3u8");
        cv.put("description", "title " + assetId);
        cv.put("contentType", 4);
        cv.put("subContentType", 6);
        cv.put("errorType", -3);
        cv.put("pending", false);
        cv.put("filePath", "/data/virtuoso/media/" + uuid);
        cv.put("endWindow", Long.MAX_VALUE);
        cv.put("modifyTime", time);
        cv.put("creationTime", time);
        Uri row = resolver.insert(Uri.parse(BASE + "/content"), cv);
        assertNotNull(row);
        // The manager reads the new row id from the second path segment.
        return Integer.parseInt(row.getPathSegments().get(1));
    }

    /** ContentQueue.applyPermissionResult: the asset's values plus the queue position, through queue/add/<id>. */
    private int queue(long id, int position) {
        ContentValues cv = new ContentValues();
        cv.put("errorType", 0);
        cv.put("queuePosition", position);
        cv.put("downloadPermissionCode", 0);
        cv.put("pending", true);
        return resolver.update(ContentUris.withAppendedId(Uri.parse(BASE + "/queue/add"), id), cv, null, null);
    }

    private List<Long> ids(Uri uri, String selection, String[] args) {
        List<Long> out = new ArrayList<>();
        try (Cursor c = resolver.query(uri, new String[]{"_id"}, selection, args, null)) {
            while (c.moveToNext()) {
                out.add(c.getLong(0));
            }
        }
        return out;
    }

    private int intColumn(long id, String column) {
        try (Cursor c = resolver.query(ContentUris.withAppendedId(Uri.parse(BASE + "/content"), id), new String[]{column}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    @Test
    public void manifestNamesTheClientPackage() throws Exception {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getApplicationInfo(AUTHORITY, PackageManager.GET_META_DATA);
        assertEquals(AUTHORITY, info.metaData.getString("com.briridor.virtuososdk.client.pckg"));
    }

    @Test
    public void assetsAreCreatedQueuedDeletedAndReported() {
        long first = createAsset("A1", "uuid-1", 100);
        long second = createAsset("A2", "uuid-2", 200);

        // Read back as findAssetById does: the whole row of /content/cid/<assetId>.
        try (Cursor c = resolver.query(Uri.parse(BASE + "/content/cid/A2"), null, null, null, "_id ASC LIMIT 0, 250")) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(second, c.getLong(c.getColumnIndexOrThrow("_id")));
            assertEquals("uuid-2", c.getString(c.getColumnIndexOrThrow("uuid")));
            assertEquals(4, c.getInt(c.getColumnIndexOrThrow("contentType")));
            assertEquals(-3, c.getInt(c.getColumnIndexOrThrow("errorType")));
            assertTrue(c.isNull(c.getColumnIndexOrThrow("queuePosition")));
            // The playlist the asset plays from, made from its stored path (an HLS asset's playlist.m3u8).
            assertEquals("/data/virtuoso/media/uuid-2/playlist.m3u8", c.getString(c.getColumnIndexOrThrow("playlist")));
        }
        assertEquals(2, ids(Uri.parse(BASE + "/content"), "errorType >-2 OR errorType=-3", null).size());

        // Queue: the first at the end, the second at the front.
        assertEquals(1, queue(first, Integer.MAX_VALUE));
        assertEquals(1, queue(second, 0));
        assertTrue(changes.contains(Uri.parse(BASE + "/queue/queuedAssets")));
        try (Cursor c = resolver.query(Uri.parse(BASE + "/queue/queuedAssets"), new String[]{"_id", "queuePosition", "errorType"}, null, null, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(second, c.getLong(0));
            assertEquals(0, c.getInt(1));
            assertEquals(1, c.getInt(2));
            c.moveToNext();
            assertEquals(first, c.getLong(0));
            assertEquals(1, c.getInt(1));
        }
        assertEquals(second, (long) ids(Uri.parse(BASE + "/download/next"), null, null).get(0));

        // Pausing the head leaves the other asset next and tells the service which item to pause.
        ContentValues pause = new ContentValues();
        pause.put("errorType", 9);
        assertEquals(1, resolver.update(ContentUris.withAppendedId(Uri.parse(BASE + "/queue/pause"), second), pause, null, null));
        assertTrue(changes.contains(Uri.parse(BASE + "/dq/pause/" + second)));
        assertEquals(List.of(first), ids(Uri.parse(BASE + "/download/next"), null, null));

        // A user delete marks the first asset (contentState 1), takes it out of the queue and wakes the deleter.
        ContentValues reason = new ContentValues();
        reason.put("delete_reason", 0);
        resolver.update(ContentUris.withAppendedId(Uri.parse(BASE + "/assets/delete"), first), reason, null, null);
        assertTrue(changes.contains(Uri.parse(BASE + "/dq/removal")));
        assertEquals(1, intColumn(first, "contentState"));
        assertEquals(List.of(second), ids(Uri.parse(BASE + "/queue/queuedAssets"), null, null));
        assertEquals(0, intColumn(second, "queuePosition"));
        // ContentDeleter's candidate query finds it.
        assertEquals(List.of(first), ids(Uri.parse(BASE + "/content"),
                "( removed=0 AND ( errorType=11 OR contentState!=0 )) OR (removed=1 AND ( contentState=2 OR contentState=1 OR contentState=4 OR contentState=5))", null));

        // ContentDeleter then deletes the row; the provider records it for the download-removed report.
        assertEquals(1, resolver.delete(Uri.parse(BASE + "/content"), "_id=?", new String[]{Long.toString(first)}));
        assertEquals(List.of(second), ids(Uri.parse(BASE + "/content"), null, null));
        try (Cursor c = resolver.query(DremovedColumns.buildRemovedUri(AUTHORITY), null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("A1", c.getString(c.getColumnIndex("assetId")));
            assertEquals("uuid-1", c.getString(c.getColumnIndex("uuid")));
        }
        // BackplaneAssetSync drops the rows it has sent.
        assertEquals(1, resolver.delete(DremovedColumns.buildRemovedUri(AUTHORITY), "_id<= ?", new String[]{"100"}));
    }

    @Test
    public void takingAnAssetOutOfTheQueueTellsTheQueueObservers() {
        long id = createAsset("D1", "uuid-d", 700);
        queue(id, 0);
        changes.clear();
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(Uri.parse(BASE + "/queue/add"), id), null, null));
        assertTrue(ids(Uri.parse(BASE + "/queue/queuedAssets"), null, null).isEmpty());
        assertTrue(changes.contains(Uri.parse(BASE + "/queue/queuedAssets")));
    }

    @Test
    public void aClientListWithoutTheFilePathReadsEachColumnItNames() {
        createAsset("E1", "uuid-e", 800);
        // Thirteen of the client's columns, the file path not among them: the last stands where the view has filePath.
        String[] projection = {"_id", "contentType", "uuid", "assetUrl", "contentLength", "mimeType", "creationTime",
                "modifyTime", "completeTime", "errorType", "description", "subContentType", "assetId"};
        try (Cursor c = resolver.query(Uri.parse(BASE + "/assets/root"), projection, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("E1", c.getString(12));
        }
    }

    @Test
    public void completedDownloadLeavesTheQueueAndIsReportedEnded() {
        long id = createAsset("B1", "uuid-b", 300);
        queue(id, Integer.MAX_VALUE);
        ContentValues done = new ContentValues();
        done.put("currentSize", 1000);
        done.put("completeTime", 400);
        assertEquals(1, resolver.update(ContentUris.withAppendedId(Uri.parse(BASE + "/download/complete"), id), done, null, null));

        assertTrue(ids(Uri.parse(BASE + "/queue/queuedAssets"), null, null).isEmpty());
        assertEquals(List.of(id), ids(Uri.parse(BASE + "/assets/downloaded"), null, null));
        try (Cursor c = resolver.query(DendColumns.buildDendUri(AUTHORITY), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("B1", c.getString(c.getColumnIndex("assetId")));
            assertEquals("uuid-b", c.getString(c.getColumnIndex("uuid")));
            assertFalse(c.isNull(c.getColumnIndex("reason")));
        }

        // The first play time set through assets/update is recorded once for the assets-viewed report.
        ContentValues played = new ContentValues();
        played.put("firstPlayTime", 500);
        assertEquals(1, resolver.update(ContentUris.withAppendedId(Uri.parse(BASE + "/assets/update"), id), played, null, null));
        assertEquals(1, resolver.update(ContentUris.withAppendedId(Uri.parse(BASE + "/assets/update"), id), played, null, null));
        try (Cursor c = resolver.query(AssetViewedContract.assetViewedUri(AUTHORITY), null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(500, c.getLong(c.getColumnIndex("timestamp")));
        }
    }

    @Test
    public void segmentsAreStoredPerParentAndCounted() {
        createAsset("C1", "uuid-c", 600);
        ContentValues[] segments = new ContentValues[3];
        for (int i = 0; i < segments.length; i++) {
            ContentValues v = new ContentValues();
            v.put("parentUuid", "uuid-c");
            v.put("assetUrl", "http://127.0.0.1/C1/seg" + i + ".ts");
            v.put("fileType", 2);
            v.put("isRaw", 0);
            v.put("pending", 1);
            v.put("errorType", i == 0 ? 10 : 1);
            v.put("currentSize", i == 0 ? 500 : 0);
            v.put("segIndx", i);
            segments[i] = v;
        }
        assertEquals(3, resolver.bulkInsert(FragmentContract.fragmentUri(AUTHORITY), segments));

        Uri parent = Uri.parse(FragmentContract.fragmentUri(AUTHORITY) + "/parent/uuid-c");
        try (Cursor c = resolver.query(parent, null, "isRaw=0 AND errorType<>10 AND pending=1", null, "segIndx ASC, _id ASC LIMIT 0, 20")) {
            assertEquals(2, c.getCount());
        }
        try (Cursor c = resolver.query(Uri.parse(FragmentContract.countsUri(AUTHORITY) + "uuid-c"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(2, c.getInt(0));
            assertEquals(3, c.getInt(1));
        }
        try (Cursor c = resolver.query(Uri.parse(FragmentContract.sizeInfoUri(AUTHORITY) + "uuid-c"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(2, c.getInt(0));
            assertEquals(1, c.getInt(1));
            assertEquals(2, c.getInt(2));
            c.moveToNext();
            assertEquals(10, c.getInt(1));
            assertEquals(500, c.getLong(5));
        }

        // Segments left behind by a delete-all are orphans.
        resolver.delete(Uri.parse(BASE + "/assets/switch_delete"), null, null);
        assertEquals(0, resolver.delete(FragmentContract.orphanedUri(AUTHORITY), null, null));
        ContentValues stray = new ContentValues();
        stray.put("parentUuid", "gone");
        assertNotNull(resolver.insert(FragmentContract.fragmentUri(AUTHORITY), stray));
        assertEquals(1, resolver.delete(FragmentContract.orphanedUri(AUTHORITY), null, null));
    }
}
