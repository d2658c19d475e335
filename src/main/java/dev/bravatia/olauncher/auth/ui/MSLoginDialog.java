/*
 * Drives a browser-based authorization-code login. The constructor starts a local server on the
 * loopback address, opens the sign-in page in the browser and shows a modal dialog that waits for
 * the redirect. When the server receives the code it calls handleComplete, which disposes the
 * dialog and passes the response to the callback on the event thread. Cancel and dispose both stop
 * the server and wait for it. If the server or the link cannot be set up, an error box is shown
 * and the constructor throws RuntimeException.
 */
package dev.bravatia.olauncher.auth.ui;

import com.mojang.launcher.OperatingSystem;

import dev.bravatia.olauncher.OLauncherConstants;
import dev.bravatia.olauncher.auth.MSLoginServer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MSLoginDialog extends JDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    private final JLabel lblInfo;
    private final JButton btnCancel;
    private final JButton btnCopy;
    /**
     * The full sign-in URL, kept so Copy Link copies the same page the browser was sent to.
     */
    private final String link;

    /**
     * Null only if creating the server throws; the close handler and the catch block check for
     * that.
     */
    private MSLoginServer loginServer;

    private final Consumer<MSLoginServer.Response> callback;

    public MSLoginDialog(final Consumer<MSLoginServer.Response> callback) {
        this.callback = callback;

        this.lblInfo = new JLabel("Waiting for webpage response...");
        this.btnCancel = new JButton("Cancel");
        this.btnCopy = new JButton("Copy Link");

        // The close button does nothing; the dialog ends only through Cancel, handleComplete or
        // the error path.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        this.lblInfo.setBorder(new EmptyBorder(5, 5, 5, 5));
        this.btnCancel.addActionListener(this::btnCancelClick);
        this.btnCopy.addActionListener(this::btnCopyLinkClick);

        this.addWindowListener(
                new WindowAdapter() {
                    @Override
                    public void windowClosed(final WindowEvent e) {
                        // Runs after every dispose, including those from Cancel and
                        // handleComplete, so the server is stopped on each way out of the dialog.
                        if (MSLoginDialog.this.loginServer != null) {
                            MSLoginDialog.this.loginServer.stop();
                            MSLoginDialog.this.btnCancel.setEnabled(false);
                            try {
                                MSLoginDialog.this.loginServer.waitStop(5000);
                            } catch (final InterruptedException ex) {
                                Thread.currentThread().interrupt();
                            }
                        }
                        MSLoginDialog.this.dispose();
                    }
                });

        try {
            // local server receives the OAuth redirect carrying the authorization code
            this.loginServer =
                    new MSLoginServer(InetAddress.getLoopbackAddress(), 6183, this::handleComplete);
            // Listening starts before the browser is opened, so the redirect has a server to land
            // on.
            this.loginServer.listen();
            // Each query value is URL-encoded; the space in the scope becomes a plus sign, and
            // prompt=select_account asks the page to show the account picker.
            OperatingSystem.openLink(
                    URI.create(
                            this.link =
                                    String.format(
                                            "https://login.live.com/oauth20_authorize.srf?client_id=%s&response_type=code&redirect_uri=%s&scope=%s&prompt=select_account",
                                            URLEncoder.encode(OLauncherConstants.APP_CLIENT_ID.toString(), "UTF-8"),
                                            URLEncoder.encode("http://localhost:6183", "UTF-8"),
                                            URLEncoder.encode("XboxLive.signin offline_access", "UTF-8"))));
            // setVisible inside initInterface blocks here until the dialog is disposed.
            this.initInterface();
        } catch (final IOException ex) {
            // The server may already exist when the failure happens, so it is stopped before the
            // dialog goes away.
            if (loginServer != null) {
                loginServer.stop();
            }
            LOGGER.error("Unable to start login server");
            ex.printStackTrace();
            this.dispose();
            JOptionPane.showMessageDialog(null, "Error authenticating with Microsoft", "Error", JOptionPane.ERROR_MESSAGE);
            // Rethrown unchecked, so construction fails instead of returning a dialog with no
            // server.
            throw new RuntimeException(ex);
        }
    }

    private void initInterface() {
        this.setTitle("OLauncher Login");
        this.setResizable(false);
        this.setModal(true);
        this.setModalityType(ModalityType.APPLICATION_MODAL);

        this.setLayout(new BorderLayout());
        this.add(this.lblInfo, BorderLayout.CENTER);
        final JPanel pnlButtons = new JPanel();
        pnlButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
        pnlButtons.add(this.btnCopy);
        pnlButtons.add(this.btnCancel);
        this.add(pnlButtons, BorderLayout.PAGE_END);

        this.pack();
        this.setLocationRelativeTo(this);
        this.setVisible(true);
    }

    private void btnCancelClick(final ActionEvent evt) {
        // Stops the server, then disables the button against repeat clicks while waitStop(5000)
        // blocks the event thread.
        this.loginServer.stop();
        final Object src = evt.getSource();
        if (src instanceof Component) {
            ((Component) src).setEnabled(false);
        }
        try {
            this.loginServer.waitStop(5000);
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        // dispose also fires windowClosed, which runs the stop and wait steps again on the same
        // server.
        this.dispose();
    }

    private void btnCopyLinkClick(final ActionEvent evt) {
        Toolkit.getDefaultToolkit()
                .getSystemClipboard()
                .setContents(new StringSelection(this.link), null);
    }

    private void handleComplete(final MSLoginServer.Response response) {
        // Passed to the server as its completion callback, so this may run off the event thread.
        LOGGER.debug("Code get! " + response);
        // On the event thread, dispose runs before the callback. That ends the constructor's
        // blocking setVisible and, through windowClosed, stops the server.
        SwingUtilities.invokeLater(
                () -> {
                    dispose();
                    this.callback.accept(response);
                });
    }
}
