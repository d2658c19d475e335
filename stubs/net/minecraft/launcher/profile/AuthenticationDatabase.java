// Stand-in for the launcher core's AuthenticationDatabase (net.minecraft.launcher.profile), written from its
// callers here.
package net.minecraft.launcher.profile;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.Agent;
import com.mojang.authlib.HttpAuthenticationService;
import com.mojang.authlib.UserAuthentication;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The saved accounts, by user id.
 */
public class AuthenticationDatabase {
    private final Map<String, UserAuthentication> authById = new LinkedHashMap<>();
    private final HttpAuthenticationService authenticationService;

    public AuthenticationDatabase(HttpAuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    public UserAuthentication getByUUID(String uuid) {
        return authById.get(uuid);
    }

    public void register(String uuid, UserAuthentication authentication) {
        authById.put(uuid, authentication);
    }

    public void removeUUID(String uuid) {
        authById.remove(uuid);
    }

    public Set<String> getknownUUIDs() {
        return authById.keySet();
    }

    /**
     * Stores each account's saveForStorage map; reads each back through the service's
     * createUserAuthentication and loadFromStorage.
     */
    public static class Serializer implements JsonDeserializer<AuthenticationDatabase>, JsonSerializer<AuthenticationDatabase> {
        private static final Type STORAGE = new TypeToken<Map<String, Object>>() {}.getType();
        private final HttpAuthenticationService authenticationService;

        public Serializer(HttpAuthenticationService authenticationService) {
            this.authenticationService = authenticationService;
        }

        @Override
        public AuthenticationDatabase deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            AuthenticationDatabase database = new AuthenticationDatabase(authenticationService);
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                UserAuthentication authentication = authenticationService.createUserAuthentication(Agent.MINECRAFT);
                authentication.loadFromStorage(context.deserialize(entry.getValue(), STORAGE));
                database.register(entry.getKey(), authentication);
            }
            return database;
        }

        @Override
        public JsonElement serialize(AuthenticationDatabase database, Type type, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            for (Map.Entry<String, UserAuthentication> entry : database.authById.entrySet()) {
                json.add(entry.getKey(), context.serialize(entry.getValue().saveForStorage()));
            }
            return json;
        }
    }
}
