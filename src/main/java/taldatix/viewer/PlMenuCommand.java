package taldatix.viewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 Base class for implementing menu commands.
 <p>
 Subclasses must complete the Execute and getDescription methods.
 */
public abstract class PlMenuCommand {
    public abstract void Execute();

    public abstract String getDescription();

    /**
     * Selecting the item calls Execute on the Swing event thread. The description sets only the
     * item text.
     */
    public PlMenuCommand(String description) {
        // Generate some GUI stuff for the action
        myMenuItem = new JMenuItem();
        myMenuItem.setText(description);
        myMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Execute();
            }
        });
    }

    /**
     * Same as above, with a keyboard mnemonic added.
     */
    public PlMenuCommand(String description, char mnemonic) {
        // Generate some GUI stuff for the action
        myMenuItem = new JMenuItem();
        myMenuItem.setText(description);
        myMenuItem.setMnemonic(mnemonic);
        myMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Execute();
            }
        });

    }

    /**
     * Only toggles the menu item. Execute can still be called directly.
     */
    public void enable() {
        myMenuItem.setEnabled(true);
    }

    public void disable() {
        myMenuItem.setEnabled(false);
    }

    public JMenuItem getItem() {
        return myMenuItem;
    }

    private JMenuItem myMenuItem = null;

}
