// The example: plays the launcher core's part, joining the project's classes as the launcher does, and starts
// each job from the command line. Work folder: -Dolauncher.workDir (default ./run).
package dev.bravatia.olauncher.example;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.authlib.Agent;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.launcher.OperatingSystem;
import com.mojang.launcher.updater.download.DownloadJob;

import dev.bravatia.olauncher.auth.MSLoginServer;
import dev.bravatia.olauncher.auth.MicrosoftAuthenticationService;
import dev.bravatia.olauncher.auth.MicrosoftUserAuthentication;
import dev.bravatia.olauncher.auth.error.ResponseCodeException;
import dev.bravatia.olauncher.auth.responses.MSDeviceCodeHeartbeatResponse;
import dev.bravatia.olauncher.auth.ui.DeviceCodeDialog;
import dev.bravatia.olauncher.auth.ui.GameProfileFixDialog;
import dev.bravatia.olauncher.auth.ui.MSLoginDialog;
import dev.bravatia.olauncher.launcher.JavaVersionInfo;
import dev.bravatia.olauncher.launcher.LauncherVersion;
import dev.bravatia.olauncher.launcher.profile.AccountsDatabase;
import dev.bravatia.olauncher.launcher.runtime.JavaRuntimeManager;
import dev.bravatia.olauncher.launcher.runtime.RuntimesManifest;
import dev.bravatia.olauncher.launcher.runtime.file.RuntimeFileList;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.launcher.Launcher;
import net.minecraft.launcher.profile.AuthenticationDatabase;

/**
 * Keeps one AccountsDatabase at a time and treats it as replaceable. Every change of the selected
 * account builds a new one around the same AuthenticationDatabase and client token, and save then
 * writes it to launcher_accounts.json in the work folder.
 */
public class ExampleLauncher {
    private final File workDir;
    private final File accountsFile;
    private final Launcher launcher;
    private final MicrosoftAuthenticationService authService;
    private final Gson gson;
    /**
     * Not final because addAccount and logOut swap in a new database that carries the new selected
     * user id. The AuthenticationDatabase inside is carried over, so registered accounts survive
     * the swap.
     */
    private AccountsDatabase accounts;

    /**
     * Each construction makes a new random client token for the launcher and the auth service. A
     * first-run database takes that token, while a database read from the file gets whatever its
     * serializer restores.
     */
    public ExampleLauncher(File workDir) throws Exception {
        this.workDir = workDir;
        this.accountsFile = new File(workDir, "launcher_accounts.json");
        this.launcher = new Launcher(new com.mojang.launcher.Launcher(Proxy.NO_PROXY), UUID.randomUUID());
        this.authService = new MicrosoftAuthenticationService(launcher.getLauncher().getProxy(), launcher.getClientToken().toString());
        // Both serializers are registered because the accounts file holds an AccountsDatabase with
        // an AuthenticationDatabase inside, and each serializer takes the launcher or auth service
        // it is built from. Pretty printing only affects the layout of the file.
        this.gson = new GsonBuilder()
                .registerTypeAdapter(AccountsDatabase.class, new AccountsDatabase.Serializer(launcher))
                .registerTypeAdapter(AuthenticationDatabase.class, new AuthenticationDatabase.Serializer(authService))
                .setPrettyPrinting()
                .create();
        // A missing file, as on a first run, or a folder with that name gives an empty database
        // with no selected user. Nothing is written until the first save.
        if (accountsFile.isFile()) {
            try (Reader reader = Files.newBufferedReader(accountsFile.toPath(), StandardCharsets.UTF_8)) {
                accounts = gson.fromJson(reader, AccountsDatabase.class);
            }
        } else {
            accounts = new AccountsDatabase(new AuthenticationDatabase(authService), null, launcher.getClientToken());
        }
    }

    /**
     * The exit code is whatever run returns (0 done, 1 no runtime found, 2 usage), or 1 with the
     * exception's message for any failure, including a bad manifest URL or missing arguments. The
     * work folder defaults to run, relative to the current directory.
     */
    public static void main(String[] args) {
        int code;
        try {
            code = new ExampleLauncher(new File(System.getProperty("olauncher.workDir", "run"))).run(args);
        } catch (Exception ex) {
            System.out.println("Error: " + ex.getMessage());
            code = 1;
        }
        System.exit(code);
    }

    public int run(String[] args) throws Exception {
        // Missing arguments become empty strings. With no arguments at all, the command reaches
        // the usage text and exit code 2, and a bare login takes the browser path.
        String command = args.length > 0 ? args[0] : "";
        String what = args.length > 1 ? args[1] : "";
        switch (command) {
            case "version":
                System.out.println(LauncherVersion.getLauncherName() + " " + LauncherVersion.getVersion());
                return 0;
            case "login":
                // Only the word device picks the device-code flow; anything else, or nothing,
                // signs in through the browser.
                MicrosoftUserAuthentication auth = what.equals("device") ? loginDevice() : loginBrowser();
                System.out.println(describe(auth));
                return 0;
            case "accounts":
                for (String line : logInSavedAccounts()) {
                    System.out.println(line);
                }
                return 0;
            case "cape":
                MicrosoftUserAuthentication selected = selectedAccount();
                selected.refreshOptiFineCape();
                System.out.println(selected.hasOptiFineCape()
                        ? "cape " + selected.getOptiFineCapeTexture().getWidth() + "x" + selected.getOptiFineCapeTexture().getHeight()
                        : "no cape");
                return 0;
            case "cape-editor":
                URL editor = selectedAccount().createOptiFineCapeEditor();
                System.out.println(editor);
                OperatingSystem.openLink(editor.toURI());
                return 0;
            case "logout":
                System.out.println("Logged out " + logOut());
                return 0;
            case "runtime":
                // The whole argument array goes along because where the component name sits
                // depends on the subcommand.
                return runtime(what, args);
            default:
                System.out.println("Commands: version | login browser | login device | accounts | cape | cape-editor | logout"
                        + " | runtime list|install <manifest URL> [component] | runtime delete [component]");
                return 2;
        }
    }

    /**
     * Shows the browser sign-in dialog and logs in with the response it hands back.
     */
    public MicrosoftUserAuthentication loginBrowser() throws Exception {
        MicrosoftUserAuthentication auth = (MicrosoftUserAuthentication) authService.createUserAuthentication(Agent.MINECRAFT);
        // The dialog hands its response to complete. get then blocks with no time limit until that
        // happens, and the response is given to the account before it logs in.
        CompletableFuture<MSLoginServer.Response> response = new CompletableFuture<>();
        new MSLoginDialog(response::complete);
        auth.setLoginResponse(response.get());
        return addAccount(auth);
    }

    /**
     * Shows the device-code dialog; its callback comes right after it closes, or never when it was cancelled.
     */
    public MicrosoftUserAuthentication loginDevice() throws Exception {
        MicrosoftUserAuthentication auth = (MicrosoftUserAuthentication) authService.createUserAuthentication(Agent.MINECRAFT);
        CompletableFuture<MSDeviceCodeHeartbeatResponse> response = new CompletableFuture<>();
        new DeviceCodeDialog(auth, response::complete);
        try {
            // The five seconds count from when the dialog constructor returns. With no callback by
            // then, the sign-in counts as cancelled and fails with AuthenticationException rather
            // than waiting on forever.
            auth.setDeviceLoginResponse(response.get(5, TimeUnit.SECONDS));
        } catch (TimeoutException ex) {
            throw new AuthenticationException("The device sign-in was cancelled");
        }
        return addAccount(auth);
    }

    /**
     * Logs in; when the account has no game profile yet, shows the fix dialog and tries once more.
     */
    private static void logIn(MicrosoftUserAuthentication auth) throws AuthenticationException {
        // Only a 404 reply is treated as a missing game profile; other response codes and other
        // authentication errors go straight to the caller. The second logIn runs once the fix
        // dialog's constructor returns, and whatever it throws, even another 404, is not caught
        // here.
        try {
            auth.logIn();
        } catch (ResponseCodeException ex) {
            if (ex.getCode() != 404) {
                throw ex;
            }
            new GameProfileFixDialog();
            auth.logIn();
        }
    }

    private MicrosoftUserAuthentication addAccount(MicrosoftUserAuthentication auth) throws Exception {
        logIn(auth);
        // The account is registered under its user id before the new database selects that id, and
        // the save comes last. A failed login therefore leaves both the in-memory database and the
        // file unchanged.
        accounts.authenticationDatabase.register(auth.getUserID(), auth);
        accounts = new AccountsDatabase(accounts.authenticationDatabase, auth.getUserID(), accounts.clientToken);
        save();
        return auth;
    }

    public List<String> logInSavedAccounts() throws Exception {
        List<String> lines = new ArrayList<>();
        // Every entry is cast to MicrosoftUserAuthentication, so the database must hold only
        // those. Accounts that cannot log in are described as stored, and an
        // AuthenticationException becomes an error line before the loop moves on to the next id.
        // One save after the loop writes the state of all of them.
        for (String id : accounts.authenticationDatabase.getknownUUIDs()) {
            MicrosoftUserAuthentication auth = (MicrosoftUserAuthentication) accounts.authenticationDatabase.getByUUID(id);
            try {
                if (auth.canLogIn()) {
                    logIn(auth);
                }
                lines.add(describe(auth));
            } catch (AuthenticationException ex) {
                lines.add(id + ": can't log in: " + ex.getMessage());
            }
        }
        save();
        return lines;
    }

    public MicrosoftUserAuthentication selectedAccount() throws Exception {
        if (accounts.selectedUser == null) {
            throw new AuthenticationException("No account is signed in");
        }
        // The stored selected id must be registered. The account logs in again only when canLogIn
        // allows it, and the database is saved on every call.
        MicrosoftUserAuthentication auth = (MicrosoftUserAuthentication) accounts.authenticationDatabase.getByUUID(accounts.selectedUser);
        if (auth.canLogIn()) {
            logIn(auth);
        }
        save();
        return auth;
    }

    /**
     * Logs the selected account out, drops it, selects another if there is one, and saves.
     */
    public String logOut() throws Exception {
        String selected = accounts.selectedUser;
        if (selected == null) {
            throw new AuthenticationException("No account is signed in");
        }
        // The account is logged out before it is removed, while it can still be looked up by id.
        // The next selection is the first remaining id in the order getknownUUIDs gives, or null
        // when none is left, so logging out the last account leaves no selection.
        accounts.authenticationDatabase.getByUUID(selected).logOut();
        accounts.authenticationDatabase.removeUUID(selected);
        String next = accounts.authenticationDatabase.getknownUUIDs().stream().findFirst().orElse(null);
        accounts = new AccountsDatabase(accounts.authenticationDatabase, next, accounts.clientToken);
        save();
        return selected;
    }

    /**
     * Name and id come from the profile info, which demo accounts also have; a null selected
     * profile marks the account as demo.
     */
    private static String describe(MicrosoftUserAuthentication auth) {
        return auth.getProfileInfo().getName() + " " + auth.getProfileInfo().getId() + " " + auth.getUserType()
                + (auth.getSelectedProfile() != null ? " owns the game" : " demo")
                + (auth.canPlayOnline() ? ", can play online" : ", can't play online");
    }

    private void save() throws Exception {
        // The work folder may not exist before the first save, so it is created first. The writer
        // truncates the file and writes the whole database each time.
        Files.createDirectories(workDir.toPath());
        try (Writer writer = Files.newBufferedWriter(accountsFile.toPath(), StandardCharsets.UTF_8)) {
            gson.toJson(accounts, writer);
        }
    }

    private int runtime(String what, String[] args) throws Exception {
        boolean delete = what.equals("delete");
        // runtime delete [component] has the component at index 2, while list and install put the
        // manifest URL at 2 and the component at 3; for example, runtime install <url> mycomponent
        // reads mycomponent from args[3]. Without a component, the default Java version's
        // component is used.
        int componentArg = delete ? 2 : 3;
        String component = args.length > componentArg ? args[componentArg] : JavaVersionInfo.DEFAULT.getComponent();
        // Deletion is given no manifest URL. list and install need args[2], and if it is absent an
        // ArrayIndexOutOfBoundsException is thrown, which main reports with exit code 1.
        JavaRuntimeManager manager = new JavaRuntimeManager(delete ? null : new URL(args[2]), Proxy.NO_PROXY, workDir);
        if (delete) {
            manager.deleteRuntime(component);
            System.out.println("Deleted " + component);
            return 0;
        }
        // Runtimes are loaded from the manifest before querying, and an empty result for the
        // component ends with exit code 1.
        manager.reloadRuntimes();
        List<RuntimesManifest.Runtime> runtimes = manager.getRuntimes(component);
        if (runtimes.isEmpty()) {
            System.out.println("No runtime '" + component + "' for this platform");
            return 1;
        }
        // Any subcommand other than delete and list, not only install, falls through to
        // installing.
        if (what.equals("list")) {
            for (RuntimesManifest.Runtime runtime : runtimes) {
                System.out.println(component + " " + runtime.getVersion().getName() + " released " + runtime.getVersion().getReleased()
                        + (manager.shouldDownloadRuntime(component, runtime) ? ": must be downloaded" : ": up to date"));
            }
            return 0;
        }
        // Only the first runtime listed for the component is installed, and the path of its Java
        // executable is printed afterwards.
        install(manager, component, runtimes.get(0));
        System.out.println(manager.getJavaExecutable(component));
        return 0;
    }

    /**
     * Installs the runtime unless it is up to date, deleting an install that is out of date first.
     */
    public static void install(JavaRuntimeManager manager, String component, RuntimesManifest.Runtime runtime) throws Exception {
        if (!manager.shouldDownloadRuntime(component, runtime)) {
            return;
        }
        manager.deleteRuntime(component);
        // The file list is fetched once and handed to both the pre-download step and the download,
        // so both work on the same entries. The steps run in this order, ending with
        // postDownloadRuntime.
        RuntimeFileList files = manager.downloadFileList(component, runtime);
        manager.preDownloadRuntime(component, runtime, files);
        manager.downloadRuntime(new DownloadJob(component), component, files).run(manager.getExecutorService());
        manager.postDownloadRuntime(component, runtime);
    }
}
