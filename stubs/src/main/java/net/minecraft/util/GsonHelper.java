// Stand-in for Minecraft (not served): typed reads of JSON members, with Minecraft's errors when one is missing or wrong.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {}

    private static String type(JsonElement e) {
        if (e == null || e.isJsonNull()) return "null";
        if (e.isJsonArray()) return "an array";
        if (e.isJsonObject()) return "an object";
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isNumber() ? "a number (" + p + ")" : p.isBoolean() ? "a boolean (" + p + ")" : "a string (" + p + ")";
    }

    private static JsonElement member(JsonObject o, String key, String expected) {
        if (!o.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find " + expected);
        return o.get(key);
    }

    public static JsonObject convertToJsonObject(JsonElement e, String name) {
        if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + type(e));
    }

    public static JsonArray convertToJsonArray(JsonElement e, String name) {
        if (e != null && e.isJsonArray()) return e.getAsJsonArray();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonArray, was " + type(e));
    }

    public static String convertToString(JsonElement e, String name) {
        if (e != null && e.isJsonPrimitive()) return e.getAsString();
        throw new JsonSyntaxException("Expected " + name + " to be a string, was " + type(e));
    }

    public static double convertToDouble(JsonElement e, String name) {
        if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsDouble();
        throw new JsonSyntaxException("Expected " + name + " to be a Double, was " + type(e));
    }

    public static int convertToInt(JsonElement e, String name) {
        if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsInt();
        throw new JsonSyntaxException("Expected " + name + " to be a Int, was " + type(e));
    }

    public static boolean convertToBoolean(JsonElement e, String name) {
        if (e != null && e.isJsonPrimitive()) return e.getAsBoolean();
        throw new JsonSyntaxException("Expected " + name + " to be a Boolean, was " + type(e));
    }

    public static JsonObject getAsJsonObject(JsonObject o, String k) { return convertToJsonObject(member(o, k, "a JsonObject"), k); }
    public static JsonObject getAsJsonObject(JsonObject o, String k, JsonObject def) { return o.has(k) ? convertToJsonObject(o.get(k), k) : def; }
    public static JsonArray getAsJsonArray(JsonObject o, String k) { return convertToJsonArray(member(o, k, "a JsonArray"), k); }
    public static JsonArray getAsJsonArray(JsonObject o, String k, JsonArray def) { return o.has(k) ? convertToJsonArray(o.get(k), k) : def; }
    public static String getAsString(JsonObject o, String k) { return convertToString(member(o, k, "a string"), k); }
    public static String getAsString(JsonObject o, String k, String def) { return o.has(k) ? convertToString(o.get(k), k) : def; }
    public static double getAsDouble(JsonObject o, String k) { return convertToDouble(member(o, k, "a Double"), k); }
    public static double getAsDouble(JsonObject o, String k, double def) { return o.has(k) ? convertToDouble(o.get(k), k) : def; }
    public static int getAsInt(JsonObject o, String k) { return convertToInt(member(o, k, "a Int"), k); }
    public static int getAsInt(JsonObject o, String k, int def) { return o.has(k) ? convertToInt(o.get(k), k) : def; }
    public static boolean getAsBoolean(JsonObject o, String k) { return convertToBoolean(member(o, k, "a Boolean"), k); }
    public static boolean getAsBoolean(JsonObject o, String k, boolean def) { return o.has(k) ? convertToBoolean(o.get(k), k) : def; }
}
