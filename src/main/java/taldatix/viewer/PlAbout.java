/*
 * Shows a modal dialog with a read-only HTML view of a resource found through the system class
 * loader, above an Ok button that closes it. The constructor builds the whole dialog, packs it and
 * shows it, so because the dialog is modal the constructor does not return until the dialog is
 * closed.
 */
package taldatix.viewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/**
 Displays the about info.

 */
public class PlAbout extends JDialog {

    public PlAbout(JFrame parent, String name, String aboutFile) {
        super(parent, name, true);

        // Load the about file in...
        JPanel panel = new JPanel(new GridBagLayout());
        getContentPane().add("Center", panel);
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1;
        c.weighty = 1;
        // The page cell takes all extra space in both directions; the 10-pixel insets set here
        // also apply to the button below.
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(10, 10, 10, 10);

        try {
            // When the name is not found this is null, setPage then throws, the catch prints the
            // trace, and the dialog shows only the button.
            URL resourceUrl = ClassLoader.getSystemClassLoader().getResource(aboutFile);
            // Read-only before the page loads: the page loads on a thread of its own, and a change
            // of the pane's views while it loads can fail.
            JEditorPane editor = new JEditorPane();
            editor.setEditable(false);
            editor.setPage(resourceUrl);
            editor.setBorder(new LineBorder(Color.black));
            editor.setPreferredSize(new Dimension(480, 320));
            panel.add(editor, c);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        JButton button = new JButton("Ok");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        button.setForeground(Color.black);
        // The button goes in the row below the page and keeps its own size with no weight, so
        // resizing the dialog grows only the page.
        c.gridy = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        panel.add(button, c);
        pack();
        show();
    }

    public void actionPerformed(ActionEvent e) {
        dispose();
    }

}
