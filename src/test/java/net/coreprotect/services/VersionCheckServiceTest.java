package net.coreprotect.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.coreprotect.config.ConfigHandler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class VersionCheckServiceTest {
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @BeforeEach
    void setUp() {
        Bukkit.setServer(new StandInServer(new PrintStream(console, true)));
        // Reset to 0 before each case, so a refusal can be seen to leave it unset.
        ConfigHandler.SERVER_VERSION = 0;
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("bukkit.version");
        // Puts back the branch from the build metadata, so later tests see the build's own branch.
        ConfigHandler.EDITION_BRANCH = BuildMetadata.branch();
    }

    private boolean check(boolean paper, String version, String branch) {
        System.setProperty("bukkit.version", version);
        ConfigHandler.EDITION_BRANCH = branch;
        return VersionCheckService.performVersionChecks(paper);
    }

    @Test
    void acceptsPaperFrom121AndNewerVersionsOffTheCommunityBranch() {
        assertTrue(check(true, "1.21.4-R0.1-SNAPSHOT", "community"));
        // 1.21.4 is stored as 21, while 26.5 below is stored as 26, its first number.
        assertEquals(21, ConfigHandler.SERVER_VERSION);
        assertTrue(check(true, "26.5", "dev"));
        assertEquals(26, ConfigHandler.SERVER_VERSION);
        assertEquals("", console.toString());
    }

    /**
     * The '' row passes an empty branch, which is refused even with a supported version on Paper.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "false | 1.21.4-R0.1-SNAPSHOT | community | [HyperProtect] Paper/Folia/Purpur/Leaves 1.21 or higher is required.",
        "true  | 1.20.6-R0.1-SNAPSHOT | community | [HyperProtect] Minecraft 1.21 or higher is required.",
        "true  | 26.5                 | community | [HyperProtect] Minecraft 26.5 is not supported.",
        "true  | snapshot-SNAPSHOT    | community | [HyperProtect] Minecraft snapshot-SNAPSHOT is not supported.",
        "true  | 1.21.4-R0.1-SNAPSHOT | ''        | [HyperProtect] Invalid plugin build: plugin.yml names no branch."
    })
    void refusesWithTheReasonOnTheConsole(boolean paper, String version, String branch, String reason) {
        assertFalse(check(paper, version, branch));
        // Only the first console line is compared, so further output after the reason does not
        // fail the case.
        assertEquals(reason, console.toString().lines().findFirst().orElse(""));
        assertEquals(0, ConfigHandler.SERVER_VERSION);
    }
}
