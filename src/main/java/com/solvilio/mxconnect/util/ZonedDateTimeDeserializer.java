package com.solvilio.mxconnect.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.n;

import h.a.a.t;

import java.lang.reflect.Type;

public class ZonedDateTimeDeserializer implements JsonDeserializer<t> {

    @Override
    public t deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) {
        try {
            // Parses the raw string directly, with no DateFormats pattern.
            return t.M(json.getAsString());
        } catch (h.a.a.v.f_2 ex) {
            // The failure is rethrown with the offending text in its message.
            throw new n("Could not parse date: " + json.getAsString());
        }
    }
}
