/*
 * Builds a modal dialog that shows the about.html resource in a read-only, scrollable editor pane
 * above an Ok button that disposes it. Both sit in one GridBagLayout panel. The constructor packs
 * and shows the dialog itself, and since the dialog is modal the call returns only once it is
 * closed. If building or loading the page throws, the error is swallowed and only the button
 * appears.
 */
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
import javax.swing.JScrollPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

// The About dialog:
public class About extends JDialog
{
  public About(JFrame parent, String title)
  {
    super(parent, title, true);
    JPanel center=new JPanel(new GridBagLayout());
    getContentPane().add("Center", center);
    GridBagConstraints gbc=new GridBagConstraints();
    gbc.insets=new Insets(10,10,10,10);
    // The page takes all spare space in both directions; these weights are cleared again before
    // the button is placed.
    gbc.weightx=1.0; gbc.weighty=1.0; gbc.fill=gbc.BOTH;
    try {
      URL url=ClassLoader.getSystemClassLoader().getResource("about.html");
      // Read-only before the page loads on its own thread: changing the views while it loads can fail.
      JEditorPane jep=new JEditorPane();
      jep.setEditable(false);
      jep.setPage(url);
      jep.setBorder(new CompoundBorder(new LineBorder(Color.black), new EmptyBorder(3,3,3,3)));
      jep.setPreferredSize(new Dimension(400,300));
      JScrollPane scrollPane=new JScrollPane(jep);
      scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      center.add(scrollPane, gbc);
    } catch (Throwable e) { }
    JButton okButton=new JButton("Ok");
    okButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { dispose(); }});
    okButton.setForeground(Color.black);
    // Row 1 puts the button under the page, and zero weights with no fill keep it at its natural
    // size, centred.
    gbc.gridy=1; gbc.weightx=0; gbc.weighty=0; gbc.fill=gbc.NONE;
    center.add(okButton, gbc);
    pack();
    show();
  }

  /** Close the dialog
    * @param e Ignored
    */
  public void actionPerformed(ActionEvent e)
  {
    dispose();
  }
}
