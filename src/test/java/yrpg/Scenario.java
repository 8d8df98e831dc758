/*
 * Builds one scenario from named JSON resources, runs it through Host.run and returns the printed
 * text that the tests search. read loads "/scenarios/<name>.json", puts the current year in place
 * of each "${year}", and parses the result in key order. run merges the parts in argument order.
 * Later arrays are appended to earlier ones, so a base file's data and steps come before those of
 * the next file.
 */
package yrpg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Year;

import kd.bos.standin.Host;

/**
 * Runs scenarios of src/test/resources/scenarios through the host runner; returns what it printed.
 * Several files make one scenario: their data and steps are joined in order. "${year}" in a file
 * stands for the current year.
 */
public final class Scenario {

    private Scenario() {
    }

    public static String run(String... names) {
        // The true argument makes the object keep insertion order, so steps run in the order the
        // files give them.
        JSONObject scenario = new JSONObject(true);
        for (String name : names) {
            JSONObject part = read(name);
            for (String key : part.keySet()) {
                Object value = part.get(key);
                // When both sides are objects, the merge is done per inner key. The merge function
                // casts both values to JSONArray, so an inner key shared by two files must hold an
                // array in each. An inner key that is new is simply added.
                if (value instanceof JSONObject && scenario.get(key) instanceof JSONObject) {
                    JSONObject into = scenario.getJSONObject(key);
                    ((JSONObject) value).forEach((k, v) -> into.merge(k, v, (a, b) -> {
                        ((JSONArray) a).addAll((JSONArray) b);
                        return a;
                    }));
                } else if (value instanceof JSONArray && scenario.get(key) instanceof JSONArray) {
                    scenario.getJSONArray(key).addAll((JSONArray) value);
                } else {
                    // Any other case replaces the earlier value, so a later scalar overrides one
                    // from a base file.
                    scenario.put(key, value);
                }
            }
        }
        return Host.run(scenario.toJSONString());
    }

    private static JSONObject read(String name) {
        try (InputStream in = Scenario.class.getResourceAsStream("/scenarios/" + name + ".json")) {
            // The year is replaced in the text before parsing; in 2026, "${year}-01-01" becomes
            // "2026-01-01". OrderedField keeps keys in file order.
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("${year}", String.valueOf(Year.now().getValue())), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
