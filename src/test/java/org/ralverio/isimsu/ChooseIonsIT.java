/*
 * Integration test that drives the ion selection dialog through the running program, as a user
 * would, and checks that a balanced sodium chloride choice completes the Choose ion conditions
 * row. The static helpers choose, type and chooseSodiumChloride are also used by other tests.
 * Every read or change of a Swing component goes through Gui.onEdt, so it happens on the event
 * thread.
 */
package org.ralverio.isimsu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import org.junit.Test;

public class ChooseIonsIT {
    /**
     * Selects the combo entry whose ion id matches. If no entry matches, the selection is left as
     * it is. If several match, the last one wins.
     */
    static void choose(IonSelectionPanel panel, String ionId) throws Exception {
        Gui.onEdt(() -> {
            JComboBox box = panel.ionTypePanel.ionBox;
            for (int i = 0; i < box.getItemCount(); i++) {
                if (((IonSpecies) box.getItemAt(i)).getIonId().equals(ionId)) {
                    box.setSelectedIndex(i);
                }
            }
            return null;
        });
    }

    /**
     * Writes the text straight into the editable combo's editor component, as typing would,
     * without picking a list item or pressing Enter.
     */
    static void type(IonSelectionPanel panel, String text) throws Exception {
        Gui.onEdt(() -> {
            ((JTextComponent) panel.ionConcentrationPanel.pulldown.getEditor().getEditorComponent()).setText(text);
            return null;
        });
    }

    static List<IonSelectionPanel> panels(IonSelectionDialog dialog) throws Exception {
        // Copies the list on the event thread, so the test thread works on a snapshot that later
        // dialog changes cannot alter.
        return Gui.onEdt(() -> new ArrayList<IonSelectionPanel>(dialog.ionPanelList));
    }

    /**
     * Chooses sodium chloride at the given concentration in mM, as a user does, and finishes.
     */
    static void chooseSodiumChloride(ISIMWrapper wrapper, String millimolar) throws Exception {
        Gui.click(Gui.button(wrapper.getContentPane(), "Choose ion conditions..."));
        IonSelectionDialog dialog = (IonSelectionDialog) Gui.dialog("Choose Ions (RalveRio ISIM)");
        // The dialog opens with one panel, chloride as the test below shows, so this adds the
        // second panel, which is then switched to sodium.
        Gui.onEdt(() -> { dialog.addIonButton.doClick(); return null; });
        List<IonSelectionPanel> panels = panels(dialog);
        choose(panels.get(1), "Na");
        type(panels.get(0), millimolar);
        type(panels.get(1), millimolar);
        Gui.click(dialog.finishedButton);
        // Gui.click runs later on the event thread, so the test must wait for the row's status to
        // change before it goes on.
        Gui.waitForRow(wrapper, "Choose ion conditions...", "Complete");
    }

    @Test
    public void sodiumChlorideChosenInTheDialogCompletesTheIonsStep() throws Exception {
        ISIMWrapper wrapper = Gui.start();
        Gui.click(Gui.button(wrapper.getContentPane(), "Choose ion conditions..."));
        IonSelectionDialog dialog = (IonSelectionDialog) Gui.dialog("Choose Ions (RalveRio ISIM)");

        Gui.onEdt(() -> { dialog.addIonButton.doClick(); return null; });
        List<IonSelectionPanel> panels = panels(dialog);
        assertEquals("Cl", panels.get(0).displayedIon().getIonId());
        choose(panels.get(1), "Na");
        // Chloride alone at 150 mM leaves a net charge of -150 mM. The label says "too low" and
        // Finish stays disabled.
        type(panels.get(0), "150 mM");
        assertEquals(150.0, panels.get(0).concentration(), 0.0);
        assertTrue(dialog.netChargeLabel.getText().contains("too low"));
        assertFalse(dialog.finishedButton.isEnabled());

        type(panels.get(1), "0.1 M");
        // "0.1 M" is read in millimolar: 0.1 × 1000 = 100 mM.
        assertEquals(100.0, panels.get(1).concentration(), 1e-9);
        // Now Cl 100 mM × -1 plus Na 100 mM × +1 gives 0, so the label reads "just right" and
        // Finish becomes enabled.
        type(panels.get(0), "100");
        assertTrue(dialog.netChargeLabel.getText().contains("just right"));
        assertTrue(dialog.finishedButton.isEnabled());

        Gui.click(dialog.finishedButton);
        Gui.waitForRow(wrapper, "Choose ion conditions...", "Complete");
        // The row's description lists each ion's concentration with its id, here "100.0Cl
        // 100.0Na".
        assertArrayEquals(new String[] {"Complete", "100.0Cl 100.0Na"}, Gui.row(wrapper, "Choose ion conditions..."));
        assertFalse(dialog.isShowing());
        // Two ions are passed on to the APBS parameters.
        assertEquals(2, wrapper.getApbsParameters().getIonCount());
        wrapper.dispose();
    }
}
