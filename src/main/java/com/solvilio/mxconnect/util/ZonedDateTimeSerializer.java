package com.solvilio.mxconnect.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import h.a.a.t;

import java.lang.reflect.Type;

public class ZonedDateTimeSerializer implements JsonSerializer<t> {

    @Override
    public JsonElement serialize(t zonedDateTime, Type type, JsonSerializationContext jsonSerializationContext) {
        // Writes toString() output, which the matching deserializer reads through t.M.
        return new JsonPrimitive(zonedDateTime.toString());
    }
}
