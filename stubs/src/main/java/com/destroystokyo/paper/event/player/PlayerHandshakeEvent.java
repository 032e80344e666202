// Stand-in for Paper's PlayerHandshakeEvent (Paper's API is not served): what a listener reads from and puts in it.
package com.destroystokyo.paper.event.player;

/**
 * Paper's event extends Bukkit's Event, is cancellable and has a handler list; this one is a plain
 * class that nothing dispatches by itself.
 */
public class PlayerHandshakeEvent {
    private final String originalHandshake;
    private final String originalSocketAddressHostname;
    private boolean cancelled;
    private String serverHostname;
    private String socketAddressHostname;
    private boolean failed;
    private String failMessage;

    public PlayerHandshakeEvent(String originalHandshake, String originalSocketAddressHostname, boolean cancelled) {
        this.originalHandshake = originalHandshake;
        this.originalSocketAddressHostname = originalSocketAddressHostname;
        this.cancelled = cancelled;
    }

    public String getOriginalHandshake() {
        return originalHandshake;
    }

    public String getOriginalSocketAddressHostname() {
        return originalSocketAddressHostname;
    }

    public String getServerHostname() {
        return serverHostname;
    }

    public void setServerHostname(String serverHostname) {
        this.serverHostname = serverHostname;
    }

    public String getSocketAddressHostname() {
        return socketAddressHostname;
    }

    public void setSocketAddressHostname(String socketAddressHostname) {
        this.socketAddressHostname = socketAddressHostname;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
