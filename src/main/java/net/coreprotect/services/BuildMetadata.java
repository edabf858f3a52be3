package net.coreprotect.services;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The version and branch that Maven wrote into plugin.yml. */
public final class BuildMetadata {
    private static final Map<String, String> PLUGIN_YML = read();

    private BuildMetadata() {}

    private static Map<String, String> read() {
        Map<String, String> keys = new HashMap<>();
        InputStream stream = BuildMetadata.class.getResourceAsStream("/plugin.yml");
        if (stream == null) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;) {
                int colon = line.indexOf(':');
                if (colon > 0 && !line.startsWith(" ")) {
                    keys.put(line.substring(0, colon), line.substring(colon + 1).trim());
                }
            }
        } catch (IOException e) {
            return null;
        }
        return keys;
    }

    /** Null when plugin.yml has a filled-in version; else what is missing. */
    public static String validationError() {
        if (PLUGIN_YML == null) {
            return "plugin.yml is missing from the plugin jar.";
        }
        if (version().isEmpty() || version().contains("${")) {
            return "plugin.yml has no version; build the plugin with Maven.";
        }
        return null;
    }

    public static String version() {
        return PLUGIN_YML == null ? "" : PLUGIN_YML.getOrDefault("version", "");
    }

    /** Empty when plugin.yml names no branch or Maven did not fill it in. */
    public static String branch() {
        String branch = PLUGIN_YML == null ? "" : PLUGIN_YML.getOrDefault("branch", "");
        return branch.contains("${") ? "" : branch;
    }
}
