/*
 * Converts objects to and from JSON with one shared Gson instance.
 */
package co.talvinia.sdk.restapi.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class JsonObjectConverter {

  private static final Gson GSON = new Gson();

  public static String toJson(Object object) {
    return GSON.toJson(object);
  }

  public static <T> T fromJson(String json, Class<T> clazz) {
    return GSON.fromJson(json, clazz);
  }

  @SuppressWarnings("unchecked")
  public static <T> List<T> fromJsonToList(String json, Class<T> clazz) {
    // The parameterized token makes Gson build elements of clazz instead of generic maps; getType
    // is untyped, hence the unchecked cast.
    return (List<T>) GSON.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
  }
}
