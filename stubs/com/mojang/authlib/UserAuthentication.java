// Stand-in for the sign-in library's UserAuthentication (com.mojang.authlib), written from its callers here.
package com.mojang.authlib;

import com.mojang.authlib.exceptions.AuthenticationException;

import java.util.Map;

/**
 * Lacks the library's setUsername and setPassword.
 */
public interface UserAuthentication {
    boolean canLogIn();

    void logIn() throws AuthenticationException;

    void logOut();

    boolean isLoggedIn();

    boolean canPlayOnline();

    GameProfile[] getAvailableProfiles();

    GameProfile getSelectedProfile();

    void selectGameProfile(GameProfile profile) throws AuthenticationException;

    void loadFromStorage(Map<String, Object> data);

    Map<String, Object> saveForStorage();

    String getUserID();

    UserType getUserType();

    String getAuthenticatedToken();
}
