/*
 * Writes a ZonedDateTime to JSON as a single string primitive. For region-based zones, that string
 * keeps both the offset and the zone id, so the original zone is restored when it is read back.
 */
package com.solvilio.mxconnect.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import org.threeten.bp.ZonedDateTime;

import java.lang.reflect.Type;

public class ZonedDateTimeSerializer implements JsonSerializer<ZonedDateTime> {

    @Override
    public JsonElement serialize(ZonedDateTime zonedDateTime, Type type, JsonSerializationContext jsonSerializationContext) {
        // Writes toString() output, which the matching deserializer reads through ZonedDateTime.parse.
        return new JsonPrimitive(zonedDateTime.toString());
    }
}
