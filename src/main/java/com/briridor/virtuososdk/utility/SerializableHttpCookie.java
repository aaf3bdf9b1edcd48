/*
 * Turns a java.net.HttpCookie into a lowercase hexadecimal string and back by Java-serializing
 * this wrapper, whose custom writeObject and readObject emit the cookie's attributes one by one in
 * a fixed order. HttpCookie's httpOnly and whenCreated fields are read and set through reflection,
 * and a lookup failure is logged and treated as false or 0. encode stores the cookie in this
 * instance before writing it; decode reads a new wrapper and returns its cookie, or null after an
 * I/O or class-loading failure.
 */
package com.briridor.virtuososdk.utility;

import app.clock.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.HttpCookie;

/**
 * Utility class to allow serialization of HttpCookie
 */
public class SerializableHttpCookie implements Serializable {

    /**
     * Changing this value makes strings encoded before the change fail to deserialize, and the
     * resulting IOException makes decode return null.
     */
    private static final long serialVersionUID = 6374381323722046732L;

    private transient HttpCookie cookie;
    
    /**
     * Not written to the stream, because writeObject never calls defaultWriteObject; both Field
     * references are looked up again on each reflective access.
     */
    private Field httpOnlyField;
    
    private Field whenCreatedField;
    
    private boolean isHttpOnly() {
        boolean httpOnly = false;
        try {
            loadHttpOnlyField();
            httpOnly = (Boolean) httpOnlyField.get(cookie);
        } catch (NoSuchFieldException e) {
            if (Logger.isLoggable(4)) {
                Logger.info("No http field " + e.getLocalizedMessage());
            }
        } catch (Exception e) {
            Logger.warn("Issue getting http field", e);
        }
        return httpOnly;
    }
    
    private long getWhenCreated() {
        long whenCreated = 0;
        try {
            loadWhenCreatedField();
            whenCreated = whenCreatedField.getLong(cookie);
        } catch (NoSuchFieldException e) {
            if (Logger.isLoggable(4)) {
                Logger.info("No whencreated field " + e.getLocalizedMessage());
            }
        } catch (Exception e) {
            Logger.warn("Issue getting whencreated field", e);
        }
        return whenCreated;
    }
    
    /**
     * Any unchecked failure here, for example from setAccessible, reaches the callers' generic
     * catch and is logged as a warning.
     */
    private void loadHttpOnlyField() throws NoSuchFieldException {
        httpOnlyField = cookie.getClass().getDeclaredField("httpOnly");
        httpOnlyField.setAccessible(true);
    }
    
    private void loadWhenCreatedField() throws NoSuchFieldException {
        whenCreatedField = cookie.getClass().getDeclaredField("whenCreated");
        whenCreatedField.setAccessible(true);
    }
    
    /**
     * Reads exactly the thirteen items writeObject writes, in the same order and with the same
     * primitive types, so reordering either side breaks existing encoded strings. A null name
     * throws IOException, so decode returns null, and a null value becomes an empty string.
     */
    private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        String name = (String) inputStream.readObject();
        String value = (String) inputStream.readObject();
        if (name == null) {
            throw new IOException("Invalid cookie");
        }
        if (value == null) {
            value = "";
        }
        // An invalid cookie name makes this constructor throw IllegalArgumentException, which
        // decode does not catch.
        cookie = new HttpCookie(name, value);
        cookie.setComment((String) inputStream.readObject());
        cookie.setCommentURL((String) inputStream.readObject());
        cookie.setDomain((String) inputStream.readObject());
        cookie.setMaxAge(inputStream.readLong());
        cookie.setPath((String) inputStream.readObject());
        cookie.setPortlist((String) inputStream.readObject());
        cookie.setVersion(inputStream.readInt());
        cookie.setSecure(inputStream.readBoolean());
        cookie.setDiscard(inputStream.readBoolean());
        setHttpOnly(inputStream.readBoolean());
        // Restoring whenCreated keeps the original creation time, so expiry based on the maxAge
        // set above counts from the cookie's first creation rather than from decoding.
        setWhenCreated(inputStream.readLong());
    }
    
    private void writeObject(ObjectOutputStream outputStream) throws IOException {
        outputStream.writeObject(cookie.getName());
        outputStream.writeObject(cookie.getValue());
        outputStream.writeObject(cookie.getComment());
        outputStream.writeObject(cookie.getCommentURL());
        outputStream.writeObject(cookie.getDomain());
        outputStream.writeLong(cookie.getMaxAge());
        outputStream.writeObject(cookie.getPath());
        outputStream.writeObject(cookie.getPortlist());
        outputStream.writeInt(cookie.getVersion());
        outputStream.writeBoolean(cookie.getSecure());
        outputStream.writeBoolean(cookie.getDiscard());
        outputStream.writeBoolean(isHttpOnly());
        outputStream.writeLong(getWhenCreated());
    }
    
    /**
     * Does not use this instance's cookie; it deserializes a separate wrapper. A null argument
     * fails in hexToBytes with NullPointerException.
     */
    public HttpCookie decode(String encodedCookie) {
        byte[] bytes = hexToBytes(encodedCookie);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            SerializableHttpCookie serializableHttpCookie = (SerializableHttpCookie) objectInputStream.readObject();
            return serializableHttpCookie.cookie;
        } catch (IOException e) {
            if (Logger.isLoggable(3)) {
                Logger.debug("IOException in decodeCookie", e);
            }
        } catch (ClassNotFoundException e) {
            if (Logger.isLoggable(3)) {
                Logger.debug("ClassNotFoundException in decodeCookie", e);
            }
        }
        return null;
    }

    /**
     * Stores the cookie in this instance first because writeObject reads it from there, so one
     * instance should not encode on several threads at once.
     */
    public String encode(HttpCookie httpCookie) {
        this.cookie = httpCookie;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream outputStream = null;

        try {
            outputStream = new ObjectOutputStream(byteArrayOutputStream);
            outputStream.writeObject(this);
        } catch (IOException e) {
            if (Logger.isLoggable(3)) {
                Logger.debug("IOException in encodeCookie", e);
            }
            return null;
        }

        // Each byte becomes two hex digits, so the string is twice as long as the serialized
        // bytes.
        return bytesToHex(byteArrayOutputStream.toByteArray());
    }

    private void setHttpOnly(boolean isHttpOnly) {
        try {
            loadHttpOnlyField();
            httpOnlyField.set(cookie, isHttpOnly);
        } catch (NoSuchFieldException e) {
            if (Logger.isLoggable(4)) {
                Logger.info("No http field " + e.getLocalizedMessage());
            }
        } catch (Exception e) {
            Logger.warn("Issue getting http field", e);
        }        
    }
    
    private void setWhenCreated(long whenCreated) {
        try {
            loadWhenCreatedField();
            whenCreatedField.setLong(cookie, whenCreated);
        } catch (NoSuchFieldException e) {
            if (Logger.isLoggable(4)) {
                Logger.info("No whencreated field " + e.getLocalizedMessage());
            }
        } catch (Exception e) {
            Logger.warn("Issue getting whencreated field", e);
        }        
    }
    
    private String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder(2 * bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps a negative byte into 0 to 255: byte -1 gives ff, and byte 10
            // gives a, padded below to 0a.
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Each pair of characters becomes one byte, in either case: "0a" gives (0 << 4) + 10 = 10. An
     * odd length fails on the last charAt with StringIndexOutOfBoundsException, and a non-hex
     * character yields digit -1 and a wrong byte.
     */
    private byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) +
                                Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }

    
}
