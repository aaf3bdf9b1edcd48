package com.briridor.virtuososdk.utility;

import app.clock.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization of objects to and from byte arrays, for values kept as text (Base64) in the database.
 */
public final class SerializationUtil {

    private SerializationUtil() {
    }

    /**
     * @return the serialized bytes of the object
     * @throws IllegalArgumentException when the object cannot be serialized
     */
    public static byte[] serialize(Serializable object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot serialize " + object.getClass().getName(), e);
        }
        return bytes.toByteArray();
    }

    /**
     * @return the object read back from bytes made by {@link #serialize}, or null (logged) when they cannot be read
     */
    public static Object deserialize(byte[] data) {
        if (data == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Logger.error("Cannot deserialize stored object: " + e);
            return null;
        }
    }
}
