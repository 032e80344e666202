package pro.soldario.realip.bungee;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.logging.Logger;

import pro.soldario.realip.provider.PacketProvider;
import pro.soldario.realip.provider.PlayerProvider;
import pro.soldario.realip.util.validation.cidr.CIDRMatcher;

public class BungeePacketHandler {
    private final SoldaRioBungee plugin;

    public BungeePacketHandler(SoldaRioBungee plugin) {
        this.plugin = plugin;
    }

    public void handleHandshake(PacketProvider packet, PlayerProvider player) {
        String payload = packet.getPayloadString();
        String playerIP = player.getIP();
        Logger logger = plugin.getLogger();

        if (plugin.isDebug()) {
            logger.info("Handshake from " + playerIP + ": " + payload);
        }

        String[] parts = payload.split("///");

        if (parts.length != 3) {
            if (plugin.isOnlyProxy()) {
                if (!isAllowedIP(playerIP)) {
                    if (plugin.isLogBlocked()) {
                        logger.warning("Blocked direct connection from: " + playerIP + " (no SoldaRio format)");
                    }
                    player.disconnect();
                } else if (plugin.isDebug()) {
                    logger.info("Allowing whitelisted IP without SoldaRio format: " + playerIP);
                }
            }
            return;
        }

        String extraData = null;
        int nullIndex = parts[2].indexOf('\u0000');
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
                realPort = ipData.length() > bracketEnd + 1 && ipData.charAt(bracketEnd + 1) == ':' ? Integer.parseInt(ipData.substring(bracketEnd + 2)) : 25565;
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
            logger.warning("Failed to parse IP from payload: " + ipData);
            if (plugin.isOnlyProxy()) {
                player.disconnect();
            }
            return;
        }

        if (!isAllowedIP(playerIP)) {
            if (plugin.isOnlyProxy()) {
                if (plugin.isLogBlocked()) {
                    logger.warning("Blocked spoofed payload from non-filter IP: " + playerIP);
                }
                player.disconnect();
            } else if (plugin.isDebug()) {
                logger.info("Ignoring SoldaRio payload from non-filter IP: " + playerIP);
            }
            return;
        }

        if (plugin.isDebug()) {
            logger.info("Extracted: hostname=" + hostname + ", realIP=" + realIP + ", port=" + realPort);
        }

        try {
            InetSocketAddress newAddress = new InetSocketAddress(InetAddress.getByName(realIP), realPort);
            player.setIP(newAddress);
            if (plugin.isDebug()) {
                logger.info("Set real IP: " + realIP + " (from " + playerIP + ")");
            }
        } catch (UnknownHostException | IllegalArgumentException e) {
            logger.warning("Invalid real IP address: " + realIP);
            if (plugin.isOnlyProxy()) {
                player.disconnect();
            }
            return;
        }

        String finalHostname = extraData != null ? hostname + extraData : hostname;
        packet.setPacketHostname(finalHostname);
    }

    private boolean isAllowedIP(String ip) {
        if (ip == null) return false;
        List<CIDRMatcher> allowedCIDRs = plugin.getAllowedCIDRs();
        if (allowedCIDRs.isEmpty()) return false;

        try {
            InetAddress address = InetAddress.getByName(ip);
            for (CIDRMatcher matcher : allowedCIDRs) {
                if (matcher.match(address)) return true;
            }
        } catch (UnknownHostException e) {
            return false;
        }
        return false;
    }
}
