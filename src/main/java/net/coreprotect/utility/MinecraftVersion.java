package net.coreprotect.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The dotted numeric part of a version text, such as "1.21.4" from "1.21.4-R0.1-SNAPSHOT". */
public record MinecraftVersion(String raw) implements Comparable<MinecraftVersion> {
    private static final Pattern NUMBERS = Pattern.compile("\\d+(\\.\\d+)*");

    public static MinecraftVersion parse(String text) {
        Matcher matcher = NUMBERS.matcher(text == null ? "" : text);
        return new MinecraftVersion(matcher.find() ? matcher.group() : "");
    }

    public boolean isUnknown() {
        return raw.isEmpty();
    }

    private int part(int index) {
        String[] parts = raw.split("\\.");
        return index < parts.length && !raw.isEmpty() ? Integer.parseInt(parts[index]) : 0;
    }

    @Override
    public int compareTo(MinecraftVersion other) {
        int length = Math.max(raw.split("\\.").length, other.raw.split("\\.").length);
        for (int i = 0; i < length; i++) {
            int result = Integer.compare(part(i), other.part(i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /** The minor for 1.x (1.21.4 gives 21); from 26 on, the major (26.1 gives 26). */
    public int toAdapterVersion() {
        return part(0) == 1 ? part(1) : part(0);
    }
}
