/*
 * Checks the adapter Moshi picks for DownloadCompleteEventData. It must be the generated adapter
 * wrapped by nullSafe. It reads its three fields in any input order while skipping an unknown
 * array, writes them in a fixed order and survives a round trip. It rejects an asset_duration that
 * is missing or null.
 */
package com.briridor.common.data.events.serialized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import org.junit.Test;

public class DownloadCompleteEventDataJsonAdapterTest {
    private final JsonAdapter<DownloadCompleteEventData> adapter =
            new Moshi.Builder().build().adapter(DownloadCompleteEventData.class);

    @Test
    public void readsTheEventDataThroughTheProjectAdapterAndSkipsUnknownNames() throws Exception {
        // This is the toString of a generated adapter under nullSafe, so the test fails if Moshi
        // picks any other adapter for the class.
        assertEquals("GeneratedJsonAdapter(DownloadCompleteEventData).nullSafe()", adapter.toString());
        DownloadCompleteEventData data = adapter.fromJson(
                "{\"download_elapse\":12.5,\"other\":[1,2],\"lData\":123456789012,\"asset_duration\":3600}");
        // 123456789012 is beyond the int range, so lData has to be read as a long; 12.5 checks
        // that download_elapse keeps its fraction.
        assertEquals(new DownloadCompleteEventData(123456789012L, 3600L, 12.5), data);
        // The output order is lData, asset_duration, download_elapse, although the input above
        // began with download_elapse.
        assertEquals("{\"lData\":123456789012,\"asset_duration\":3600,\"download_elapse\":12.5}",
                adapter.toJson(data));
        assertEquals(data, adapter.fromJson(adapter.toJson(data)));
    }

    @Test
    public void rejectsAMissingOrNullValue() {
        assertThrows(JsonDataException.class,
                () -> adapter.fromJson("{\"lData\":1,\"download_elapse\":2.0}"));
        assertThrows(JsonDataException.class,
                () -> adapter.fromJson("{\"lData\":1,\"asset_duration\":null,\"download_elapse\":2.0}"));
    }
}
