/*
 * The handshake packet as the shared handler sees it: a payload to read and a hostname to write.
 */
package pro.soldario.realip.provider;

public interface PacketProvider {
    String getPayloadString();

    void setPacketHostname(String hostname);
}
