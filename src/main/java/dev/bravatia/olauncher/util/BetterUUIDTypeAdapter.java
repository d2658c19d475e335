/*
 * A Gson adapter for UUID values. JSON null maps to and from Java null, and reading accepts both
 * the dashed form and a bare 32-character string.
 */
package dev.bravatia.olauncher.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.UUID;

/**
 * Reads a UUID written with or without dashes; writes it with dashes.
 */
public class BetterUUIDTypeAdapter extends TypeAdapter<UUID> {
    @Override
    public void write(JsonWriter out, UUID value) throws IOException {
        out.value(value == null ? null : value.toString());
    }

    @Override
    public UUID read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String str = in.nextString();
        // Only a 32-character string with no dash is regrouped 8-4-4-4-12; for example,
        // 5a2e0f3c1b4d4e6f8a9b0c1d2e3f4a5b becomes 5a2e0f3c-1b4d-4e6f-8a9b-0c1d2e3f4a5b. Any other
        // string goes to UUID.fromString unchanged.
        if (str.length() == 32 && str.indexOf('-') < 0) {
            str = str.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
        }
        return UUID.fromString(str);
    }
}
