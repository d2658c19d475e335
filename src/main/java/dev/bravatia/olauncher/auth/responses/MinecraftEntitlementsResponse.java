/*
 * List of owned entitlement items, each with a name and a signature, plus a signature and key id
 * for the whole response.
 */
package dev.bravatia.olauncher.auth.responses;

import java.util.List;

import lombok.Getter;

public class MinecraftEntitlementsResponse extends MSResponse {

    @Getter private List<EntitlementItem> items;
    @Getter private String signature;
    @Getter private String keyId;

    public static class EntitlementItem {

        @Getter private String name;
        @Getter private String signature;
    }
}
