/*
 * Runs the device-code login in a modal dialog. When the window opens, a task on a private
 * scheduled executor requests a device code, shows its message and enables the copy buttons, then
 * polls checkDeviceAuth and reschedules itself while the answer is authorization_pending. A
 * successful poll shuts the executor down, disposes the dialog and hands the token response to the
 * callback on that executor thread. Any error shows a message box and ends the flow. Cancel, the
 * close button and errors all go through shutDown, which hasShutDown limits to one run.
 */
package dev.bravatia.olauncher.auth.ui;

import com.mojang.authlib.exceptions.AuthenticationException;

import dev.bravatia.olauncher.auth.MicrosoftUserAuthentication;
import dev.bravatia.olauncher.auth.error.ResponseCodeException;
import dev.bravatia.olauncher.auth.responses.MSDeviceCodeHeartbeatResponse;
import dev.bravatia.olauncher.auth.responses.MSDeviceCodeResponse;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceCodeDialog extends JDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Source of both network calls: startDeviceAuth once, then checkDeviceAuth for each poll.
     */
    private final MicrosoftUserAuthentication au;

    private final JLabel lblStatus;
    private final JProgressBar pgbProgress;
    private final JButton btnCopyCode;
    private final JButton btnCopyLink;
    private final JButton btnCancel;

    /**
     * Runs startDeviceAuth and every poll, so the network calls stay off the event thread.
     */
    private final ScheduledThreadPoolExecutor schedExec;

    /**
     * Needed because shutDown is reached from the event thread (cancel, close, error box) and from
     * an executor thread (successful poll).
     */
    private final AtomicBoolean hasShutDown = new AtomicBoolean(false);

    /**
     * Written by startDeviceAuth on the executor thread and null until that request returns; read
     * by the copy buttons and by each poll for the device code and the fallback interval.
     */
    private MSDeviceCodeResponse deviceCodeResponse;

    /**
     * Invoked on an executor thread, not on the event thread.
     */
    private final Consumer<MSDeviceCodeHeartbeatResponse> callback;

    public DeviceCodeDialog(
            final MicrosoftUserAuthentication au, final Consumer<MSDeviceCodeHeartbeatResponse> cb) {
        // With no owner and APPLICATION_MODAL, the dialog blocks input to the application's other
        // windows while it is shown.
        super(null, "Microsoft Login", ModalityType.APPLICATION_MODAL);

        this.pgbProgress = new JProgressBar();
        this.au = au;
        this.callback = cb;

        // The close button does nothing by default; the windowClosing handler below shuts down and
        // disposes instead.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        this.lblStatus = new JLabel("Initializing device logon flow...");
        this.btnCopyCode = new JButton("Copy Code");
        this.btnCopyLink = new JButton("Copy Link");
        this.btnCancel = new JButton("Cancel");

        this.schedExec = new ScheduledThreadPoolExecutor(5);
        // A poll still waiting for its delay is dropped when shutdown() is called, so cancelling
        // stops the polling loop.
        this.schedExec.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

        this.addWindowListener(
                new WindowAdapter() {
                    @Override
                    public void windowClosed(final WindowEvent e) {
                        // Disposing after windowClosing fires windowClosed as well; that second
                        // shutDown call returns at once.
                        shutDown();
                    }

                    @Override
                    public void windowClosing(final WindowEvent e) {
                        shutDown();
                        dispose();
                    }

                    @Override
                    public void windowOpened(final WindowEvent e) {
                        // The flow starts on an executor thread only once the window is showing,
                        // because the constructor's setVisible call blocks until the dialog
                        // closes.
                        schedExec.submit(DeviceCodeDialog.this::startDeviceAuth);
                    }
                });

        this.btnCancel.addActionListener(
                e -> {
                    this.shutDown();
                    this.dispose();
                });

        this.btnCopyCode.addActionListener(
                e -> {
                    // Null until the first request returns; the buttons are also disabled until
                    // setStatus enables them.
                    if (this.deviceCodeResponse != null) {
                        Toolkit.getDefaultToolkit()
                                .getSystemClipboard()
                                .setContents(
                                        new StringSelection(this.deviceCodeResponse.getUserCode()), null);
                    }
                });
        this.btnCopyLink.addActionListener(
                e -> {
                    if (this.deviceCodeResponse != null) {
                        Toolkit.getDefaultToolkit()
                                .getSystemClipboard()
                                .setContents(
                                        new StringSelection(this.deviceCodeResponse.getVerificationUri()), null);
                    }
                });

        // initInterface ends with setVisible(true) on a modal dialog, so the constructor does not
        // return until the dialog is closed or disposed.
        this.initInterface();
    }

    private void initInterface() {
        final JPanel mainPanel;
        final JPanel infoPanel;
        final JPanel actionPanel;

        mainPanel = new JPanel(new BorderLayout(5, 5));
        this.add(mainPanel);
        mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        this.setResizable(false);
        this.setModal(true);

        // Signals activity while no code is shown; setStatus hides the bar while the user must
        // act.
        this.pgbProgress.setIndeterminate(true);

        infoPanel = new JPanel(new BorderLayout(5, 5));
        infoPanel.add(this.lblStatus, BorderLayout.CENTER);
        infoPanel.add(this.pgbProgress, BorderLayout.PAGE_END);
        mainPanel.add(infoPanel, BorderLayout.CENTER);

        actionPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        actionPanel.add(this.btnCopyCode);
        actionPanel.add(this.btnCopyLink);
        actionPanel.add(this.btnCancel);
        this.btnCopyCode.setEnabled(false);
        this.btnCopyLink.setEnabled(false);
        mainPanel.add(actionPanel, BorderLayout.PAGE_END);

        this.pack();
        this.setLocationRelativeTo(null);
        this.setVisible(true);
    }

    private void startDeviceAuth() {
        try {
            this.deviceCodeResponse = this.au.startDeviceAuth();

            if (this.deviceCodeResponse.getError() != null) {
                this.handleAuthError(
                        "Error in device authentication: "
                                + this.deviceCodeResponse.getError()
                                + "\n"
                                + this.deviceCodeResponse.getErrorDescription());
                return;
            }

            // Shows the server's instructions; isInput true enables the copy buttons and hides the
            // progress bar.
            this.setStatus(this.deviceCodeResponse.getMessage(), true);

            // The first poll runs immediately on this thread; authHeartbeat schedules the later
            // ones itself.
            this.authHeartbeat();
        } catch (final AuthenticationException ex) {
            LOGGER.error("Error starting device authentication", ex);
            this.handleAuthError(
                    "Failed to begin device authentication flow:\n"
                            + ex.getClass().getSimpleName()
                            + ": "
                            + ex.getMessage());
        }
    }

    private void authHeartbeat() {
        final MSDeviceCodeHeartbeatResponse tokenResponse;

        try {
            try {
                // Only this call sits in the inner try, so tokenResponse is assigned on every path
                // that reaches the success steps.
                tokenResponse = this.au.checkDeviceAuth(this.deviceCodeResponse.getDeviceCode());
            } catch (final ResponseCodeException ex) {
                MSDeviceCodeHeartbeatResponse response =
                        (MSDeviceCodeHeartbeatResponse) ex.getResponse();
                // With no parsed body there is no error code to act on; rethrowing sends the
                // exception to the outer catch, which shows a generic failure.
                if (response == null) {
                    throw ex;
                }
                // Any other error code is shown and ends the flow. For a pending poll, the delay
                // is the poll's own interval if given; e.g. if it is absent and the device code
                // gave 5, the next poll runs 5 seconds later.
                if (response.getError().equals("authorization_pending")) {
                    // user has not finished logging in yet, poll again after the requested interval
                    schedExec.schedule(
                            this::authHeartbeat,
                            response.getInterval() == null
                                    ? this.deviceCodeResponse.getInterval()
                                    : response.getInterval(),
                            TimeUnit.SECONDS);
                } else {
                    this.handleAuthError(
                            "Error in device authentication: "
                                    + response.getError()
                                    + "\n"
                                    + response.getErrorDescription());
                }
                return;
            }

            // Runs later on the event thread; isInput false disables the copy buttons and shows
            // the progress bar again.
            this.setStatus("Code received, logging in...", false);

            // This runs on an executor thread, so shutDown skips awaitTermination and returns at
            // once; the callback then runs on this same thread.
            this.shutDown();
            this.dispose();
            this.callback.accept(tokenResponse);
        } catch (final AuthenticationException ex) {
            LOGGER.error("Error checking device authentication", ex);
            this.handleAuthError(
                    "Failed to authenticate:\n" + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
    }

    /**
     * Posts the change to the event thread because callers run on the executor; pack and
     * re-centring fit the dialog to the new text.
     */
    private void setStatus(final String status, final boolean isInput) {
        SwingUtilities.invokeLater(
                () -> {
                    this.btnCopyCode.setEnabled(isInput);
                    this.btnCopyLink.setEnabled(isInput);
                    this.pgbProgress.setVisible(!isInput);
                    this.lblStatus.setText(status);
                    this.pack();
                    this.setLocationRelativeTo(null);
                });
    }

    /**
     * The message box blocks the event thread until it is dismissed. Only then does shutDown run,
     * and on the event thread it waits for running tasks before the dialog is disposed.
     */
    private void handleAuthError(final String message) {
        SwingUtilities.invokeLater(
                () -> {
                    JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
                    this.shutDown();
                    this.dispose();
                });
    }

    /**
     * Idempotent: only the first call, from whichever thread, does anything. On the event thread it
     * waits at most 5 s for running tasks, and restores the interrupt flag if interrupted.
     */
    private void shutDown() {
        if (!hasShutDown.compareAndSet(false, true)) {
            return;
        }

        // Posted rather than applied directly because this may run on an executor thread.
        SwingUtilities.invokeLater(
                () -> {
                    this.lblStatus.setText("Cancelling...");
                    this.pgbProgress.setVisible(true);
                    this.btnCancel.setEnabled(false);
                });

        // Rejects new tasks and, under the policy set in the constructor, drops any delayed poll;
        // a poll that is already running still finishes.
        this.schedExec.shutdown();
        // A poll that ends the flow runs on this executor and cannot wait for itself to end.
        if (!SwingUtilities.isEventDispatchThread()) {
            return;
        }
        try {
            if (!this.schedExec.awaitTermination(5, TimeUnit.SECONDS)) {
                LOGGER.warn("Failed to shut down scheduled executor in time... :(");
            } else {
                LOGGER.info("Shut down device login executor.");
            }
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
