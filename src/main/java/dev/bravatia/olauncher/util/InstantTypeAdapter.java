/*
 * A Gson adapter for Instant in which null stays null both ways. Writing uses Instant.toString,
 * which is always in UTC with a trailing Z, and reading accepts any offset and converts it to UTC.
 */
package dev.bravatia.olauncher.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Reads ISO-8601 instants with "Z" or with an offset, e.g. "2021-03-11T11:18:16+00:00".
 */
public class InstantTypeAdapter extends TypeAdapter<Instant> {
    @Override
    public void write(JsonWriter out, Instant value) throws IOException {
        out.value(value == null ? null : value.toString());
    }

    @Override
    public Instant read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // A string with no offset fails with DateTimeParseException. A time at +01:00 reads as the
        // instant one hour earlier in UTC.
        return OffsetDateTime.parse(in.nextString(), DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant();
    }
}
