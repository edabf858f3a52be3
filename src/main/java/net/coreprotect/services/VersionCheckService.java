/*
 * Decides at startup whether the plugin may run by checking these in order: the platform flag, the
 * Minecraft version range, the Java version, build metadata, and the plugin version and branch.
 * The first failing check logs a console message and returns false, so later checks never run.
 * Only when every check passes is the parsed Minecraft version converted and stored in
 * ConfigHandler.SERVER_VERSION. Any exception along the way goes to ErrorReporter and also yields
 * false.
 */
package net.coreprotect.services;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.language.Phrase;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.ErrorReporter;
import net.coreprotect.utility.MinecraftVersion;
import net.coreprotect.utility.VersionUtils;

import org.bukkit.Bukkit;

public class VersionCheckService {

    /**
     * Throws so the class can never be instantiated, even reflectively; every entry point is
     * static.
     */
    private VersionCheckService() {
        throw new IllegalStateException("Utility class");
    }

    /** Run all compatibility / version checks. Returns false if any check fails. */
    public static boolean performVersionChecks() {
        return performVersionChecks(ConfigHandler.isPaper);
    }

    /**
     * Package-private overload that takes the platform flag as a parameter instead of reading
     * ConfigHandler.isPaper, so callers in this package can drive the rejected-platform path
     * directly.
     */
    static boolean performVersionChecks(boolean isPaper) {
        try {
            if (!isPaper) {
                Chat.console(
                        Phrase.build(Phrase.VERSION_REQUIRED, "Paper/Folia/Purpur/Leaves", "1.21"));
                return false;
            }

            MinecraftVersion version = MinecraftVersion.parse(Bukkit.getServer().getBukkitVersion());
            // A version string that cannot be parsed is rejected here, before any range comparison
            // is attempted.
            if (version.isUnknown()) {
                Chat.console(
                        Phrase.build(
                                Phrase.VERSION_INCOMPATIBLE, "Minecraft", Bukkit.getServer().getBukkitVersion()));
                return false;
            } else if (version.compareTo(MinecraftVersion.parse("1.21")) < 0) {
                Chat.console(Phrase.build(Phrase.VERSION_REQUIRED, "Minecraft", "1.21"));
                return false;
            } else if (version.compareTo(MinecraftVersion.parse("26.4")) > 0
                    && VersionUtils.isCommunityEdition()) {
                // Versions below 1.21 have already failed; this upper bound against 26.4 applies
                // only when isCommunityEdition() is true, so other editions accept any newer
                // version.
                Chat.console(Phrase.build(Phrase.VERSION_INCOMPATIBLE, "Minecraft", version.raw()));
                return false;
            }

            Runtime.Version runtimeVersion = Runtime.version();
            // Keeps only feature and interim, so Java 21.0.3 gives "21.0"; a true result from
            // newVersion for this value against "21.0" is treated as the runtime being too old.
            String currentJavaVersion = runtimeVersion.feature() + "." + runtimeVersion.interim();
            if (VersionUtils.newVersion(currentJavaVersion, "21.0")) {
                Chat.console(Phrase.build(Phrase.VERSION_REQUIRED, "Java", "21.0"));
                return false;
            }

            // A non-null message from BuildMetadata is printed verbatim in red and stops startup.
            String metadataError = BuildMetadata.validationError();
            if (metadataError != null) {
                Chat.sendConsoleMessage(Color.RED + "[HyperProtect] " + metadataError);
                return false;
            }

            // The dev branch is exempt from this plugin version comparison. An empty
            // EDITION_BRANCH gets its own three-line error only when the comparison does not
            // already reject the build.
            if (VersionUtils.newVersion("26.12.8", VersionUtils.getPluginVersion())
                    && !VersionUtils.isBranch("dev")) {
                Chat.console(
                        Phrase.build(Phrase.VERSION_INCOMPATIBLE, "HyperProtect", "v" + VersionUtils.getPluginVersion()));
                Chat.sendConsoleMessage(
                        Color.GREY + "[HyperProtect] " + Phrase.build(Phrase.INVALID_BRANCH_2));
                return false;
            } else if (ConfigHandler.EDITION_BRANCH.length() == 0) {
                Chat.sendConsoleMessage(
                        Color.RED
                                + "[HyperProtect] "
                                + Phrase.build(Phrase.INVALID_BRANCH_1));
                Chat.sendConsoleMessage(
                        Color.GREY + "[HyperProtect] " + Phrase.build(Phrase.INVALID_BRANCH_2));
                Chat.sendConsoleMessage(
                        Color.GREY + "[HyperProtect] " + Phrase.build(Phrase.INVALID_BRANCH_3));
                return false;
            }

            // Reached only after every check passed, so SERVER_VERSION is never set from a
            // rejected version.
            ConfigHandler.SERVER_VERSION = version.toAdapterVersion();
        } catch (Exception e) {
            // Catches anything thrown by parsing, server lookups or metadata checks, so the caller
            // always gets a plain false instead of an exception.
            ErrorReporter.report(e);
            return false;
        }
        return true;
    }
}
