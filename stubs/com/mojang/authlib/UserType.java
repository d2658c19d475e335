// Stand-in for the sign-in library's UserType (com.mojang.authlib), written from its callers here.
package com.mojang.authlib;

public enum UserType {
    /**
     * The library's enum has LEGACY and MOJANG, which are absent here.
     */
    MICROSOFT
}
