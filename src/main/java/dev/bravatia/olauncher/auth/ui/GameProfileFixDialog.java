/*
 * Modal dialog shown when a profile fails to load. It offers buttons to open or copy one fixed web
 * link, and a Retry button. initInterface ends with setVisible(true), so the constructor blocks
 * until the dialog is disposed. No result is recorded, so Retry and closing the window both just
 * dispose the dialog and hand control back to the caller.
 */
package dev.bravatia.olauncher.auth.ui;

import com.mojang.launcher.OperatingSystem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GameProfileFixDialog extends JDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared by Open Link and Copy Link so both point at the same page.
     */
    private final String link = "https://www.minecraft.net/en-us/msaprofile/mygames/editskin";

    private final JLabel lblText1 = new JLabel("There was an error loading your profile.");
    private final JLabel lblText2 = new JLabel("You can (maybe) fix this by opening the edit skin page on the Minecraft website, then retry.");
    private final JButton btnOpen = new JButton("Open Link");
    private final JButton btnCopy = new JButton("Copy Link");
    private final JButton btnRetry = new JButton("Retry");

    public GameProfileFixDialog() {
        btnCopy.addActionListener(this::btnCopyLinkClick);
        btnOpen.addActionListener(this::btnOpenLinkClick);
        btnRetry.addActionListener(this::btnRetryClick);

        // Modality is set before initInterface makes the dialog visible, so that setVisible blocks
        // the constructor.
        setModal(true);
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // JDialog only hides on close by default; disposing also releases the window's
                // resources.
                dispose();
            }
        });

        initInterface();
    }

    private void initInterface() {
        setLayout(new BorderLayout());

        JPanel pnlText1 = new JPanel();
        pnlText1.setLayout(new FlowLayout(FlowLayout.CENTER));
        pnlText1.add(lblText1);
        add(pnlText1, BorderLayout.PAGE_START);

        JPanel pnlText2 = new JPanel();
        pnlText2.setLayout(new FlowLayout(FlowLayout.CENTER));
        pnlText2.add(lblText2, BorderLayout.CENTER);
        // Added without a constraint, so BorderLayout puts the second line in the center, between
        // the first line and the buttons.
        add(pnlText2);

        JPanel pnlButtons = new JPanel();
        pnlButtons.setLayout(new FlowLayout(FlowLayout.CENTER));
        pnlButtons.add(btnOpen);
        pnlButtons.add(btnCopy);
        pnlButtons.add(btnRetry);
        add(pnlButtons, BorderLayout.PAGE_END);

        pack();
        setLocationRelativeTo(this);
        setVisible(true);
    }

    private void btnCopyLinkClick(ActionEvent evt) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(link), null);
    }

    private void btnOpenLinkClick(ActionEvent evt) {
        OperatingSystem.openLink(URI.create(link));

    }

    private void btnRetryClick(ActionEvent evt) {
        Object src = evt.getSource();
        // Disabling the button stops a second click while the dialog closes.
        if (src instanceof Component) {
            ((Component) src).setEnabled(false);
        }
        dispose();
    }
}
