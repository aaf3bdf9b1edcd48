/*
 * Parses a JSON object string into a HashMap through a Gson TypeToken; untyped numbers come back
 * as Double, nested objects as maps, and null input gives null.
 */
package com.solvarex.downloads;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class GsonMapParser {

  public static HashMap<String, Object> parseMap(String jsonData) {
    Gson gson = new Gson();
    Type type = new TypeToken<HashMap<String, Object>>() {}.getType();

    return gson.fromJson(jsonData, type);
  }
}
