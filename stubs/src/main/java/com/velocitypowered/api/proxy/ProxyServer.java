// Stand-in for the Velocity API: only what the plug-in uses.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.scheduler.Scheduler;
import net.kyori.adventure.audience.Audience;

public interface ProxyServer {

    Audience getConsoleCommandSource();

    Scheduler getScheduler();

    int getPlayerCount();

    void shutdown();
}
