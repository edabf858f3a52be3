package net.coreprotect;

import java.util.List;

import net.coreprotect.command.CommandExecutorPool;
import net.coreprotect.command.CommandHandler;
import net.coreprotect.config.Config;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.language.Phrase;
import net.coreprotect.services.VersionCheckService;
import net.coreprotect.utility.Chat;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import top.privilor.hyperprotect.database.postgres.PostgresSchema;

public final class HyperProtect extends JavaPlugin {

    @Override
    public void onEnable() {
        ConfigHandler.isPaper = List.of("Paper", "Folia", "Purpur", "Leaves").contains(Bukkit.getServer().getName());
        // The checks print their own reason when they refuse the start.
        if (!VersionCheckService.performVersionChecks()) {
            return;
        }
        try {
            Config.load(getDataFolder());
            PostgresSchema.initialize();
        } catch (Exception e) {
            Chat.console(Phrase.build(Phrase.DATABASE_UNAVAILABLE, String.valueOf(e.getMessage())));
            return;
        }
        getCommand("hp").setExecutor(new CommandHandler());
    }

    @Override
    public void onDisable() {
        CommandExecutorPool.shutdown();
    }
}
