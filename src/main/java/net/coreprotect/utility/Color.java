package net.coreprotect.utility;

public final class Color {
    public static final String DARK_AQUA = "§3";
    public static final String WHITE = "§f";
    public static final String RED = "§c";
    public static final String GREY = "§7";

    private Color() {}
}
