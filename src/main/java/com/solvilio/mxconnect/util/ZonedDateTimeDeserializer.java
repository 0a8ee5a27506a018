/*
 * Reads a ZonedDateTime from a JSON string in ISO form with an offset and an optional bracketed
 * zone id.
 */
package com.solvilio.mxconnect.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeParseException;

import java.lang.reflect.Type;

public class ZonedDateTimeDeserializer implements JsonDeserializer<ZonedDateTime> {

    @Override
    public ZonedDateTime deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) {
        try {
            // Without a formatter, parse expects the ISO zoned format, which is the same text
            // ZonedDateTimeSerializer writes.
            return ZonedDateTime.parse(json.getAsString());
        } catch (DateTimeParseException ex) {
            // A parse failure becomes Gson's JsonParseException, with the rejected text in the
            // message.
            throw new JsonParseException("Could not parse date: " + json.getAsString());
        }
    }
}
