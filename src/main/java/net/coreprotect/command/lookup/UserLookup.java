package net.coreprotect.command.lookup;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.coreprotect.config.Config;
import net.coreprotect.database.QueryGuard;
import net.coreprotect.language.Phrase;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.ErrorReporter;

import org.bukkit.command.CommandSender;

import top.privilor.hyperprotect.database.postgres.PostgresSchema;

/** /hp lookup &lt;user&gt;: the newest rows of one user across all event tables. */
public class UserLookup extends LookupWorker {
    private static final int PAGE_SIZE = 10;
    private static final Pattern USER_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    private final String user;

    private UserLookup(CommandSender player, String user) {
        super(player);
        this.user = user;
    }

    /** Answers a missing or invalid name here, before any worker is made. */
    public static void runCommand(CommandSender sender, String[] args) {
        String prefix = Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- ";
        if (args.length < 2) {
            Chat.sendMessage(sender, prefix + Phrase.build(Phrase.MISSING_USER));
        } else if (!USER_NAME.matcher(args[1]).matches()) {
            Chat.sendMessage(sender, prefix + Phrase.build(Phrase.INVALID_USERNAME, args[1]));
        } else {
            new UserLookup(sender, args[1]).start();
        }
    }

    @Override
    protected void query(Statement statement) {
        String tablePrefix = PostgresSchema.validatePrefix(Config.getGlobal().TABLE_PREFIX);
        String sql = PostgresSchema.ALL_EVENT_TABLES.stream()
                .map(table -> "SELECT time, ?::text, data FROM " + tablePrefix + table + " WHERE user_name = ?")
                .collect(Collectors.joining(" UNION ALL ", "", " ORDER BY 1 DESC LIMIT ?"));
        try (PreparedStatement lookup = statement.getConnection().prepareStatement(sql)) {
            QueryGuard.applyDefaultTimeout(lookup);
            int index = 1;
            for (String table : PostgresSchema.ALL_EVENT_TABLES) {
                lookup.setString(index++, table);
                lookup.setString(index++, user);
            }
            lookup.setInt(index, PAGE_SIZE);
            try (ResultSet results = QueryGuard.executeQuery(lookup)) {
                boolean found = false;
                while (results.next()) {
                    found = true;
                    Chat.sendMessage(player, Color.GREY + Instant.ofEpochSecond(results.getLong(1)).toString() + Color.WHITE
                            + " - " + Color.DARK_AQUA + results.getString(2) + Color.WHITE + ": " + results.getString(3));
                }
                if (!found) {
                    Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- "
                            + Phrase.build(Phrase.NO_RESULTS, user));
                }
            }
        } catch (SQLException e) {
            ErrorReporter.report(e);
        }
    }
}
