// Stand-in for the launcher core's Launcher (com.mojang.launcher), written from its callers here.
package com.mojang.launcher;

import java.net.Proxy;

public class Launcher {
    private final Proxy proxy;

    public Launcher(Proxy proxy) {
        this.proxy = proxy;
    }

    public Proxy getProxy() {
        return proxy;
    }
}
