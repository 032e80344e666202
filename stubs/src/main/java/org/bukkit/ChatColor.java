// Stand-in for the Bukkit API's ChatColor (Bukkit is not served): the colours that the plug-in uses, as colour codes.
package org.bukkit;

public enum ChatColor {
    GREEN('a'), RED('c'), GOLD('6'), GRAY('7'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
