/*
 * Unit tests of the ion selection rules, using the shipped MgNaCl conditions file and an
 * IonSelectionDialog with no owner. They check the parsed ranges, which ions and ranges are
 * offered for the ions on display, net charge and the neutralising concentration, how typed
 * concentrations are read, and what Cancel and Finish send to listeners. The dialog is not shown
 * except in the last test. Each panel change goes through the ChooseIonsIT helpers or Gui.onEdt,
 * on the event thread.
 */
package org.ralverio.isimsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class IonSelectionRulesTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with freshly read ranges and
     * a new dialog.
     */
    SaltRangeSet ranges = new SaltRangeSet();
    IonSelectionDialog dialog;

    @Before
    public void readShippedConditions() throws Exception {
        ranges.addRanges(getClass().getClassLoader().getResource("resources/ion_conditions/MgNaCl_basic_marke.xml"));
        dialog = Gui.onEdt(() -> new IonSelectionDialog(null, ranges));
    }

    /**
     * Returns the first species with this id, searching the ranges in file order, and fails the
     * test if none has it.
     */
    IonSpecies ion(String id) {
        for (SaltConditionRange range : ranges) {
            for (IonSpecies species : range.getIonSpecies()) {
                if (species.getIonId().equals(id)) {
                    return species;
                }
            }
        }
        throw new AssertionError(id);
    }

    Set<IonSpecies> ions(String... ids) {
        Set<IonSpecies> set = new HashSet<IonSpecies>();
        for (String id : ids) {
            set.add(ion(id));
        }
        return set;
    }

    /**
     * Finds the range whose species collection equals the set of the named ions, for example
     * rangeOf("Na", "Cl") for the sodium chloride range.
     */
    SaltConditionRange rangeOf(String... ids) {
        for (SaltConditionRange range : ranges) {
            if (range.getIonSpecies().equals(ions(ids))) {
                return range;
            }
        }
        throw new AssertionError();
    }

    List<IonSelectionPanel> panels() throws Exception {
        return Gui.onEdt(() -> new ArrayList<IonSelectionPanel>(dialog.ionPanelList));
    }

    @Test
    public void theShippedFileHoldsThreeNeutralRangesWithTheirSpeciesAndConditions() {
        // A range's size is its number of conditions: 7, 5 and 9 here.
        assertEquals(3, ranges.size());
        assertEquals(7, rangeOf("Na", "Cl").size());
        assertEquals(5, rangeOf("Mg", "Cl").size());
        assertEquals(9, rangeOf("Mg", "Na", "Cl").size());
        for (SaltConditionRange range : ranges) {
            assertEquals(298.15f, range.getTemperature(), 0.0f);
            assertEquals(78.54f, range.getSolventPermittivity(), 0.0f);
            assertSame(IonSpecies.HARD_SPHERE_MODEL, range.getIonSurfaceModel());
            for (SaltCondition condition : range) {
                assertEquals(range.getIonSpecies().size(), condition.size());
                double charge = 0;
                for (IonConcentration ionConcentration : condition) {
                    assertTrue(range.getIonSpecies().contains(ionConcentration.getIonSpecies()));
                    assertTrue(ionConcentration.getExcessChemicalPotential() < 0);
                    // Each condition must be neutral. For example, 10 mM Na at +1 and 10 mM Cl at
                    // -1 give 10 - 10 = 0.
                    charge += ionConcentration.getCharge() * ionConcentration.getConcentration();
                }
                assertEquals(0.0, charge, 0.0);
            }
        }
        assertEquals(2.0f, ion("Mg").getCharge(), 0.0f);
        // The first ion of the first sodium chloride condition: 10 mM with an excess chemical
        // potential of -0.0653 kcal/mol.
        IonConcentration first = rangeOf("Na", "Cl").get(0).get(0);
        assertEquals(10.0f, first.getConcentration(), 0.0f);
        assertEquals(-0.0653f, first.getExcessChemicalPotential(), 1e-6f);
    }

    @Test
    public void rangesAndIonsOnOfferFollowTheDisplayedIons() throws Exception {
        // Chloride appears in all three ranges, magnesium in two, and the pair magnesium and
        // sodium only in the three-ion range.
        assertEquals(3, dialog.getAvailableRanges(ions("Cl")).size());
        assertEquals(2, dialog.getAvailableRanges(ions("Mg")).size());
        assertEquals(1, dialog.getAvailableRanges(ions("Mg", "Na")).size());

        assertEquals("Cl", panels().get(0).displayedIon().getIonId());
        assertEquals(ions("Mg", "Na"), dialog.availableIons());
        assertEquals("Mg", dialog.firstAvailableIon().getIonId());
        // With only chloride on display, no range can yet be completed.
        assertTrue(dialog.completeableRanges().isEmpty());

        Gui.onEdt(() -> { dialog.addIonButton.doClick(); return null; });
        ChooseIonsIT.choose(panels().get(1), "Na");
        assertEquals(ions("Mg"), dialog.availableIons());
        // Choosing Na leaves Mg as the only ion still on offer, and makes the sodium chloride
        // range completeable.
        assertEquals(Set.of(rangeOf("Na", "Cl")), dialog.completeableRanges());

        Gui.onEdt(() -> { dialog.addIonButton.doClick(); return null; });
        // The third panel takes Mg, the one ion left, which completes the three-ion range. Nothing
        // remains to add, so the add button is disabled.
        assertEquals(Set.of(rangeOf("Mg", "Na", "Cl")), dialog.completeableRanges());
        assertTrue(dialog.availableIons().isEmpty());
        assertFalse(dialog.addIonButton.isEnabled());
    }

    @Test
    public void netChargeAndNeutralisingConcentrationDecideFinish() throws Exception {
        Gui.onEdt(() -> { dialog.addIonButton.doClick(); return null; });
        ChooseIonsIT.choose(panels().get(1), "Na");
        IonSelectionPanel chloride = panels().get(0);
        IonSelectionPanel sodium = panels().get(1);
        ChooseIonsIT.type(chloride, "100");
        ChooseIonsIT.type(sodium, "50");

        // Net charge is 100 mM Cl × -1 plus 50 mM Na × +1 = -50 mM. Sodium would need 100 mM to
        // cancel it, and chloride 50 mM.
        assertEquals(-50.0, Gui.onEdt(dialog::netCharge), 1e-9);
        assertEquals(100.0, sodium.ionConcentrationPanel.zeroingConcentration, 1e-9);
        assertEquals(50.0, chloride.ionConcentrationPanel.zeroingConcentration, 1e-9);
        assertEquals("Net charge = -50 mM (too low)", dialog.netChargeLabel.getText());
        assertFalse(dialog.finishedButton.isEnabled());

        ChooseIonsIT.type(sodium, "150");
        // With Na at 150 mM: 150 - 100 = +50, "too high".
        assertEquals("Net charge = +50 mM (too high)", dialog.netChargeLabel.getText());
        assertFalse(dialog.finishedButton.isEnabled());

        // Sets sodium to its neutralising 100 mM, so Finish becomes enabled.
        Gui.onEdt(() -> { sodium.adjustConcentrationToNeutralizeCharge(); return null; });
        assertEquals(100.0, sodium.concentration(), 1e-9);
        assertTrue(dialog.finishedButton.isEnabled());

        ChooseIonsIT.choose(sodium, "Mg");
        // Switching that panel to Mg gives 50 mM, and 2 × 50 = 100 cancels chloride's -100, so
        // Finish stays enabled.
        assertEquals(50.0, sodium.concentration(), 1e-9);
        assertTrue(dialog.finishedButton.isEnabled());
    }

    @Test
    public void decimalConcentrationsThatCancelFinishAndRefillingAnIonBoxKeepsItsConcentration() throws Exception {
        Gui.onEdt(() -> { dialog.addIonButton.doClick(); return null; });
        ChooseIonsIT.choose(panels().get(1), "Na");
        ChooseIonsIT.type(panels().get(0), "100");
        ChooseIonsIT.type(panels().get(1), "50");
        Gui.onEdt(() -> { dialog.addIonButton.doClick(); return null; });
        // Deleting the third panel leaves the sodium panel's 50 mM as it was.
        Gui.onEdt(() -> { panels().get(2).deleteButton.doClick(); return null; });
        assertEquals(50.0, panels().get(1).concentration(), 0.0);

        Gui.onEdt(() -> { dialog.addIonButton.doClick(); return null; });
        ChooseIonsIT.type(panels().get(0), "60.3");
        ChooseIonsIT.type(panels().get(1), "50.1");
        ChooseIonsIT.type(panels().get(2), "5.1");
        assertTrue(dialog.finishedButton.isEnabled());
        // -60.3 + 50.1 + 2 × 5.1 cancels in decimal, and the test requires this to count as
        // exactly zero even though binary floating point cannot represent these values exactly.
        assertEquals("Net charge = 0 mM (just right)", dialog.netChargeLabel.getText());
    }

    @Test
    public void equalIonConcentrationsCompareEqualAndTheSliderStartsAtItsUserValue() {
        IonConcentration first = new IonConcentration(ion("Na"), null);
        IonConcentration second = new IonConcentration(ion("Na"), null);
        first.setConcentration(100);
        second.setConcentration(100);
        // Two concentrations of the same species at 100 mM compare as equal.
        assertEquals(0, first.compareTo(second));

        LogarithmicJSlider slider = new LogarithmicJSlider(1, 1000, 100);
        // A slider from 1 to 1000 that starts at 100 reports exactly 100, and its internal
        // position is the one mapped from 100.
        assertEquals(100.0, slider.getUserValue(), 0.0);
        assertEquals(slider.internalValueForUserValue(100), slider.getValue());
    }

    @Test
    public void typedConcentrationsAreReadInMillimolarAndOutOfRangeTextIsRefused() throws Exception {
        Gui.onEdt(() -> { dialog.addIonButton.doClick(); return null; });
        ChooseIonsIT.choose(panels().get(1), "Na");
        IonSelectionPanel.IonConcentrationPanel chloride = panels().get(0).ionConcentrationPanel;
        // Each pair is typed text and the expected value in mM, or null when the text is refused.
        // Bare numbers are mM; M, mM, uM, µM, microM and milliM are converted. For example, 20000
        // uM gives 20 mM.
        String[][] cases = {{"0.1 M", "100.0"}, {"150", "150.0"}, {"20 mM", "20.0"}, {"20000 uM", "20.0"},
            {"20000 \u00b5M", "20.0"}, {"20000 microM", "20.0"}, {"50 milliM", "50.0"}, {"abc", null}, {"10 kM", null}};
        for (String[] typed : cases) {
            ChooseIonsIT.type(panels().get(0), typed[0]);
            Double read = Gui.onEdt(chloride::getConcentrationFromTextField);
            // The typed text is the assertion message, so a failure names the case that failed.
            assertEquals(typed[0], typed[1], read == null ? null : read.toString());
        }
        ChooseIonsIT.type(panels().get(0), "100");
        // 5 M, which is 5000 mM, is refused: the text turns red and the concentration stays at the
        // last valid 100 mM.
        ChooseIonsIT.type(panels().get(0), "5 M");
        assertFalse(Gui.onEdt(() -> chloride.textIsValid()));
        assertEquals(java.awt.Color.red, chloride.pulldown.getEditor().getEditorComponent().getForeground());
        assertEquals(100.0, chloride.concentration(), 0.0);
    }

    @Test
    public void cancelKeepsTheEarlierChoiceAndHelpShowsItsText() throws Exception {
        List<SaltCondition> selected = new ArrayList<SaltCondition>();
        // Collects every condition the dialog sends to its listeners.
        dialog.addSaltSelectionListener(event -> selected.add(event.getSaltCondition()));
        Gui.onEdt(() -> { dialog.setVisible(true); dialog.addIonButton.doClick(); return null; });
        ChooseIonsIT.choose(panels().get(1), "Na");
        Gui.onEdt(() -> { dialog.cancelButton.doClick(); return null; });
        assertFalse(dialog.isShowing());
        // Cancel hides the dialog without sending a selection.
        assertTrue(selected.isEmpty());

        // Clicked later on the event thread, so a help dialog that blocks its caller does not
        // stall the test.
        Gui.click(dialog.helpButton);
        Dialog help = Gui.dialog("Help: Choose Ions (RalveRio ISIM)");
        assertTrue(Gui.message(help).startsWith("Choose ions one at a time."));
        Gui.onEdt(() -> { help.dispose(); return null; });

        Gui.onEdt(() -> { dialog.finishedButton.doClick(); return null; });
        // Finishing afterwards sends exactly one selection, made from the choice that Cancel left
        // in place.
        assertEquals(1, selected.size());
    }
}
