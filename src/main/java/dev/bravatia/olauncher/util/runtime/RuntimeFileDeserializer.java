/*
 * A Gson deserializer for the abstract RuntimeFile. It reads the entry's type string and hands the
 * same JSON back to the context with a concrete class, so the plain field mapping fills a
 * RuntimeFileFile, RuntimeFileDirectory or RuntimeFileLink.
 */
package dev.bravatia.olauncher.util.runtime;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import dev.bravatia.olauncher.launcher.runtime.file.RuntimeFile;
import dev.bravatia.olauncher.launcher.runtime.file.RuntimeFileDirectory;
import dev.bravatia.olauncher.launcher.runtime.file.RuntimeFileFile;
import dev.bravatia.olauncher.launcher.runtime.file.RuntimeFileLink;

import java.lang.reflect.Type;

/**
 * Picks the kind of a runtime file list entry by its "type".
 */
public class RuntimeFileDeserializer implements JsonDeserializer<RuntimeFile> {
    @Override
    public RuntimeFile deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // An entry without a type makes get return null, so getAsString throws
        // NullPointerException. An element that is not an object makes getAsJsonObject throw
        // IllegalStateException.
        String type = json.getAsJsonObject().get("type").getAsString();
        switch (type) {
            case "file":
                // Asking for the concrete class rather than RuntimeFile keeps this deserializer
                // from being called again on the same element.
                return context.deserialize(json, RuntimeFileFile.class);
            case "directory":
                return context.deserialize(json, RuntimeFileDirectory.class);
            case "link":
                return context.deserialize(json, RuntimeFileLink.class);
            default:
                throw new JsonParseException("Unknown runtime file type '" + type + "'");
        }
    }
}
