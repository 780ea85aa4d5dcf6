package fun.taldaria.launcher;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Map;

/** JSON objects as plain maps, lists, strings, numbers and booleans, on Gson. */
public final class Json {
    private static final Gson GSON = new Gson();

    private Json() {}

    /** Parses a JSON object; malformed text, or text that is not an object, is an IOException. */
    public static Map<String, Object> parseObject(String text) throws IOException {
        try {
            Map<String, Object> map = GSON.fromJson(text, new TypeToken<Map<String, Object>>() {}.getType());
            if (map == null) throw new IOException("Empty JSON document");
            return map;
        } catch (JsonParseException e) {
            throw new IOException("Malformed JSON: " + e.getMessage(), e);
        }
    }

    public static String write(Map<String, ?> doc) {
        return GSON.toJson(doc);
    }
}
