/*
 * Stand-in for com.google.android.gms.cast.MediaMetadata (play-services-cast, not served); keeps the strings and
 * images it is given. WebImage is the served com.google.android.gms.common.images.WebImage.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaMetadata {
  public static final int MEDIA_TYPE_GENERIC = 0;
  public static final int MEDIA_TYPE_MOVIE = 1;
  public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
  public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

  private final int mediaType;
  private final Map<String, String> strings = new LinkedHashMap<>();
  private final List<WebImage> images = new ArrayList<>();

  public MediaMetadata(int mediaType) {
    this.mediaType = mediaType;
  }

  /**
   * Any non-empty key takes a string here, while the library also rejects one of its predefined
   * keys whose value is not a string.
   */
  public void putString(String key, String value) {
    if (key == null || key.isEmpty()) throw new IllegalArgumentException("null and empty keys are not allowed");
    strings.put(key, value);
  }

  public void addImage(WebImage image) {
    images.add(image);
  }

  public int getMediaType() {
    return mediaType;
  }

  public String getString(String key) {
    return strings.get(key);
  }

  public List<WebImage> getImages() {
    return Collections.unmodifiableList(images);
  }
}
