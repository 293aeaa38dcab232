package org.ralverio.isimsu;

import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * A small "?" button that shows its help text in a message dialog over a frame.
 */
class HelpButton extends JButton implements ActionListener {
    static final long serialVersionUID = 1L;

    String helpTitle = "Help";
    String helpText = "";
    /**
     * May be null, as ISIMStepRow creates it. JOptionPane then uses a default frame for the
     * dialog.
     */
    Frame parentFrame;

    HelpButton(Frame parentFrame) {
        super("?");
        this.parentFrame = parentFrame;
        // Thin margins keep the "?" button small beside the row's other cells.
        setMargin(new Insets(1, 4, 1, 4));
        addActionListener(this);
    }

    /**
     * @param title the title of the help dialog.
     * @param text the help text.
     * @param frame the frame the dialog is shown over.
     */
    void setHelpText(String title, String text, Frame frame) {
        helpTitle = title;
        helpText = text;
        parentFrame = frame;
    }

    public void actionPerformed(ActionEvent event) {
        JOptionPane.showMessageDialog(parentFrame, helpText, helpTitle, JOptionPane.INFORMATION_MESSAGE);
    }
}
