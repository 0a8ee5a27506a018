package com.solvilio.mxconnect.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.n;

import h.a.a.g_2;

import java.lang.reflect.Type;

/**
 * Reads a JSON string through the pattern from DateFormats.getIsoFormatter().
 */
public class LocalDateTimeDeserializer implements JsonDeserializer<g_2> {

    @Override
    public g_2 deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) {

        try {
            return g_2.P(json.getAsString(), DateFormats.getIsoFormatter());
        } catch (h.a.a.v.f_2 ex) {
            throw new n("Could not parse date: " + json.getAsString());
        }
    }
}
