package dev.bravatia.olauncher;

import java.util.UUID;

public final class OLauncherConstants {
    /**
     * Holds constants only; the private constructor keeps it from being created.
     */
    private OLauncherConstants() {}

    /**
     * Client id of the Azure application used for Microsoft sign-in. This is a placeholder: a
     * build for real use puts its own application's client id here.
     */
    public static final UUID APP_CLIENT_ID = UUID.fromString("00000000-0000-0000-0000-000000000000");
}
