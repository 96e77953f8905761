// Stand-in for the Velocity API: only what the plug-in uses.
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {

    void cancel();
}
