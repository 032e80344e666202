/*
 * A connecting client: its IP text, an address to replace, and disconnect.
 */
package pro.soldario.realip.provider;

import java.net.InetSocketAddress;

public interface PlayerProvider {
    String getIP();

    void setIP(InetSocketAddress ip);

    void disconnect();
}
