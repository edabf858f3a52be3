package net.coreprotect.command;

import java.util.Locale;

import net.coreprotect.command.lookup.UserLookup;
import net.coreprotect.language.Phrase;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.OperationTiming;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/** The /hp executor; every command runs inside a timing scope. */
public class CommandHandler implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try (OperationTiming.CommandScope scope = OperationTiming.beginCommand(sender, label, args)) {
            String subcommand = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
            if (subcommand.equals("lookup") || subcommand.equals("l")) {
                UserLookup.runCommand(sender, args);
            } else {
                Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- "
                        + Phrase.build(Phrase.COMMAND_USAGE, label));
            }
        }
        return true;
    }
}
