// Stand-in for the Velocity API: only what the plug-in uses.
package com.velocitypowered.api.proxy;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface Player extends Audience {

    void disconnect(Component reason);
}
