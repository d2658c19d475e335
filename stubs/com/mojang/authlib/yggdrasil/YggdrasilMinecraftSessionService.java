// Stand-in for the sign-in library's session service (com.mojang.authlib.yggdrasil), written from its callers
// here. It calls the session server for real.
package com.mojang.authlib.yggdrasil;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.properties.Property;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YggdrasilMinecraftSessionService implements MinecraftSessionService {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String BASE_URL = "https://sessionserver.mojang.com/session/minecraft/";

    private final YggdrasilAuthenticationService service;
    private final Gson gson = new Gson();

    YggdrasilMinecraftSessionService(YggdrasilAuthenticationService service) {
        this.service = service;
    }

    private static String undashed(GameProfile profile) {
        return profile.getId().toString().replace("-", "");
    }

    /**
     * On any failure the profile is returned as it was given, without properties.
     */
    @Override
    public GameProfile fillProfileProperties(GameProfile profile, boolean requireSecure) {
        // A profile with a null id fails here with a NullPointerException in undashed in this
        // stub, unlike the library, which returns such a profile as given; the library also caches
        // unsigned lookups, while this stub asks the server on every call.
        try {
            HttpURLConnection conn = service.createUrlConnection(new URL(BASE_URL + "profile/" + undashed(profile) + "?unsigned=" + !requireSecure));
            if (conn.getResponseCode() != 200) {
                LOGGER.warn("Couldn't fetch profile properties for {}: {} {}", profile.getName(), conn.getResponseCode(), conn.getResponseMessage());
                return profile;
            }
            JsonObject reply;
            try (Reader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                reply = gson.fromJson(reader, JsonObject.class);
            }
            GameProfile filled = new GameProfile(profile.getId(), profile.getName());
            if (reply.has("properties")) {
                for (JsonElement element : reply.getAsJsonArray("properties")) {
                    JsonObject property = element.getAsJsonObject();
                    String name = property.get("name").getAsString();
                    String signature = property.has("signature") ? property.get("signature").getAsString() : null;
                    filled.getProperties().put(name, new Property(name, property.get("value").getAsString(), signature));
                }
            }
            return filled;
        } catch (IOException ex) {
            LOGGER.warn("Couldn't fetch profile properties for {}", profile.getName(), ex);
            return profile;
        }
    }

    @Override
    public void joinServer(GameProfile profile, String authenticationToken, String serverId) throws AuthenticationException {
        JsonObject request = new JsonObject();
        request.addProperty("accessToken", authenticationToken);
        request.addProperty("selectedProfile", undashed(profile));
        request.addProperty("serverId", serverId);
        byte[] body = gson.toJson(request).getBytes(StandardCharsets.UTF_8);
        try {
            HttpURLConnection conn = service.createUrlConnection(new URL(BASE_URL + "join"));
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            if (conn.getResponseCode() / 100 != 2) {
                throw new AuthenticationException("Joining the server failed: " + conn.getResponseCode() + " " + conn.getResponseMessage());
            }
        } catch (IOException ex) {
            throw new AuthenticationException("Couldn't reach the session server", ex);
        }
    }
}
