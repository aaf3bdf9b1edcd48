package com.briridor.virtuososdk.client.database;

import android.database.Cursor;

import com.briridor.virtuososdk.Common;

import app.clock.Log2;

public class Extensions {

    public static class AssetCursorWrapper {

     /*
      The following are convenience methods to inflate objects from the database easily.
      */

     /**
      * Decode a Base64 serialized object from a cursor column.
      * @param cursor The cursor to read from.
      * @param index the index of the column that contains the object
      * @param <T> The type of object to be decoded
      * @return  the decoded object, or null if decoding failed
      */
     public static <T> T retrieveBase64Object(Cursor cursor, int index) {
         try {
             // Catching Throwable means any failure, whether reading the column or decoding its
             // text, is logged and becomes a null return. Callers must handle null.
             T value = Common.ObjectCodec.decode(cursor.getString(index));
             return value;
         } catch(Throwable e) {
             Log2.warn("Retrieval of Base64 serialized object failed for column: %s", index, e);
         }

         return null;
     }
    }
}
