package yrpg;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.standin.Host;

/** Runs a scenario of src/test/resources/scenarios through the host runner; returns what it printed. */
public final class Scenario {

    private Scenario() {
    }

    public static String run(String name) {
        try (InputStream in = Scenario.class.getResourceAsStream("/scenarios/" + name + ".json")) {
            return Host.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
