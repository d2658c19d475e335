/*
 * Signs a Microsoft account in by chaining token exchanges. A Microsoft access token, obtained
 * from a browser auth code, a device-code poll or a stored refresh token, is traded for an Xbox
 * Live token, then for XSTS tokens, then for the mojToken that the Minecraft entitlement and
 * profile calls use. logIn starts from the furthest-along token that is still good, so most logins
 * skip the earlier steps. Tokens, their expiries and the xuid round-trip through saveForStorage
 * and loadFromStorage. The same session also fetches an OptiFine cape and builds a signed cape
 * editor link.
 */
package dev.bravatia.olauncher.auth;

import com.mojang.authlib.Agent;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.HttpUserAuthentication;
import com.mojang.authlib.UserType;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import dev.bravatia.olauncher.OLauncherConstants;
import dev.bravatia.olauncher.auth.error.ResponseCodeException;
import dev.bravatia.olauncher.auth.requests.MinecraftXboxLoginRequest;
import dev.bravatia.olauncher.auth.requests.XSTSAuthRequest;
import dev.bravatia.olauncher.auth.requests.XboxLiveAuthRequest;
import dev.bravatia.olauncher.auth.responses.MSDeviceCodeHeartbeatResponse;
import dev.bravatia.olauncher.auth.responses.MSDeviceCodeResponse;
import dev.bravatia.olauncher.auth.responses.MSResponse;
import dev.bravatia.olauncher.auth.responses.MSTokenAuthResponse;
import dev.bravatia.olauncher.auth.responses.MinecraftEntitlementsResponse;
import dev.bravatia.olauncher.auth.responses.MinecraftXboxLoginResponse;
import dev.bravatia.olauncher.auth.responses.XSTSAuthResponse;
import dev.bravatia.olauncher.auth.responses.XboxLiveAuthResponse;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * For a fresh login, setLoginResponse or setDeviceLoginResponse must be called before logIn;
 * without either, logIn can only succeed from tokens loaded by loadFromStorage.
 */
public class MicrosoftUserAuthentication extends HttpUserAuthentication {
    private static final Logger LOGGER = LogManager.getLogger();

    private final Agent agent;
    /**
     * Stays null until profileLogIn runs. It is then an empty array for a demo account and a
     * one-element array otherwise.
     */
    private GameProfile[] profiles;

    private MCProfileInfo profileInfo;

    /**
     * Replaced by every token response, so the value saved by saveForStorage is the latest one
     * issued.
     */
    private String msRefreshToken;
    private String xblToken;
    private Instant xblTokenExpire;

    /**
     * UUID sent to us by Xbox Live as part of the logging in process, may be useful
     */
    @Getter
    private UUID xuid;

    /**
     * Its expiry is computed locally from the expires-in seconds at the moment of receipt, not
     * read from the server as an instant.
     */
    private String mojToken;
    private Instant mojTokenExpire;
    /**
     * Set true only at the end of a fully successful profileLogIn and set false by logOut;
     * canPlayOnline requires it.
     */
    private boolean online;

    /**
     * Pending results handed in by the setters. logIn consumes them: msLoginRes on every call,
     * msDeviceLoginRes only after its chain succeeds.
     */
    private MSLoginServer.Response msLoginRes;
    private MSDeviceCodeHeartbeatResponse msDeviceLoginRes;

    private final MinecraftSessionService sessionService;

    /**
     * The OptiFine cape last fetched by refreshOptiFineCape, or null if there is none
     */
    private BufferedImage ofCape;

    public MicrosoftUserAuthentication(MicrosoftAuthenticationService service, Agent agent) {
        super(service);
        this.agent = agent;
        this.profiles = null;
        this.msRefreshToken = null;
        this.mojToken = null;
        this.online = false;
        this.msLoginRes = null;
        this.msDeviceLoginRes = null;
        // The session service comes from the same authentication service, so profile lookups and
        // server joins share its setup.
        this.sessionService = service.createMinecraftSessionService();
    }

    @Override
    public boolean canLogIn() {
        // Tokens must stay valid six hours from now, matching the margin in logIn. A refresh token
        // counts whatever its age, since its expiry is not tracked.
        Instant later = Instant.now().plus(6, ChronoUnit.HOURS);

        return !canPlayOnline() && (
            StringUtils.isNotBlank(msRefreshToken) ||
            (StringUtils.isNotBlank(xblToken) && xblTokenValid(later)) ||
            (StringUtils.isNotBlank(mojToken) && mojTokenValid(later))
        );
    }

    @Override
    public void logIn() throws AuthenticationException {
        // Errors reported by the login server are raised before any stored token is tried, so a
        // failed browser login is never hidden by an older saved session.
        if (msLoginRes != null) {
            if(msLoginRes.isInternalError()){
                throw new AuthenticationException("An internal error occurred while authorizing your account");
            }
            if(msLoginRes.isAuthError()){
                throw new AuthenticationException(msLoginRes.getErrorDesc()+" ("+msLoginRes.getError()+")");
            }
        }

        // The device-code result takes precedence over stored tokens. It is cleared only after
        // every step succeeds, so a failure leaves it set and the next logIn retries with the same
        // tokens.
        if(msDeviceLoginRes != null){
            msRefreshToken = msDeviceLoginRes.getRefreshToken();
            String hash = xblLogIn(msDeviceLoginRes.getAccessToken());
            xstsAndMinecraftLogIn(hash);
            profileLogIn();
            msDeviceLoginRes = null;
            return;
        }

        // The auth code is taken and msLoginRes cleared before any network call, so a code is
        // presented at most once even if a later step throws.
        String msAuthCode = msLoginRes == null ? null : msLoginRes.getCode();
        msLoginRes = null;
        Instant later = Instant.now().plus(6, ChronoUnit.HOURS);

        if(mojTokenValid(later)){
            LOGGER.info("Mojang token valid, fetching profile...");
            profileLogIn();
        }else if(xblTokenValid(later)){
            LOGGER.info("XBL token valid, logging in...");
            // Passing null skips the user-hash comparison, because no fresh Xbox Live hash exists
            // on this path.
            xstsAndMinecraftLogIn(null);
            profileLogIn();
        }else if(msRefreshToken != null){
            LOGGER.info("Refresh token present, using that...");
            String hash = msAndXblWarmLogIn();
            xstsAndMinecraftLogIn(hash);
            profileLogIn();
        }else if(msAuthCode != null){
            String hash = msAndXblColdLogIn(msAuthCode);
            xstsAndMinecraftLogIn(hash);
            profileLogIn();
        }else{
            throw new AuthenticationException("This account's credentials aren't saved! You must log in again.");
        }
    }

    /**
     * Returns true as soon as any entitlement item carries one of the two product names. A null
     * item list means no ownership, which sends profileLogIn down the demo path.
     */
    private boolean ownsGame() throws AuthenticationException {
        LOGGER.debug("Checking if they own the game...");

        MinecraftEntitlementsResponse entitlementRes = getAuthenticationService().getAuthenticated(
            MicrosoftAuthenticationService.ENTITLEMENTS_URL,
            mojToken,
            MinecraftEntitlementsResponse.class
        );

        if(entitlementRes.getItems() == null) return false;

        for(MinecraftEntitlementsResponse.EntitlementItem item : entitlementRes.getItems()) {
            if (item.getName().equals("product_minecraft") || item.getName().equals("game_minecraft")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Trades the browser authorization code for Microsoft tokens, then continues into Xbox Live,
     * returning its user hash.
     */
    private String msAndXblColdLogIn(String msAuthCode) throws AuthenticationException {
        LOGGER.debug("Getting access token from live...");
        MSTokenAuthResponse tokAuthRes;

        try {
            tokAuthRes = getAuthenticationService().postForm(
                MicrosoftAuthenticationService.ROUTE_LOGIN_LIVE_TOKEN,
                form -> {
                    form.append("client_id", OLauncherConstants.APP_CLIENT_ID.toString());
                    form.append("code", msAuthCode);
                    form.append("grant_type", "authorization_code");
                    form.append("redirect_uri", "http://localhost:6183");
                },
                MSTokenAuthResponse.class
            );
        } catch (ResponseCodeException ex) {
            // When the error body was parsed, its error and description replace the bare
            // response-code failure; otherwise the original exception propagates unchanged.
            MSResponse res = ex.getResponse();
            if (res == null) throw ex;
            throw new AuthenticationException(res.getError() + " - " + res.getErrorDescription(), ex);
        }

        msRefreshToken = tokAuthRes.getRefreshToken();

        return xblLogIn(tokAuthRes.getAccessToken());
    }

    /**
     * Same exchange as the cold login, but the stored refresh token is sent in place of an auth
     * code.
     */
    private String msAndXblWarmLogIn() throws AuthenticationException {
        LOGGER.debug("Logging into live with a refresh token...");
        MSTokenAuthResponse tokAuthRes;

        try {
            tokAuthRes = getAuthenticationService().postForm(
                MicrosoftAuthenticationService.ROUTE_LOGIN_LIVE_TOKEN,
                form -> {
                    form.append("client_id", OLauncherConstants.APP_CLIENT_ID.toString());
                    form.append("refresh_token", msRefreshToken);
                    form.append("grant_type", "refresh_token");
                    form.append("redirect_uri", "http://localhost:6183");
                },
                MSTokenAuthResponse.class
            );
        } catch (ResponseCodeException ex) {
            MSResponse res = ex.getResponse();
            if (res == null) throw ex;
            throw new AuthenticationException(res.getError() + " - " + res.getErrorDescription(), ex);
        }

        msRefreshToken = tokAuthRes.getRefreshToken();

        return xblLogIn(tokAuthRes.getAccessToken());
    }

    /**
     * Stores the Xbox Live token and expiry on the instance and returns the user hash, which
     * xstsAndMinecraftLogIn later checks against the XSTS reply.
     */
    private String xblLogIn(String msAccessToken) throws AuthenticationException {
        LOGGER.debug("Logging into Xbox Live...");

        XboxLiveAuthResponse xboxLiveAuthRes = getAuthenticationService().post(
            MicrosoftAuthenticationService.ROUTE_XBOXLIVE_AUTH,
            new XboxLiveAuthRequest(msAccessToken, true),
            XboxLiveAuthResponse.class
        );

        xblToken = xboxLiveAuthRes.getToken();
        xblTokenExpire = xboxLiveAuthRes.getExpireInstant();

        return xboxLiveAuthRes.getUserHash();
    }

    /**
     * Needs xblToken to be set. It requests the Minecraft XSTS token, refreshes the xuid, then
     * exchanges the XSTS hash and token for the mojToken.
     */
    private void xstsAndMinecraftLogIn(String userHash) throws AuthenticationException {
        LOGGER.debug("Acquiring Minecraft XSTS token...");
        XSTSAuthResponse xstsAuthRes;

        try {
            xstsAuthRes = getAuthenticationService().post(
                    MicrosoftAuthenticationService.ROUTE_XBOXLIVE_XSTS,
                    new XSTSAuthRequest(xblToken, XSTSAuthRequest.RP_MINECRAFT),
                    XSTSAuthResponse.class
            );
        } catch (ResponseCodeException ex) {
            // Only an error body with an XErr code is translated. The two codes matched here get
            // their own messages, any other code gets a generic one, and a missing message is
            // filled with a placeholder text.
            if (ex.getResponse() == null) throw ex;
            long error = ex.getResponse().getXError();
            String message = ex.getResponse().getXMessage();
            if (message == null) message = "...no message...";

            if (error == 2148916238L) {
                throw new AuthenticationException(String.format("Account is held by a minor outside of a family. %d (%s)", error, message), ex);
            } else if (error == 2148916233L) {
                throw new AuthenticationException(String.format("Account is not on Xbox. %d (%s)", error, message), ex);
            } else {
                throw new AuthenticationException(String.format("Unknown Xbox XSTS error. %d (%s)", error, message), ex);
            }
        }

        // A hash from a fresh Xbox Live login must equal the one in the XSTS reply; a mismatch
        // aborts before any Minecraft token is requested.
        if (userHash != null && !userHash.equals(xstsAuthRes.getUserHash())) {
            throw new AuthenticationException("The user hash has changed?");
        }

        // Runs on every path through this method, so profileLogIn's own xuid lookup only happens
        // on the mojToken-only path with no stored xuid.
        findXUID();

        LOGGER.debug("Logging into Minecraft...");
        MinecraftXboxLoginResponse mcLoginRes = getAuthenticationService().post(
                MicrosoftAuthenticationService.ROUTE_MINECRAFT_XBOX_LOGIN,
                new MinecraftXboxLoginRequest(xstsAuthRes.getUserHash(), xstsAuthRes.getToken(), true),
                MinecraftXboxLoginResponse.class
        );

        mojToken = mcLoginRes.getAccessToken();
        // For example, an expires-in of 86400 seconds gives an expiry 24 hours after the reply
        // arrived.
        mojTokenExpire = Instant.now().plus(mcLoginRes.getExpiresIn(), ChronoUnit.SECONDS);
    }

    /**
     * Makes a second XSTS request against the RP_XBL relying party, whose reply carries the XID. A
     * missing XID fails the whole login.
     */
    private void findXUID() throws AuthenticationException {
        LOGGER.debug("Acquiring XUID...");

        XSTSAuthResponse xstsAuthRes = getAuthenticationService().post(
                MicrosoftAuthenticationService.ROUTE_XBOXLIVE_XSTS,
                new XSTSAuthRequest(xblToken, XSTSAuthRequest.RP_XBL),
                XSTSAuthResponse.class
        );

        String xuidStr = xstsAuthRes.getXID();
        if (xuidStr == null) {
            throw new AuthenticationException("XUID could not be found");
        }
        xuid = xuidFromString(xuidStr);
    }

    /**
     * Fills profileInfo, the selected profile, the user id and the user type. A non-owner gets a
     * demo profile named Player whose id is the xuid.
     */
    private void profileLogIn() throws AuthenticationException {
        if (xuid == null) {
            findXUID(); // only search for the xuid if it hasn't been found or loaded from storage
        }

        LOGGER.debug("Getting your user profile...");

        boolean isDemo = !ownsGame();

        if (isDemo) {
            LOGGER.debug("No Minecraft entitlement! Utilizing demo profile...");
            profileInfo = new MCProfileInfo(
                xuid,
                "Player"
            );
        } else {
            profileInfo = getAuthenticationService().getAuthenticated(
                MicrosoftAuthenticationService.ROUTE_MINECRAFT_PROFILE,
                mojToken,
                MCProfileInfo.class
            );
        }

        // For a demo xuid of 255 the UUID is 00000000-0000-0000-0000-0000000000ff; removing the
        // dashes and then leading zeros gives the user id ff.
        String userId = profileInfo.getId().toString().replace("-", "");

        if (isDemo) {
            // A demo account has no selected profile, so createOptiFineCapeEditor refuses it and
            // canPlayOnline stays false for it.
            setSelectedProfile(null);
            profiles = new GameProfile[0];
            userId = userId.replaceFirst("^0+(?!$)", ""); // strip leading zeros, keeping a single zero if the id is all zeroes
        } else {
            GameProfile profile = new GameProfile(profileInfo.getId(), profileInfo.getName());
            profile = sessionService.fillProfileProperties(profile, false); //without signature
            setSelectedProfile(profile);
            // Clearing first keeps properties from an earlier profile from surviving alongside the
            // new ones.
            getModifiableUserProperties().clear();
            getModifiableUserProperties().putAll(profile.getProperties());
            profiles = new GameProfile[] { profile };
        }

        // Set only after every request above has succeeded, so a failure midway leaves online
        // unchanged.
        online = true;
        setUserid(userId);
        setUserType(UserType.MICROSOFT);
    }

    /**
     * Reads profileInfo, so it needs a prior successful logIn. The request goes through the
     * authentication service's proxy.
     */
    public void refreshOptiFineCape() throws IOException {
        URL url = new URL(String.format("http://s.optifine.net/capes/%s.png", URLEncoder.encode(profileInfo.getName(), "UTF-8")));

        HttpURLConnection conn = (HttpURLConnection)url.openConnection(getAuthenticationService().getProxy());
        int code = conn.getResponseCode();
        if (code != 200) {
            // Any non-200 reply drops a previously fetched cape, so hasOptiFineCape reports false
            // afterwards.
            ofCape = null;

            // a 404 just means there is no cape, so it isn't logged
            if (code != 404) {
                LOGGER.error("Server replied with error when querying OptiFine cape: {} {}", code, conn.getResponseMessage());
            }
        } else {
            try (InputStream is = conn.getInputStream()) {
                // ImageIO.read returns null when no reader accepts the data, so a 200 reply can
                // still leave ofCape null.
                ofCape = ImageIO.read(is);
            }
        }
    }

    public boolean hasOptiFineCape() {
        return ofCape != null;
    }

    public BufferedImage getOptiFineCapeTexture() {
        return ofCape;
    }

    /**
     * Requires a real, non-demo profile and a mojToken valid at this instant, with no six-hour
     * margin.
     */
    public URL createOptiFineCapeEditor() throws AuthenticationException, MalformedURLException {
        if (getSelectedProfile() == null) {
            throw new AuthenticationException("You must be logged in to open the cape editor");
        }
        if(!mojTokenValid(Instant.now())){
            throw new AuthenticationException("Your Mojang token is invalid. Please restart the launcher.");
        }

        // A random 128-bit value in hex. toString drops leading zeros, so its length can be under
        // 32 characters. The same id is joined through the session service and sent as the s
        // parameter.
        String serverID = new BigInteger(128, new SecureRandom()).toString(16);
        sessionService.joinServer(getSelectedProfile(), mojToken, serverID);
        try {
            return new URL(String.format("https://optifine.net/capeChange?u=%s&n=%s&s=%s",
                    URLEncoder.encode(profileInfo.getId().toString().replace("-", ""), "UTF-8"),
                    URLEncoder.encode(profileInfo.getName(), "UTF-8"),
                    URLEncoder.encode(serverID, "UTF-8")));
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is always supported, so this should never happen
            throw new RuntimeException("Error URLEncoding the cape change URL", ex);
        }
    }

    public MCProfileInfo getProfileInfo() {
        return profileInfo;
    }

    @Override
    public void logOut() {
        // The expiry fields are left in place, but each validity check also requires its token to
        // be non-null, so nothing cleared here still counts as valid.
        super.logOut();
        msRefreshToken = null;
        xblToken = null;
        xuid = null;
        mojToken = null;
        profileInfo = null;
        online = false;
    }

    private boolean mojTokenValid(Instant now){
        // The expiry instant itself still counts as valid, because only a time strictly after it
        // fails.
        return mojToken != null && mojTokenExpire != null && !now.isAfter(mojTokenExpire);
    }

    private boolean xblTokenValid(Instant now){
        return xblToken != null && xblTokenExpire != null && !now.isAfter(xblTokenExpire);
    }

    private boolean refreshTokenValid(){
        return msRefreshToken != null;
    }

    /**
     * Holds the login server's result; logIn first raises its errors, then uses its code for the
     * cold login.
     */
    public void setLoginResponse(MSLoginServer.Response response) {
        this.msLoginRes = response;
    }

    public void setDeviceLoginResponse(MSDeviceCodeHeartbeatResponse res) {
        this.msDeviceLoginRes = res;
    }

    @Override
    public boolean isLoggedIn() {
        // Only checks that a mojToken is present, not that it is still valid.
        return StringUtils.isNotBlank(mojToken);
    }

    @Override
    public boolean canPlayOnline() {
        return isLoggedIn() && getSelectedProfile() != null && StringUtils.isNotBlank(mojToken) && mojTokenValid(Instant.now()) && online;
    }

    @Override
    public GameProfile[] getAvailableProfiles() {
        return profiles;
    }

    @Override
    public void selectGameProfile(GameProfile profile) throws AuthenticationException {
        // Each account has at most one profile, so switching is always refused.
        throw new AuthenticationException("Switching game profiles is not supported");
    }

    private static UUID xuidFromString(String xuidStr){
        // Parses the decimal xuid as an unsigned 64-bit number into the UUID's low bits, with the
        // high bits zero; for example, 255 becomes 00000000-0000-0000-0000-0000000000ff. Blank
        // input gives null, and non-digits throw NumberFormatException.
        return StringUtils.isBlank(xuidStr) ? null : new UUID(0, Long.parseUnsignedLong(xuidStr));
    }

    @Override
    public void loadFromStorage(Map<String, Object> data) {
        // Missing keys read as null, so a map without tokens leaves only the refresh-token and
        // auth-code routes open in logIn.
        super.loadFromStorage(data);
        msRefreshToken = (String)data.get("refreshToken");
        xblToken = (String)data.get("xboxLiveToken");

        try {
            // If the expiry is missing or cannot be parsed, the token is dropped as well, so a token
            // without a known expiry is never treated as valid.
            xblTokenExpire = Instant.parse((String) data.get("xboxLiveTokenExpire"));
        } catch (DateTimeParseException | NullPointerException ex) {
            xblToken = null;
            xblTokenExpire = null;
        }

        // The decimal xuid key is checked before xuid2, the UUID form that saveForStorage writes.
        // An unparseable xuid2 is treated as absent.
        if (data.containsKey("xuid")) {
            xuid = xuidFromString((String)data.get("xuid"));
        } else if (data.containsKey("xuid2")) {
            // xuid2 holds the xuid in UUID form, as written by saveForStorage
            try {
                xuid = UUID.fromString((String)data.get("xuid2"));
            } catch (IllegalArgumentException ex) {
                xuid = null;
            }
        } else {
            xuid = null;
        }

        // Same rule as the Xbox Live token: without a parseable expiry the mojToken is dropped.
        mojToken = (String) data.get("mojToken");
        try {
            mojTokenExpire = Instant.parse((String) data.get("mojTokenExpire"));

        }catch (DateTimeParseException | NullPointerException ex) {
            mojTokenExpire = null;
            mojToken = null;
        }
    }

    /**
     * The scope includes offline_access, the OAuth scope for a refresh token. logIn stores that
     * token from the heartbeat response once it is passed to setDeviceLoginResponse.
     */
    public MSDeviceCodeResponse startDeviceAuth() throws AuthenticationException{
        return getAuthenticationService().postForm(
            MicrosoftAuthenticationService.DEVICE_CODE_URL,
            form -> {
                form.append("client_id", OLauncherConstants.APP_CLIENT_ID.toString());
                form.append("scope", "XboxLive.signin offline_access");
            },
            MSDeviceCodeResponse.class
        );
    }

    public MSDeviceCodeHeartbeatResponse checkDeviceAuth(String deviceCode) throws AuthenticationException {
        return getAuthenticationService().postForm(
            MicrosoftAuthenticationService.DEVICE_CODE_HEARTBEAT_URL,
            form -> {
                // The grant type URN is appended without form encoding, so its colons are sent
                // literally.
                form.appendNoEncode("grant_type", "urn:ietf:params:oauth:grant-type:device_code");
                form.append("client_id", OLauncherConstants.APP_CLIENT_ID.toString());
                form.append("device_code", deviceCode);
            },
            MSDeviceCodeHeartbeatResponse.class
        );
    }

    @Override
    public Map<String, Object> saveForStorage() {
        // Expiries are written with Instant.toString, whose ISO-8601 form is what Instant.parse in
        // loadFromStorage reads back. The xuid is saved only under xuid2.
        Map<String, Object> map = super.saveForStorage();
        map.put("refreshToken", msRefreshToken);
        map.put("xboxLiveToken", xblToken);
        map.put("xboxLiveTokenExpire", xblTokenExpire == null ? null : xblTokenExpire.toString());
        if (xuid != null) {
            map.put("xuid2", xuid.toString());
        }
        map.put("mojToken", mojToken);
        map.put("mojTokenExpire", mojTokenExpire == null ? null : mojTokenExpire.toString());
        return map;
    }

    @Override
    public String getAuthenticatedToken() {
        // Returns the stored mojToken even after it has expired; canPlayOnline is where expiry is
        // checked.
        return this.mojToken;
    }

    @Override
    public MicrosoftAuthenticationService getAuthenticationService() {
        // The cast holds because the constructor accepts only a MicrosoftAuthenticationService.
        return (MicrosoftAuthenticationService) super.getAuthenticationService();
    }
}
