/*
 * Rewrites a connecting player's address from a handshake hostname of the form
 * hostname///ip[:port]///rest, then puts the plain hostname back into the packet. handleHandshake
 * splits the payload and parses the address. When proxy-only mode is on and Velocity mode is off,
 * it checks the direct peer against the plugin's allowed CIDR list. It then sets the new address
 * before rewriting the hostname. Settings and the CIDR list are read from the plugin on every
 * call, so a reload applies from the next handshake.
 */
package pro.soldario.realip;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.List;

import pro.soldario.realip.bukkit.SoldaRioBukkit;
import pro.soldario.realip.provider.PacketProvider;
import pro.soldario.realip.provider.PlayerProvider;
import pro.soldario.realip.util.validation.cidr.CIDRMatcher;

public class SoldaRioPacketHandler {
    private final SoldaRioBukkit plugin;

    public SoldaRioPacketHandler(SoldaRioBukkit plugin) {
        this.plugin = plugin;
    }

    /**
     * Rejections disconnect only when proxy-only mode is on and Velocity mode is off. In every
     * other mode, a bad payload just returns and leaves the packet unchanged.
     */
    public void handleHandshake(PacketProvider packet, PlayerProvider player) {
        String payload = packet.getPayloadString();
        String playerIP = player.getIP();

        if (plugin.isDebug()) {
            plugin.getLogger().info("Handshake from " + playerIP + ": " + payload);
        }

        String[] parts = payload.split("///");

        if (parts.length != 3) {
            // Unformatted handshakes still pass from allowed peers; with an empty CIDR list no
            // peer is allowed.
            if (plugin.isOnlyProxy() && !plugin.isVelocityMode()) {
                if (isAllowedIP(playerIP)) {
                    if (plugin.isDebug()) {
                        plugin.getLogger().info("Allowing whitelisted IP: " + playerIP);
                    }
                    return;
                }

                if (plugin.isLogBlocked()) {
                    plugin.getLogger().warning("Blocked direct connection from: " + playerIP + " (no SoldaRio format)");
                }

                player.disconnect();
            }
            return;
        }

        // Data after a null byte is split off and re-appended to the hostname later
        String extraData = null;
        // The null byte itself stays in extraData: "abc\0FML" leaves "abc" in the part and "\0FML"
        // to append.
        int nullIndex = parts[2].indexOf('\0');
        if (nullIndex != -1) {
            extraData = parts[2].substring(nullIndex);
            parts[2] = parts[2].substring(0, nullIndex);
        }

        String hostname = parts[0];
        String ipData = parts[1];

        String realIP;
        int realPort;

        try {
            if (ipData.startsWith("[")) {
                int bracketEnd = ipData.indexOf(']');
                if (bracketEnd == -1) {
                    throw new IllegalArgumentException("Invalid IPv6");
                }

                realIP = ipData.substring(1, bracketEnd);
                realPort = ipData.length() > bracketEnd + 1 && ipData.charAt(bracketEnd + 1) == ':'
                        ? Integer.parseInt(ipData.substring(bracketEnd + 2))
                        : 25565;
            } else {
                int lastColon = ipData.lastIndexOf(':');
                if (lastColon != -1) {
                    realIP = ipData.substring(0, lastColon);
                    realPort = Integer.parseInt(ipData.substring(lastColon + 1));
                } else {
                    realIP = ipData;
                    realPort = 25565;
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to parse IP: " + ipData);
            if (plugin.isOnlyProxy() && !plugin.isVelocityMode()) {
                player.disconnect();
            }
            return;
        }

        if (plugin.isOnlyProxy() && !plugin.isVelocityMode()) {
            // A formatted payload is accepted only from an allowed peer, so a direct client cannot
            // choose its own address; a null peer IP skips the check.
            if (playerIP != null) {
                if (!isAllowedIP(playerIP)) {
                    if (plugin.isLogBlocked()) {
                        plugin.getLogger().warning("Blocked spoofed payload from: " + playerIP);
                    }
                    player.disconnect();
                    return;
                }
            }
        }

        if (plugin.isDebug()) {
            plugin.getLogger().info("Extracted: hostname=" + hostname + ", realIP=" + realIP + ", port=" + realPort);
        }

        try {
            // InetSocketAddress throws IllegalArgumentException for a port outside 0–65535, which
            // the catch below handles.
            InetSocketAddress newAddress = new InetSocketAddress(InetAddress.getByName(realIP), realPort);
            player.setIP(newAddress);
            if (plugin.isDebug()) {
                plugin.getLogger().info("Set real IP: " + realIP + " (from " + playerIP + ")");
            }
        } catch (UnknownHostException | IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid IP: " + realIP);
            if (plugin.isOnlyProxy() && !plugin.isVelocityMode()) {
                player.disconnect();
            }
            return;
        }

        String finalHostname = extraData != null ? hostname + extraData : hostname;
        packet.setPacketHostname(finalHostname);
    }

    /**
     * Returns the hostname handleHandshake would write, or null without the separator or with
     * fewer than three parts; unlike handleHandshake it accepts extra parts and parses no address.
     */
    public String extractHostname(String payload) {
        if (payload == null || !payload.contains("///")) {
            return null;
        }

        String[] parts = payload.split("///");
        if (parts.length < 3) {
            return null;
        }

        String hostname = parts[0];

        int nullIndex = parts[2].indexOf('\0');
        String extraData = nullIndex != -1 ? parts[2].substring(nullIndex) : null;

        return extraData != null ? hostname + extraData : hostname;
    }

    /**
     * Returns true on the first matching CIDR; null, an empty list or an unresolvable string all
     * count as not allowed.
     */
    private boolean isAllowedIP(String ip) {
        if (ip == null) {
            return false;
        }

        List<CIDRMatcher> allowedCIDRs = plugin.getAllowedCIDRs();
        if (allowedCIDRs.isEmpty()) {
            return false;
        }

        try {
            InetAddress address = InetAddress.getByName(ip);
            for (CIDRMatcher cidr : allowedCIDRs) {
                if (cidr.match(address)) {
                    return true;
                }
            }
            return false;
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
