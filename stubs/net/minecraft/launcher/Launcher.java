// Stand-in for the launcher core's game launcher (net.minecraft.launcher), written from its callers here.
package net.minecraft.launcher;

import java.util.UUID;

public class Launcher {
    private final com.mojang.launcher.Launcher launcher;
    private final UUID clientToken;

    public Launcher(com.mojang.launcher.Launcher launcher, UUID clientToken) {
        this.launcher = launcher;
        this.clientToken = clientToken;
    }

    public com.mojang.launcher.Launcher getLauncher() {
        return launcher;
    }

    public UUID getClientToken() {
        return clientToken;
    }
}
