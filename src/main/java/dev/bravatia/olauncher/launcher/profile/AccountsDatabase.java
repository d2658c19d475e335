/*
 * Holds the saved account state (an authentication database, the selected user and a client token)
 * and converts it to and from a JSON object through Gson. Deserializing fills a default for each
 * absent key: a fresh authentication database backed by a Microsoft authentication service that
 * uses the launcher's proxy and client token, the first known UUID as the selected user, and a
 * random client token. Serializing writes all three keys.
 */
package dev.bravatia.olauncher.launcher.profile;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import dev.bravatia.olauncher.auth.MicrosoftAuthenticationService;

import java.lang.reflect.Type;
import java.util.UUID;

import net.minecraft.launcher.Launcher;
import net.minecraft.launcher.profile.AuthenticationDatabase;

public class AccountsDatabase {

    public final AuthenticationDatabase authenticationDatabase;
    public final String selectedUser;
    public final UUID clientToken;

    public AccountsDatabase(AuthenticationDatabase authenticationDatabase, String selectedUser, UUID clientToken) {
        this.authenticationDatabase = authenticationDatabase;
        this.selectedUser = selectedUser;
        this.clientToken = clientToken;
    }

    public static class Serializer implements JsonDeserializer<AccountsDatabase>, JsonSerializer<AccountsDatabase> {
        /**
         * Used only to build the default authentication database when the JSON lacks one.
         */
        private final Launcher launcher;

        public Serializer(Launcher launcher) {
            this.launcher = launcher;
        }

        public AccountsDatabase deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            JsonObject data = jsonElement.getAsJsonObject();
            // Built before the key check so a default exists when authenticationDatabase is
            // absent; it is discarded when the key is present.
            AuthenticationDatabase database = new AuthenticationDatabase(new MicrosoftAuthenticationService(launcher.getLauncher().getProxy(), launcher.getClientToken().toString()));
            if (data.has("authenticationDatabase")) {
                database = jsonDeserializationContext.deserialize(data.get("authenticationDatabase"), AuthenticationDatabase.class);
            }

            String selectedUser = null;
            if (data.has("selectedUser")) {
                selectedUser = data.getAsJsonPrimitive("selectedUser").getAsString();
            } else if (!database.getknownUUIDs().isEmpty()) {
                selectedUser = database.getknownUUIDs().iterator().next();
            }

            // A missing clientToken gives a new random UUID on every load, so the token stays the
            // same only after it has been saved.
            UUID clientToken = UUID.randomUUID();
            if (data.has("clientToken")) {
                clientToken = jsonDeserializationContext.deserialize(data.get("clientToken"), UUID.class);
            }

            return new AccountsDatabase(database, selectedUser, clientToken);
        }

        public JsonElement serialize(AccountsDatabase accountDatabase, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject data = new JsonObject();
            data.add("selectedUser", jsonSerializationContext.serialize(accountDatabase.selectedUser));
            data.add("clientToken", jsonSerializationContext.serialize(accountDatabase.clientToken));
            data.add("authenticationDatabase", jsonSerializationContext.serialize(accountDatabase.authenticationDatabase));
            return data;

        }
    }
}
