// Stand-in for the sign-in library's Agent (com.mojang.authlib), written from its callers here.
package com.mojang.authlib;

/**
 * The game a user authentication is made for.
 */
public class Agent {
    public static final Agent MINECRAFT = new Agent("Minecraft");

    private final String name;

    public Agent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
