package net.coreprotect.utility;

public final class ChatUtils {
    private ChatUtils() {}

    /** Removes colour and format codes such as those in {@link Color}. */
    public static String stripFormatting(String text) {
        return text.replaceAll("(?i)§[0-9a-fk-orx]", "");
    }
}
