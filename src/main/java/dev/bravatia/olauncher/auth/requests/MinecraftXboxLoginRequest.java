/*
 * Request body that joins the user hash and XSTS token into one identity string, e.g. hash abc and
 * token t give XBL3.0 x=abc;t.
 */
package dev.bravatia.olauncher.auth.requests;

public class MinecraftXboxLoginRequest {

    private String identityToken;
    private boolean ensureLegacyEnabled;

    public MinecraftXboxLoginRequest(String userHash, String xstsToken, boolean ensureLegacyEnabled) {
        identityToken = String.format("XBL3.0 x=%s;%s", userHash, xstsToken);
        this.ensureLegacyEnabled = ensureLegacyEnabled;
    }
}
