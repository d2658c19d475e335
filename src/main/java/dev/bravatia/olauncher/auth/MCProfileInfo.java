package dev.bravatia.olauncher.auth;

import java.util.UUID;

import lombok.Getter;

/**
 * The Minecraft profile: Gson fills it from the profile reply, whose id has no dashes.
 */
@Getter
public class MCProfileInfo {
    /**
     * Gson's default UUID reading needs dashes, so this id needs a lenient adapter.
     */
    private final UUID id;
    private final String name;

    public MCProfileInfo(UUID id, String name) {
        this.id = id;
        this.name = name;
    }
}
