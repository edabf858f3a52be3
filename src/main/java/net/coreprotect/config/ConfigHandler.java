package net.coreprotect.config;

import net.coreprotect.services.BuildMetadata;

public final class ConfigHandler {
    /** Set at start: the server is Paper, Folia, Purpur or Leaves. */
    public static boolean isPaper = false;
    /** The adapter version, set once every start-up check passed. */
    public static int SERVER_VERSION = 0;
    /** The build's branch from plugin.yml; empty when missing. */
    public static String EDITION_BRANCH = BuildMetadata.branch();

    private ConfigHandler() {}
}
