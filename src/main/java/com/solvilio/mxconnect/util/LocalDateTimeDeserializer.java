/*
 * Turns a JSON string into a LocalDateTime using the shared ISO-style pattern, which has no zone
 * and no fraction of a second.
 */
package com.solvilio.mxconnect.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeParseException;

import java.lang.reflect.Type;

public class LocalDateTimeDeserializer implements JsonDeserializer<LocalDateTime> {

    @Override
    public LocalDateTime deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) {

        try {
            return LocalDateTime.parse(json.getAsString(), DateFormats.getIsoFormatter());
        } catch (DateTimeParseException ex) {
            throw new JsonParseException("Could not parse date: " + json.getAsString());
        }
    }
}
