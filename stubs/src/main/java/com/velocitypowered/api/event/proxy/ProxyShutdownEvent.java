// Stand-in for the Velocity API: only what the plug-in uses.
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
