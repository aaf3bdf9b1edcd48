/*
 * Checks the Moshi adapter for ResponseHeader. It maps timestamp, response_code and
 * response_string to the header's three values and skips an unknown name even when its value is an
 * object. It also checks that a write-then-read round trip gives an equal header, and that a field
 * that is absent or null throws JsonDataException.
 */
package com.briridor.common.comms.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import org.junit.Test;

public class ResponseHeaderJsonAdapterTest {
    private final JsonAdapter<ResponseHeader> adapter = new Moshi.Builder().build().adapter(ResponseHeader.class);

    @Test
    public void readsTheBackplaneHeaderAndSkipsUnknownNames() throws Exception {
        ResponseHeader header = adapter.fromJson(
                "{\"timestamp\":1700000000,\"extra\":{\"a\":1},\"response_code\":-5,\"response_string\":\"not registered\"}");
        assertEquals(new ResponseHeader(1700000000L, -5, "not registered"), header);
        assertEquals(header, adapter.fromJson(adapter.toJson(header)));
    }

    @Test
    public void rejectsAMissingOrNullField() {
        // Here response_code is absent; in the next case response_string is an explicit null. Both
        // must throw instead of yielding a default.
        assertThrows(JsonDataException.class,
                () -> adapter.fromJson("{\"timestamp\":1,\"response_string\":\"ok\"}"));
        assertThrows(JsonDataException.class,
                () -> adapter.fromJson("{\"timestamp\":1,\"response_code\":0,\"response_string\":null}"));
    }
}
