/*
 * Writes a LocalDateTime to JSON as a string in the same pattern that LocalDateTimeDeserializer
 * parses.
 */
package com.solvilio.mxconnect.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import org.threeten.bp.LocalDateTime;

import java.lang.reflect.Type;

public class LocalDateTimeSerializer implements JsonSerializer<LocalDateTime> {

    @Override
    public JsonElement serialize(LocalDateTime localDateTime, Type type, JsonSerializationContext jsonSerializationContext) {
        // The pattern stops at seconds, so any fraction of a second is left out of the output.
        return new JsonPrimitive(localDateTime.format(DateFormats.getIsoFormatter()));
    }
}
