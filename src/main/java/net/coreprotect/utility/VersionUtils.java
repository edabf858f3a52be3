package net.coreprotect.utility;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.services.BuildMetadata;

public final class VersionUtils {
    private VersionUtils() {}

    /** True when current is a higher dotted version than old. */
    public static boolean newVersion(String old, String current) {
        return MinecraftVersion.parse(old).compareTo(MinecraftVersion.parse(current)) < 0;
    }

    public static String getPluginVersion() {
        return BuildMetadata.version();
    }

    public static boolean isBranch(String name) {
        return ConfigHandler.EDITION_BRANCH.equals(name);
    }

    public static boolean isCommunityEdition() {
        return isBranch("community");
    }
}
