package com.solvilio.mxconnect.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import h.a.a.g_2;

import java.lang.reflect.Type;

public class LocalDateTimeSerializer implements JsonSerializer<g_2> {

    @Override
    public JsonElement serialize(g_2 zonedDateTime, Type type, JsonSerializationContext jsonSerializationContext) {
        // Writes with the same formatter the deserializer reads with, so values round-trip.
        return new JsonPrimitive(zonedDateTime.p(DateFormats.getIsoFormatter()));
    }
}
