// Stand-in for the sign-in library's MinecraftSessionService (com.mojang.authlib.minecraft), written from its callers here.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.exceptions.AuthenticationException;

/**
 * Lacks the library's hasJoinedServer and getTextures.
 */
public interface MinecraftSessionService {
    /**
     * Returns the profile with the properties that the session server holds for it.
     */
    GameProfile fillProfileProperties(GameProfile profile, boolean requireSecure);

    /**
     * Tells the session server that this profile joins the server with the given id.
     */
    void joinServer(GameProfile profile, String authenticationToken, String serverId) throws AuthenticationException;
}
