// Stand-in for the sign-in library's Property (com.mojang.authlib.properties), written from its callers here.
package com.mojang.authlib.properties;

/**
 * A named, optionally signed, profile property such as "textures".
 */
public class Property {
    private final String name;
    private final String value;
    private final String signature;

    /**
     * The library also has a constructor without a signature.
     */
    public Property(String name, String value, String signature) {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getSignature() {
        return signature;
    }
}
