// Stand-in for the sign-in library's HttpUserAuthentication and the base it builds on (com.mojang.authlib),
// written from its callers here.
package com.mojang.authlib;

import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds what every user authentication has: the user id, user type, selected profile and user
 * properties, and stores them as a map.
 */
public abstract class HttpUserAuthentication implements UserAuthentication {
    private final HttpAuthenticationService authenticationService;
    private final PropertyMap userProperties = new PropertyMap();
    /**
     * No username is kept. The library's base class stores "username" and uses it when "userid" is
     * missing.
     */
    private String userid;
    private GameProfile selectedProfile;
    private UserType userType;

    protected HttpUserAuthentication(HttpAuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    public HttpAuthenticationService getAuthenticationService() {
        return authenticationService;
    }

    @Override
    public String getUserID() {
        return userid;
    }

    protected void setUserid(String userid) {
        this.userid = userid;
    }

    @Override
    public UserType getUserType() {
        return userType;
    }

    protected void setUserType(UserType userType) {
        this.userType = userType;
    }

    @Override
    public GameProfile getSelectedProfile() {
        return selectedProfile;
    }

    protected void setSelectedProfile(GameProfile selectedProfile) {
        this.selectedProfile = selectedProfile;
    }

    protected PropertyMap getModifiableUserProperties() {
        return userProperties;
    }

    @Override
    public void logOut() {
        userid = null;
        selectedProfile = null;
        userType = null;
        userProperties.clear();
    }

    @Override
    public void loadFromStorage(Map<String, Object> data) {
        logOut();
        userid = (String) data.get("userid");
        if (data.get("userType") != null) {
            userType = UserType.valueOf((String) data.get("userType"));
        }
        if (data.get("uuid") != null) {
            selectedProfile = new GameProfile(UUID.fromString((String) data.get("uuid")), (String) data.get("displayName"));
        }
        if (data.get("userProperties") instanceof List) {
            for (Object item : (List<?>) data.get("userProperties")) {
                Map<?, ?> property = (Map<?, ?>) item;
                String name = (String) property.get("name");
                userProperties.put(name, new Property(name, (String) property.get("value"), (String) property.get("signature")));
            }
        }
    }

    @Override
    public Map<String, Object> saveForStorage() {
        Map<String, Object> data = new HashMap<>();
        data.put("userid", userid);
        if (userType != null) {
            data.put("userType", userType.name());
        }
        if (selectedProfile != null) {
            data.put("uuid", selectedProfile.getId().toString());
            data.put("displayName", selectedProfile.getName());
        }
        List<Map<String, String>> properties = new ArrayList<>();
        for (Property property : userProperties.values()) {
            Map<String, String> stored = new HashMap<>();
            stored.put("name", property.getName());
            stored.put("value", property.getValue());
            stored.put("signature", property.getSignature());
            properties.add(stored);
        }
        data.put("userProperties", properties);
        return data;
    }
}
