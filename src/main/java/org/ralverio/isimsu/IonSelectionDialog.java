/*
 * Runs a Swing dialog in which the user builds a set of ions, one IonSelectionPanel per ion,
 * limited to the salt condition ranges in ionConditionSet. Each add, delete or dropdown change
 * recomputes what each panel may offer (updateIonChoices), the concentration bounds and values
 * drawn from ranges that hold every displayed ion (updateConcentrationRanges), and the net charge
 * that gates Finish (updateNetCharge, updateButtons). Finish turns the panels into one
 * SaltCondition, hands it to registered listeners through the observable delegate and hides the
 * dialog. The insertion order of ionPanelList sets the panel ordinals and the order of names in
 * the result.
 */
package org.ralverio.isimsu;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Acts as the single ActionListener for its four buttons and for any JComboBox that reports to it,
 * and passes listener registration on to a SaltSelectionObservableClass delegate.
 */
public class IonSelectionDialog extends JDialog implements ActionListener, SaltSelectionObservable  {
    // components of Choose Salt Dialog
    protected String programName = "RalveRio ISIM";
    protected JButton addIonButton = new JButton("Add New Ion");
    protected JButton finishedButton = new JButton("Finish");
    protected JButton cancelButton = new JButton("Cancel");
    protected JButton helpButton = new JButton("Help ?");
    /**
     * LinkedHashSet keeps panels in the order they were added, so ordinals and the built condition
     * name follow that order; uniqueness here is by panel object, not by ion species.
     */
    protected Collection<IonSelectionPanel> ionPanelList = new LinkedHashSet<IonSelectionPanel>(); // panels that select distinct ion, always unique
    protected JPanel ionsPanel = new JPanel(); // ion panels for stacking into
    protected SaltRangeSet ionConditionSet; // ranges of saline conditions that we support
    protected JLabel netChargeLabel = new JLabel();
    /**
     * Holds the registered SaltSelectionListeners; the three interface methods below only forward
     * to it.
     */
    protected SaltSelectionObservableClass saltSelectionObservable =
            new SaltSelectionObservableClass();
    protected Map<IonSpecies,Set<SaltConditionRange>> ionRangeMap = new HashMap<IonSpecies,Set<SaltConditionRange>>();
    protected Map<SaltConditionRange,Set<IonSpecies>> rangeIonMap = new HashMap<SaltConditionRange,Set<IonSpecies>>();

    /**
     * Builds the layout first, then adds a first panel if any ion exists, and only then computes
     * choices and ranges, because both read ionPanelList.
     */
    IonSelectionDialog (Frame frame, SaltRangeSet ionConditionSet) {
        super(frame);
        this.ionConditionSet = ionConditionSet;
        this.setTitle("Choose Ions (" +programName + ")");
        this.setLocationRelativeTo(frame);
        //--------------------------------------
        Container cp = this.getContentPane();
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        cp.add(panel, "Center");
        //--------------------------------------
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(addIonButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPanel.add(finishedButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPanel.add(helpButton);
        cancelButton.setToolTipText("Close this window without saving these ions.");
        helpButton.setToolTipText("View helpful information.");
        addIonButton.addActionListener(this);
        finishedButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);
        //--------------------------------------
        ionsPanel.setLayout(new BoxLayout(ionsPanel,BoxLayout.Y_AXIS));
        panel.add(ionsPanel);
        //--------------------------------------
        JPanel netChargePanel = new JPanel();
        netChargePanel.setLayout(new BoxLayout(netChargePanel,BoxLayout.X_AXIS));
        netChargePanel.add(Box.createHorizontalStrut(10));
        netChargePanel.add(netChargeLabel);
        netChargeLabel.setToolTipText("The net charge must be zero (0.0) for a consistent set of ions");
        netChargePanel.add(Box.createHorizontalGlue());
        panel.add(netChargePanel);
        panel.add(buttonPanel);
        //--------------------------------------------------------
        if ( availableIons().isEmpty() ) {
            this.addIonButton.setEnabled(false);
        } else {
            // Starts with the lowest available ion by IonSpecies natural order.
            addIonSelectionPanel(new IonSelectionPanel(this,firstAvailableIon(),ionConditionSet));
        }
        updateIonChoices(); // after adding panel to deal with first ion.
        // Runs after the first panel exists so its bounds come from ranges that contain that ion.
        updateConcentrationRanges(getAvailableRanges());
        this.pack();
    }

    /**
     * Sums the charge of all ion panels and sets each panel's zeroing concentration.
     * @return net charge of the displayed ions.
     */
    public double netCharge () {
        double netCharge = 0.0;
        for (IonSelectionPanel ionPanel : ionPanelList) {
            if ( ionPanel == null ) {
                continue;
            }
            netCharge += ionPanel.netCharge();
        }
        // Concentrations that cancel can leave a rounding remainder in the sum; drop it.
        netCharge = Math.round(netCharge * 1.0e9) / 1.0e9;
        for (IonSelectionPanel ionPanel : ionPanelList) {
            if ( ionPanel == null  || ionPanel.displayedIon() == null) {
                continue;
            }
            ionPanel.setZeroingConcentration(ionPanel.concentration() - (netCharge / ionPanel.displayedIon().getCharge()) );
        }
        return netCharge;
    }

    /**
     * Add is enabled exactly when some ion could still join the current set; Finish needs both
     * zero net charge and at least one completeable range. Cancel is always enabled.
     */
    public void updateButtons() {
        if ( availableIons().isEmpty() ) {
            addIonButton.setEnabled(false);
            addIonButton.setToolTipText("No more ions are possible in this condition.  Try changing ion types and/or concentrations.");
        } else {
            addIonButton.setEnabled(true);
            addIonButton.setToolTipText("Display one more ion type.");
        }
        // Finish is enabled only when the sum, rounded to 1e-9 mM, is 0.0. Calling netCharge()
        // here also resets every panel's zeroing concentration.
        if ( netCharge() != 0.0 ) {
            finishedButton.setEnabled(false);
            finishedButton.setToolTipText("The net charge must be zero (0.0).  Change ions and/or concentrations.");
        } else {
            if ( completeableRanges().isEmpty() ) {
                finishedButton.setEnabled(false);
                finishedButton.setToolTipText("There are no precomputed parameters for this condition.  Change the ions and/or concentrations.");
            } else {
                finishedButton.setEnabled(true);
                finishedButton.setToolTipText("Use this set of ions for the simulation.");
            }
        }
        cancelButton.setEnabled(true);
        // Finish wins as default button; if neither Finish nor Add is enabled, the existing
        // default button is left in place.
        if ( finishedButton.isEnabled() ) {
            this.getRootPane().setDefaultButton(finishedButton);
        } else {
            if ( addIonButton.isEnabled() ) {
                this.getRootPane().setDefaultButton(addIonButton);
            }
        }
    }

    /**
     * Buttons are matched by identity; any JComboBox event only refreshes the net charge display,
     * and events from any other source are ignored.
     */
    public void  actionPerformed(ActionEvent event){
        Object source = event.getSource();
        if ( source == addIonButton ) {
            addIonButtonPressed();
            return;
        }
        if ( source == finishedButton ) {
            finishedButtonPressed();
            return;
        }
        if ( source == cancelButton ) {
            cancelButtonPressed();
            return;
        }
        if ( source == helpButton ) {
            helpButtonPressed();
            return;
        }
        if ( source instanceof JComboBox ) {
            updateNetCharge();
            return;
        }
    }

    /**
     * Colours the label black at exactly zero, red when positive and magenta when negative, then
     * refreshes the buttons so the label and button states agree.
     */
    protected void updateNetCharge () {
        double netCharge = netCharge(); // also updates the panels' zeroing concentrations
        if (netCharge == 0.0 ) {
            netChargeLabel.setForeground(Color.BLACK);
        } else {
            if (netCharge > 0.0 ) {
                netChargeLabel.setForeground(Color.RED);
            } else {
                netChargeLabel.setForeground(Color.MAGENTA);
            }
        }
        String chargeSign = "+";
        // Only a positive value gets a "+" prepended; zero and negative values get nothing added.
        if ( netCharge <= 0.0 ) {
            chargeSign = "";
        }
        String netChargeComment = " (just right)";
        if (netCharge < 0.0) {
            netChargeComment =" (too low)";
        }
        if (netCharge > 0.0) {
            netChargeComment =" (too high)";
        }
        // With one panel a nonzero charge cannot be balanced by changing its own ion, so the hint
        // points to adding a second ion and Add becomes the default; updateButtons below may then
        // set the default again.
        if ( netCharge != 0.0 && ionPanelList.size()==1) {
            netChargeComment += " [click 'Add New Ion']";
            this.getRootPane().setDefaultButton(addIonButton);
        }
        // This message replaces the whole comment, including the "just right" text, when the
        // charge balances but no range consists of exactly the displayed ions.
        if ( netCharge == 0.0 && completeableRanges().isEmpty() ) {
            netChargeComment = "Sorry, no precomputed parameters for this condition [try 'Add New Ion']";
        }
        netChargeLabel.setText("Net charge = " + chargeSign + new DisplayableIonConcentration(netCharge) + netChargeComment);
        updateButtons();
    }


    /**
     * Panels are looked up by species; max starts at 0.0 and min at Double.MAX_VALUE, so a species
     * found in none of the given ranges keeps those bounds and receives a null value set. Example:
     * ranges holding Na+ at 50, 100 and 150 give min 50, max 150, values {50, 100, 150} in
     * ascending TreeSet order, and a current value of 200 is moved to 150.
     */
    public void updateConcentrationRanges (Set<SaltConditionRange> saltConditionRanges) {
        // collect, per displayed ion, the min, max and all concentrations found in the given ranges
        Map<IonSpecies,IonSelectionPanel> ionSelectionPanelMap = new HashMap<IonSpecies,IonSelectionPanel>();
        Map<IonSpecies,Double> ionMaxConcentrationMap = new HashMap<IonSpecies,Double>();
        Map<IonSpecies,Double> ionMinConcentrationMap = new HashMap<IonSpecies,Double>();
        for (IonSelectionPanel pip : this.ionPanelList) {
            IonSpecies ionSpecies = pip.displayedIon();

            ionSelectionPanelMap.put(ionSpecies, pip);
            ionMaxConcentrationMap.put(ionSpecies, 0.0);
            ionMinConcentrationMap.put(ionSpecies, Double.MAX_VALUE);
        }
        Map<IonSpecies,Set<Double>> ionConcentrationSetMap = new HashMap<IonSpecies,Set<Double>>();
        for (SaltConditionRange saltRange: saltConditionRanges) {
            Iterator range = saltRange.iterator();
            while (range.hasNext()) {
                SaltCondition saltCondition = (SaltCondition) range.next();
                // Each SaltCondition is iterated as its IonConcentration entries; ions not shown
                // in any panel are skipped so they add nothing to the bounds.
                for (IonConcentration ionConcentration : saltCondition) {
                    IonSpecies ionSpecies = ionConcentration.getIonSpecies();
                    if (! ionSelectionPanelMap.containsKey(ionSpecies) ) {
                        continue; // ion not displayed
                    }
                    double concentration = ionConcentration.getConcentration();
                    if ( ! ionConcentrationSetMap.containsKey(ionSpecies) ) {
                        ionConcentrationSetMap.put(ionSpecies, new TreeSet<Double>());
                    }
                    ionConcentrationSetMap.get(ionSpecies).add(concentration);

                    if (concentration > ionMaxConcentrationMap.get(ionSpecies)) {
                        ionMaxConcentrationMap.put(ionSpecies,concentration);
                    }
                    if (concentration < ionMinConcentrationMap.get(ionSpecies)) {
                        ionMinConcentrationMap.put(ionSpecies,concentration);
                    }
                }
            }
        }
        for (IonSpecies ionSpecies : ionSelectionPanelMap.keySet()) {
            IonSelectionPanel ionSelectionPanel = ionSelectionPanelMap.get(ionSpecies);
            double min = ionMinConcentrationMap.get(ionSpecies);
            double max = ionMaxConcentrationMap.get(ionSpecies);
            ionSelectionPanel.setConcentrationRange(min,max);
            // clamp the current concentration into the range
            double currentConcentration = ionSelectionPanel.concentration();
            if ( currentConcentration > max ) {
                ionSelectionPanel.setConcentration(max);
            }
            if ( currentConcentration < min ) {
                ionSelectionPanel.setConcentration(min);
            }
            Set<Double> possibleValuesList = ionConcentrationSetMap.get(ionSpecies);
            ionSelectionPanel.setConcentrationValues(possibleValuesList);
        }
    }

    // SaltSelectionObservable interface:
        public void addSaltSelectionListener (SaltSelectionListener listener) {
            this.saltSelectionObservable.addSaltSelectionListener(listener);
        }
        public void removeSaltSelectionListener (SaltSelectionListener listener) {
            this.saltSelectionObservable.removeSaltSelectionListener(listener);
        }
        /**
         * finishedButtonPressed calls this with the dialog itself as the source once a condition
         * is built.
         */
        public void selectSalt (SaltSelectionObservable src, SaltCondition saltCondition) {
            this.saltSelectionObservable.selectSalt(src, saltCondition);
        }

        /**
         * For each panel, the other panels' ions form the required set; the dropdown may offer
         * only ions from ranges that contain all of them, minus the panel's own ion and the
         * others' ions. Example: panels Na+ and Cl- with ranges {Na,Cl}, {K,Cl}, {Na,Cl,Mg}: the
         * Na+ panel is offered {K, Mg}, the Cl- panel only {Mg}. Ordinals count from 1 in list
         * order.
         */
        protected void updateIonChoices () {
            // set the choices (in dropdown box) for ions in each panel (and ordinal)
            int ordinal = 1;
            for (IonSelectionPanel ionSelectionPanel : this.ionPanelList) {
                IonSpecies activeIon = ionSelectionPanel.displayedIon();
                Set<IonSpecies> requiredIons = new HashSet<IonSpecies>();
                for (IonSelectionPanel ionSelectionPanel2 : this.ionPanelList) {
                    if (ionSelectionPanel2.equals(ionSelectionPanel )  ) {
                        continue;
                    }
                    IonSpecies ionSpecies2 = ionSelectionPanel2.displayedIon();
                    requiredIons.add(ionSpecies2);
                }
                Set<SaltConditionRange> saltConditionRanges = getAvailableRanges(requiredIons);
                Set<IonSpecies>  unselectedIons = new HashSet<IonSpecies>();
                for (SaltConditionRange saltConditionRange : saltConditionRanges) {
                    Set<IonSpecies> ions = saltConditionRange.getIonSpecies(); // ions in this range not already selected in another panel
                    for (IonSpecies ionSpecies : ions) {
                        if (ionSpecies.equals(activeIon)) {
                            continue;
                        }
                        if (requiredIons.contains(ionSpecies)) {
                            continue;
                        }
                        unselectedIons.add(ionSpecies);
                    }
                }
                ionSelectionPanel.setUnselectedIons(unselectedIons); // keeps the panels' ions distinct
                ionSelectionPanel.setOrdinal(ordinal);
                ordinal += 1;
            }
            // no more ions can be added when none are available
            if ( availableIons().isEmpty() ) {
                addIonButton.setEnabled(false);
            } else {
                addIonButton.setEnabled(true);
            }
            // Also refreshes the Finish state and the default button, which depend on the choices
            // just set.
            updateButtons();
        }

        /**
         * Species shared by several panels appear once in the returned set.
         */
        protected Set<IonSpecies> currentlyDisplayedIons () {
            Set<IonSpecies> ions = new HashSet<IonSpecies>();
            for (IonSelectionPanel ionPanel : ionPanelList) {
                IonSpecies ion = ionPanel.displayedIon();
                ions.add(ion);
            }
            return ions;
        }

        protected Set<SaltConditionRange> getAvailableRanges () {
            Set<IonSpecies> currentlyDisplayedIons = currentlyDisplayedIons();
            return getAvailableRanges(currentlyDisplayedIons);
        }
        /** given ions, get all ranges that contain every one of them */
        protected Set<SaltConditionRange> getAvailableRanges (Set<IonSpecies> ions) {
            Set<SaltConditionRange> availableRanges = new HashSet<SaltConditionRange>();
            for (SaltConditionRange range : this.ionConditionSet) {
                boolean allPresent = true; // stays true only if every given ion is in the range
                for (IonSpecies chosenIon : ions) {
                    if (! range.getIonSpecies().contains(chosenIon)) {
                        allPresent = false;
                        continue;
                    }
                }
                if (allPresent) {
                    availableRanges.add(range);
                }
            }
            return availableRanges;
        }

        /**
         * A range qualifies when it holds every displayed ion and every one of its ions is
         * displayed, so its ion set equals the displayed set. Example: displayed {Na,Cl} completes
         * {Na,Cl} but not {Na,Cl,Mg}.
         */
        protected Set<SaltConditionRange> completeableRanges () {
            Set<SaltConditionRange> completeableRanges = new HashSet<SaltConditionRange>();
            Set<IonSpecies> currentlyDisplayedIons = currentlyDisplayedIons();
            Set<SaltConditionRange> availableRanges = getAvailableRanges();
            for (SaltConditionRange range : availableRanges) {
                boolean canComplete = true; // stays true only if every ion of the range is displayed
                for (IonSpecies ion : range.getIonSpecies()) {
                    if (! currentlyDisplayedIons.contains(ion)) {
                        canComplete = false;
                        continue;
                    }
                }
                if ( canComplete ) {
                    completeableRanges.add(range);
                }
            }
            return completeableRanges;
        }



        /** get individual ions from all available ranges that are not yet displayed */
        protected Set<IonSpecies> availableIons () {
            Set<IonSpecies> availableIons = new HashSet<IonSpecies>();
            Set<IonSpecies> currentlyDisplayedIons = currentlyDisplayedIons();
            Set<SaltConditionRange> availableRanges = getAvailableRanges();
            for (SaltConditionRange range : availableRanges) {
                Set<IonSpecies> ions = range.getIonSpecies();
                for (IonSpecies ion : ions) {
                    if (! currentlyDisplayedIons.contains(ion)) {
                        availableIons.add(ion);
                    }
                }
            }

            return availableIons;
        }

        /**
         * Checks again because the button state may be out of date; with no candidate it disables
         * Add instead of adding a panel with a null ion.
         */
        protected void addIonButtonPressed () {
            if ( availableIons().isEmpty() ) {
                addIonButton.setEnabled(false);
                return;
            }
            addIonSelectionPanel(new IonSelectionPanel(this,firstAvailableIon(),ionConditionSet));
        }

        /**
         * Recomputes the completeable ranges rather than trusting the button state; when several
         * match, iteration order of the HashSet decides which one is used. Each panel's
         * concentration is stored as a float, and the name joins pieces of concentration text
         * followed by ion id with single spaces, in panel order.
         */
        protected void finishedButtonPressed () {
            Set<SaltConditionRange> completeableRanges = completeableRanges();
            if ( completeableRanges.isEmpty() ) { // can't finish, should already be disabled
                updateButtons();
                return;
            }
            SaltConditionRange saltConditionRange = completeableRanges.iterator().next(); // any range from the set
            if (saltConditionRange == null ) {
                updateButtons();
                return;
            }
            SaltCondition saltCondition = new SaltCondition(saltConditionRange);
            String saltConditionName = "";
            for (IonSelectionPanel ionSelectionPanel : ionPanelList) {
                IonSpecies ion = ionSelectionPanel.displayedIon();
                IonConcentration ionConcentration = new IonConcentration(ion,saltCondition);
                ionConcentration.setConcentration((float) ionSelectionPanel.concentration() );
                String saltConditionNamePiece = ""+ionConcentration.getConcentration()+ion.getIonId();
                if ( saltConditionName.length() > 0 ) {
                    saltConditionName += " " + saltConditionNamePiece;
                } else {
                    saltConditionName = saltConditionNamePiece;
                }
                saltCondition.add(ionConcentration);
            }
            saltCondition.setName(saltConditionName);
            // Listeners are told before the dialog hides; the dialog is hidden, not disposed, so
            // its panels stay as they were.
            this.selectSalt(this, saltCondition);
            this.setVisible(false);

        }
        /**
         * Hides without notifying listeners, so no condition is produced and the panels keep their
         * current state.
         */
        protected void cancelButtonPressed () {
            this.setVisible(false);
       }
        protected void helpButtonPressed () {
            JOptionPane.showMessageDialog(this,
                    "Choose ions one at a time.\n" +
                    "The set of ions must have a neutral (zero) net charge.\n" +
                    "Both positive ions and negative ions are required to create \n" +
                    "a neutral (zero) net charge.\n" +
                    "Ion conditions lacking precomputed parameters may not be used.\n" +
                    "The \"Finish\" button will become enabled once a consistent\n" +
                    "and precomputed set of ions is chosen.\n",
                    "Help: Choose Ions (" + programName + ")",
                    JOptionPane.INFORMATION_MESSAGE);
        }
        /**
         * Removes the panel from both the visible container and the list, then blocks deletion of
         * the last remaining panel so the dialog never ends up empty. Choices and ranges are
         * recomputed for the reduced set, and the height shrinks to the preferred size while the
         * width stays as the user left it.
         */
        protected void deleteIonSelectionPanel (IonSelectionPanel ionSelectionPanel) {
            this.ionsPanel.remove(ionSelectionPanel);
            this.ionPanelList.remove(ionSelectionPanel);
            if ( this.ionPanelList.size() == 1 ) {
                Iterator<IonSelectionPanel> iterator = this.ionPanelList.iterator();
                iterator.next().disableDeletion();
            }
            updateIonChoices();
            updateConcentrationRanges(getAvailableRanges());
            Dimension oldSize = this.getSize();
            Dimension neededSize = this.getPreferredSize();
            this.setSize(new Dimension(oldSize.width, neededSize.height));
        }
        /**
         * Copies the available set into a list so it can be sorted by IonSpecies natural order;
         * returns null when nothing is available.
         */
        protected IonSpecies firstAvailableIon () {
            List<IonSpecies> ionList = new Vector<IonSpecies>();

            Set<IonSpecies> ions = availableIons();
            for (IonSpecies ion : ions ) {
                ionList.add(ion);
            }
            Collections.sort(ionList);
            if ( ionList.size() < 1 ) {
                return null;
            }
            return ionList.iterator().next();

        }


        /**
         * Adds an ion panel, updates choices, ranges and size, then adjusts
         * the new panel's concentration to neutralize the charge.
         */
        protected void addIonSelectionPanel (IonSelectionPanel toAdd) {

            this.ionsPanel.add(toAdd);
            this.ionPanelList.add(toAdd);
            if ( this.ionPanelList.size() == 1 ) {
                toAdd.disableDeletion();
            } else {
                if (this.ionPanelList.size() == 2) {
                    for (IonSelectionPanel ionSelectionPanel : this.ionPanelList) {
                        ionSelectionPanel.enableDeletion();
                    }

                } else {
                    toAdd.enableDeletion();
                }
            }
            updateIonChoices(); //determine which ions (if any) should be removed from any other ion choice list and set ordinals
            updateConcentrationRanges(getAvailableRanges());
            Dimension oldSize = this.getSize();
            Dimension neededSize = this.getPreferredSize();
            this.setSize(new Dimension(oldSize.width, neededSize.height)); // expands down to current width when adds panel
            toAdd.adjustConcentrationToNeutralizeCharge();
        }


}
