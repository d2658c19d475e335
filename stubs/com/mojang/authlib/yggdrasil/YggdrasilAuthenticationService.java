// Stand-in for the sign-in library's YggdrasilAuthenticationService (com.mojang.authlib.yggdrasil), written from
// its callers here.
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.HttpAuthenticationService;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.net.Proxy;

public abstract class YggdrasilAuthenticationService extends HttpAuthenticationService {
    /**
     * clientToken is dropped, while the library's service keeps it.
     */
    protected YggdrasilAuthenticationService(Proxy proxy, String clientToken) {
        super(proxy);
    }

    public MinecraftSessionService createMinecraftSessionService() {
        return new YggdrasilMinecraftSessionService(this);
    }
}
