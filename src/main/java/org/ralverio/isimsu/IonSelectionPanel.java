/*
 * Builds one row of a salt-composition dialog: a Swing panel where the user picks an ion species
 * from a combo box and sets its concentration. The concentration is set with a logarithmic slider
 * and an editable pulldown that accepts typed values with molar-unit suffixes. The outer panel
 * forwards concentration queries and updates to an inner concentration panel. It reports ion
 * changes, deletions and concentration changes back to the owning dialog, which supplies the net
 * charge and the allowed ranges. Changing the ion refreshes the dialog's choices and ranges, then
 * sets this ion's concentration so the overall charge cancels where the range allows. The
 * concentration panel rebuilds slider labels and tick positions whenever its range or the slider's
 * size changes.
 */
package org.ralverio.isimsu;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

/**
 * Holds the owning dialog and acts as the action listener for both the delete button and the ion
 * combo box; the concentration itself lives only in the inner panel's slider.
 */
class IonSelectionPanel extends JPanel implements ActionListener {

    // /////////////////////////////////////////////////////////////////////////

    protected IonSelectionDialog ionSelectionDialog = null;

    protected SaltRangeSet ionConditions;

    protected JButton deleteButton = new JButton("Delete Ion");

    // /////////////////////////////////////////////////////////////////////////

    protected IonSelectionPanel.IonTypePanel ionTypePanel = null;
    protected IonSelectionPanel.IonConcentrationPanel ionConcentrationPanel = null;

    /** The ion type most recently chosen in the ion box. */
    protected IonSpecies cachedIonSpecies = null;

    /**
     * The species is cached before the type panel is built, and the type panel field is still null
     * while its constructor adds the first combo item, so actionPerformed ignores any event from
     * that insertion. The delete button gets its listener here, after the type panel has placed it
     * and disabled it.
     */
    IonSelectionPanel(IonSelectionDialog ionSelectionDialog,
            IonSpecies ionSpecies, SaltRangeSet ionConditions) {

        super();

        this.ionSelectionDialog = ionSelectionDialog;
        this.ionConditions = ionConditions;

        this.ionConcentrationPanel = new IonSelectionPanel.IonConcentrationPanel();

        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        this.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

        this.cachedIonSpecies = ionSpecies;

        ionTypePanel = new IonSelectionPanel.IonTypePanel(ionSpecies);
        this.add(ionTypePanel);
        this.add(ionConcentrationPanel);

        deleteButton.addActionListener(this);
        deleteButton.setToolTipText("Click to remove this ion");

    }

    /**
     * Passed to the concentration panel, where a slider drag across this value stops exactly on
     * it.
     */
    public void setZeroingConcentration(double cZeroing) {
        ionConcentrationPanel.setZeroingConcentration(cZeroing);
    }

    public void setOrdinal(int ordinal) {
        ionTypePanel.setOrdinal(ordinal);
    }

    /**
     * Minimum, maximum and current concentration all come from the concentration panel's slider.
     */
    public double minConcentration() {
        return ionConcentrationPanel.minConcentration();
    }

    public double maxConcentration() {
        return ionConcentrationPanel.maxConcentration();
    }

    public double concentration() {
        return ionConcentrationPanel.concentration();
    }

    public void setConcentrationRange(double min_value, double max_value) {
        ionConcentrationPanel.setConcentrationRange(min_value, max_value);
    }

    /**
     * Moves the slider, which also refreshes the dialog's net charge, then writes the value back
     * into the pulldown so text and slider agree.
     */
    public void setConcentration(double c) {
        ionConcentrationPanel.setConcentration(c);
        ionConcentrationPanel.updateConcentrationTextBox();
    }

    /** Refills the ion box with the given ions plus the currently selected one. */
    public void setUnselectedIons(Set<IonSpecies> unselected) {
        JComboBox cb = ionTypePanel.ionBox;

        // The current selection is read before the items are cleared, since removing all items
        // drops it.
        IonSpecies ion = (IonSpecies) cb.getSelectedItem();

        // While the box is disabled, actionPerformed skips the selection events fired by removing
        // and adding items, so a refill never counts as a user choice or resets the concentration.
        cb.setEnabled(false);

        // Copy the unselected ions into a list for resorting.
        List ions = new Vector();
        // The sort below relies on the natural ordering of IonSpecies.
        for( Iterator i = unselected.iterator(); i.hasNext() ; ) {
            IonSpecies ion2 = (IonSpecies) i.next();
            ions.add(ion2);
        }

        // Add the "current" ion, so the user can
        // always change back to the previous choice.
        ions.add(ion);

        // Sort the ions for display.
        Collections.sort(ions);

        cb.removeAllItems();
        for( Iterator i = ions.iterator(); i.hasNext() ; ) {
            IonSpecies ion2 = (IonSpecies) i.next();
            cb.addItem(ion2);
        }

        // Restores the selection that the refill disturbed before the box is enabled again.
        cb.setSelectedItem(ion);
        cb.setEnabled(true);
    }

    // /////////////////////////////////////////////////////////////////////////

    public void actionPerformed(ActionEvent event) {
        // The panel is handed to the dialog first and then hidden.
        if (event.getSource() == deleteButton) {
            ionSelectionDialog.deleteIonSelectionPanel(this);
            this.setVisible(false);
        }
        IonSpecies ion;
        // Only user choices get through: the null checks cover events fired during construction,
        // and the enabled check skips refills done by setUnselectedIons.
        if (ionTypePanel != null && ionTypePanel.ionBox != null
                && event.getSource() == ionTypePanel.ionBox && ionTypePanel.ionBox.isEnabled()) {
            ion = (IonSpecies) ionTypePanel.ionBox.getSelectedItem();
            if (ion == null)
                return;
            // Reselecting the same ion returns here, and events from refilling the box (while it
            // is disabled) are skipped above, so choices and concentration are not reset.
            if (ion.equals(cachedIonSpecies))
                return;
            // The cache is updated before the dialog calls, so any events they trigger for this
            // same ion return early above.
            cachedIonSpecies = ion;
            // Make sure that available ion list
            // reflects the new choice of ion type.
            ionSelectionDialog.updateIonChoices();

            // Ranges are refreshed before neutralizing, so the clamp in
            // adjustConcentrationToNeutralizeCharge uses the new ion's bounds.
            ionSelectionDialog.updateConcentrationRanges(ionSelectionDialog
                    .getAvailableRanges());

            adjustConcentrationToNeutralizeCharge();

        }
    }

    public IonSpecies displayedIon() {
        return ionTypePanel.displayedIon();
    }

    public void setConcentrationValues(Set<Double> concentrationsSet) {
        ionConcentrationPanel.setConcentrationValues(concentrationsSet);
    }

    /**
     * Returns the net charge contributed by this particular ion.
     */
    public double netCharge() {
        // Concentration times the species charge, e.g. 10 at charge -2 gives -20; stays zero when
        // no ion is shown.
        double charge = 0;
        if (displayedIon() != null) {
            charge = concentration() * displayedIon().getCharge();
        }
        return charge;
    }

    /**
     * Subtracts this ion's share from the dialog's net charge to get the charge of all other ions,
     * then solves for the concentration that cancels it, clamped to the slider range. Example: a
     * dialog total of -10 with this ion at 5 and charge +1 gives others -15, so the target is 15;
     * with a maximum of 12 it becomes 12. Needs a displayed ion with a nonzero charge.
     */
    public void adjustConcentrationToNeutralizeCharge() {
        double concentration = -(ionSelectionDialog.netCharge() - this
                .netCharge())
                / this.displayedIon().getCharge();
        if (concentration < this.minConcentration())
            concentration = this.minConcentration();
        if (concentration > this.maxConcentration())
            concentration = this.maxConcentration();
        this.setConcentration(concentration);
    }

    protected void enableDeletion() {
        this.deleteButton.setEnabled(true);
        this.deleteButton.setToolTipText("Click to remove this ion.");
    }

    /**
     * The button starts disabled in the type panel constructor, and only enableDeletion turns it
     * on again.
     */
    protected void disableDeletion() {
        this.deleteButton.setEnabled(false);
        this.deleteButton.setToolTipText("At least one ion is required");
    }

    // ///////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////

    class IonTypePanel extends JPanel {

        /**
         * Lists the selectable species, including the current one; both the outer panel and the
         * dialog listen to it.
         */
        protected JComboBox ionBox = new JComboBox();

        protected JLabel instructionLabel = new JLabel("Change ion type:");

        IonTypePanel(IonSpecies initialIon) {

            super();

            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            // Line limit the height of the instruction label.
            JPanel instructionPanel = new JPanel();
            // Glue after the label keeps it against the left edge of its row.
            instructionPanel.setLayout(new BoxLayout(instructionPanel,
                    BoxLayout.X_AXIS));
            instructionPanel.add(instructionLabel);
            instructionPanel.add(Box.createHorizontalGlue());
            instructionLabel.setHorizontalAlignment(SwingConstants.LEFT);
            this.add(instructionPanel);

            ionBox.setRenderer(new IonTypePanel.IonSpeciesRenderer());
            ionBox.addActionListener(IonSelectionPanel.this);
            ionBox.addActionListener(ionSelectionDialog);

            ionBox.setToolTipText("Click to change the ion type.");

            this.add(ionBox);

            // A maximum width of Integer.MAX_VALUE with the preferred height lets BoxLayout widen
            // the box but never make it taller.
            Dimension ionBoxSize = ionBox.getPreferredSize();
            ionBoxSize.width = Integer.MAX_VALUE;
            ionBox.setMaximumSize(ionBoxSize);
            // Added after the listeners are attached; the resulting event is ignored because the
            // outer panel's type panel field is not yet assigned.
            ionBox.addItem(initialIon);
            ionBox.setSelectedItem(initialIon);

            this.add(Box.createVerticalStrut(5));

            // Line limit the height of the delete button.
            deleteButton.setHorizontalAlignment(SwingConstants.CENTER);
            disableDeletion();
            JPanel deletionPanel = new JPanel();
            deletionPanel.setLayout(new BoxLayout(deletionPanel,
                    BoxLayout.X_AXIS));
            deletionPanel.add(deleteButton);
            deletionPanel.add(Box.createHorizontalGlue());
            this.add(deletionPanel);

            this.add(Box.createVerticalGlue());

            // Fixes this column at its preferred width while letting its height grow.
            setMaximumSize(new Dimension(getPreferredSize().width,
                    Integer.MAX_VALUE));

        }

        /**
         * Numbers 1 to 10 become words, e.g. 3 gives "Change third ion type:"; any other number
         * leaves the word out.
         */
        public void setOrdinal(int ordinal) {
            String ordinalString = "";
            switch (ordinal) {
            case 1:
                ordinalString = "first ";
                break;
            case 2:
                ordinalString = "second ";
                break;
            case 3:
                ordinalString = "third ";
                break;
            case 4:
                ordinalString = "fourth ";
                break;
            case 5:
                ordinalString = "fifth ";
                break;
            case 6:
                ordinalString = "sixth ";
                break;
            case 7:
                ordinalString = "seventh ";
                break;
            case 8:
                ordinalString = "eighth ";
                break;
            case 9:
                ordinalString = "ninth ";
                break;
            case 10:
                ordinalString = "tenth ";
                break;
            }
            instructionLabel.setText("Change " + ordinalString + "ion type:");
        }

        public IonSpecies displayedIon() {
            return (IonSpecies) ionBox.getSelectedItem();
        }

        /**
         * Shows each species as its id and its charge rounded to a whole number, e.g. id X with
         * charge 2 becomes " X (+2)"; negative charges keep their minus sign and zero shows as
         * (0).
         */
        class IonSpeciesRenderer extends DefaultListCellRenderer implements
                ListCellRenderer<Object> {

            public IonSpeciesRenderer() {
                super();
                setOpaque(true);
                setHorizontalAlignment(LEFT);
                setVerticalAlignment(CENTER);
            }

            @Override
            public Component getListCellRendererComponent(JList list,
                    Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // The superclass sets colors and selection state; only the text is replaced
                // afterwards.
                Component c = super.getListCellRendererComponent(list, value,
                        index, isSelected, cellHasFocus);

                // Values that are not IonSpecies are shown through their own toString.
                String displayedText = value.toString();
                if (value instanceof IonSpecies) {
                    IonSpecies is = (IonSpecies) value;

                    String id = " " + is.getIonId();

                    float charge = is.getCharge();
                    String chargeStr = new DecimalFormat("0").format(charge);
                    if (charge > 0)
                        chargeStr = "+" + chargeStr;

                    displayedText = id + " (" + chargeStr + ")";
                }

                if (c instanceof JLabel) {
                    JLabel label = (JLabel) c;
                    label.setText(displayedText);
                }
                return c;
            }
        }

    }

    /**
     * Keeps the concentration in the slider and mirrors it in an editable pulldown. It listens to
     * the slider for drags and resizes, and to the pulldown and its editor for picked or typed
     * values.
     */
    class IonConcentrationPanel extends JPanel implements ChangeListener,
            ActionListener, ComponentListener, CaretListener {

        protected JLabel label = new JLabel("Change ion concentration:");

        protected JComboBox pulldown = new JComboBox();

        /** Slider with a logarithmic concentration scale. */
        protected LogarithmicJSlider slider;

        protected double sliderTickFactor = 10.0;

        IonConcentrationPanel() {

            super();

            this.slider = new LogarithmicJSlider();
            slider.setMajorTickSpacing(10);
            slider.setMinorTickSpacing(0);
            slider.setPaintTicks(true);
            slider.setPaintLabels(true);

            slider.addChangeListener(this);
            slider.setToolTipText("Drag the slider to adjust the ion concentration.");

            // Resize events drive createNewSliderLabels, because label spacing is computed from
            // pixel width.
            slider.addComponentListener(this);
            slider.setSnapToTicks(false);

            // Default range; while the panel has no size yet, createNewSliderLabels returns before
            // installing labels, so real labels appear on the first resize.
            setConcentrationRange(0.100, 100.0);

            pulldown.setEditable(true);
            pulldown.addActionListener(this);

            pulldown.setToolTipText("Type value, or select from menu");
            Component java_bug_workaround = pulldown.getEditor()
                    .getEditorComponent();

            // Typed text is followed through caret events on the editor.
            if (java_bug_workaround instanceof JTextComponent) {
                ((JTextComponent) java_bug_workaround).addCaretListener(this);
            }

            // ///////////////////////////////////////////////////////////////////////////
            // ///////////////////////////////////////////////////////////////////////////

            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            // Line limit the height of the instruction label.
            JPanel instructionPanel = new JPanel();
            instructionPanel.setLayout(new BoxLayout(instructionPanel,
                    BoxLayout.X_AXIS));
            instructionPanel.add(label);
            instructionPanel.add(Box.createHorizontalGlue());
            label.setHorizontalAlignment(SwingConstants.LEFT);
            this.add(instructionPanel);

            this.add(pulldown);

            this.add(slider);

            this.add(Box.createVerticalGlue());

            // Shows the initial slider value in the editor.
            updateConcentrationTextBox();

            Dimension concentrationBoxSize = pulldown.getPreferredSize();
            concentrationBoxSize.width = Integer.MAX_VALUE;
            pulldown.setMaximumSize(concentrationBoxSize);

        }

        /**
         * Runs on every caret move in the editor. It recolors the text and applies the value at
         * once when it parses and lies in range; a half-typed or out-of-range value leaves the
         * slider where it was.
         */
        public void caretUpdate(CaretEvent e) {
            colorTextByValidity();

            Double d = getConcentrationFromTextField();
            if (textIsValid(d)) {
                setConcentration(d);
            }
        }

        /**
         * Black for a parseable in-range value, red otherwise; this parses the text again.
         */
        protected void colorTextByValidity() {
            if (textIsValid()) {
                pulldown.getEditor().getEditorComponent().setForeground(
                        Color.black);
            } else {
                pulldown.getEditor().getEditorComponent().setForeground(
                        Color.red);
            }
            repaint();
        }

        protected boolean textIsValid() {
            return textIsValid(getConcentrationFromTextField());
        }

        /**
         * Bounds are inclusive; unparseable text arrives as null and counts as invalid.
         */
        protected boolean textIsValid(Double d) {
            if (d == null)
                return false;
            if (d.doubleValue() > maxConcentration())
                return false;
            if (d.doubleValue() < minConcentration())
                return false;

            return true;
        }

        /**
         * Accepts optional spaces, then an unsigned decimal such as 12, .5 or 0.25 (no sign,
         * exponent or trailing point). An optional unit ending in M may follow, with an optional
         * milli, micro or one-character prefix. Group 1 holds the number and group 3 the unit;
         * matching is case sensitive.
         */
        protected Pattern concentrationPattern = Pattern
                .compile("^\\s*(([0-9]*\\.)?[0-9]+)\\s*((milli|micro|[m\u00b5u\u03bc])?M)?\\s*$");

        /**
         * Returns null if the text contents cannot be interpreted as an ion
         * concentration, in units of millimolar.
         */
        protected Double getConcentrationFromTextField() {
            Double d;

            if (pulldown == null)
                return null;

            String s = null;

            if (pulldown.getSelectedItem() != null)
                s = pulldown.getSelectedItem().toString();

            // When the editor is a text component its text replaces the selected item's string, so
            // the value parsed is what is currently typed.
            java.awt.Component java_bug_workaround = pulldown.getEditor()
                    .getEditorComponent();
            if (java_bug_workaround instanceof JTextComponent) {
                s = ((JTextComponent) java_bug_workaround).getText();
            }

            Matcher matcher = concentrationPattern.matcher(s);
            if (matcher.matches()) {
                d = new Double(matcher.group(1));
            } else {
                return null;
            }

            String unit = matcher.group(3);
            if (unit != null) {
                // Micro forms scale by 1e-3 and a bare M by 1e3; no unit, mM or milliM leaves the
                // number as millimolar. Example: "250 uM" gives 0.25 and "0.5 M" gives 500.
                if (unit.equals("uM"))
                    d = d * 1.0e-3;
                else if (unit.equals("\u03bcM")) // Mu = 956
                    d = d * 1.0e-3;
                else if (unit.equals("\u00b5M")) // micro = 181
                    d = d * 1.0e-3;
                else if (unit.equals("microM"))
                    d = d * 1.0e-3;
                else if (unit.equals("M"))
                    d = d * 1.0e3;
            }

            return d.doubleValue();
        }

        /**
         * Last slider position handled during a drag; starts at -1 before any drag.
         */
        int cachedSliderValue = -1;

        /**
         * Updates the concentration and the text box while the slider is
         * being dragged.
         */
        public void stateChanged(ChangeEvent event) {
            // Changes reported while the slider is not adjusting, such as values set from code
            // outside a drag, are ignored here.
            if ((event.getSource() == slider) && slider.getValueIsAdjusting()) {
                int v = slider.getValue();

                // Skip repeated callbacks for the same slider position.
                if (v == cachedSliderValue)
                    return;
                cachedSliderValue = v;

                // Round the value of the slider to the nearest 1/2 sig fig.
                double c = roundedConcentration(slider.userValueForInternalValue(v));

                // When the zeroing concentration lies inside the range and the
                // slider moves across it, stop exactly at the zeroing
                // concentration.
                boolean crossingTheZeroFrontier = //
                (zeroingConcentration <= minConcentration()) || //
                        (zeroingConcentration >= maxConcentration());
                // Snapping applies only when the zeroing concentration lies strictly inside the
                // range and the last set concentration is in range. Example: zeroing 20, previous
                // 15, a drag to 25 gives 20. A later drag past 20 is then accepted, because a
                // previous value of 20 counts as being on both sides.
                if (!crossingTheZeroFrontier) {
                    if ((previousConcentration < minConcentration()) || //
                            (previousConcentration > maxConcentration())) {
                        // previous value was not in our current range, so
                        // behave normally.
                    } else { // we had a valid previous value.
                        // Does the new concentration stay on the same side
                        // of the zeroing concentration as the old one?
                        if ((c >= zeroingConcentration && previousConcentration >= zeroingConcentration)
                                || (c <= zeroingConcentration && previousConcentration <= zeroingConcentration)) {
                            // If it does, then keep the value the same.
                        } else {
                            c = zeroingConcentration;
                        }
                    }
                }

                // setConcentration updates the dialog's net charge; the text box is refreshed
                // afterwards to show the rounded value.
                setConcentration(c);

                this.updateConcentrationTextBox();

            }
        }

        /**
         * At 0, at or below any positive minimum, snapping stays off until setZeroingConcentration
         * is called.
         */
        protected double zeroingConcentration = 0.0;

        /** The concentration most recently set on the slider. */
        protected double previousConcentration = 0.0;

        public void setZeroingConcentration(double cZeroing) {
            zeroingConcentration = cZeroing;
        }

        /**
         * Applies a typed or selected concentration from the pulldown.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == pulldown) {
                // Reset to black first; typed strings are recolored by validity just below, while
                // chosen list values stay black.
                pulldown.getEditor().getEditorComponent().setForeground(
                        Color.black);

                Object o = pulldown.getSelectedItem();
                // Text typed into the editable box arrives as a String and is parsed like caret
                // input; a Number selection is applied directly and then reformatted.
                if (o instanceof String) {
                    Double d = getConcentrationFromTextField();
                    colorTextByValidity();
                    if (textIsValid(d)) {
                        setConcentration(d);
                    }
                } else if (o instanceof Number) {
                    // Update value, and slider.
                    setConcentration(((Number) o).doubleValue());
                    this.updateConcentrationTextBox();
                }
            }
        }

        /**
         * The slider bounds are the one range used for validation, clamping and labels.
         */
        public double minConcentration() {
            return slider.getDoubleMinimum();
        }

        public double maxConcentration() {
            return slider.getDoubleMaximum();
        }

        public double concentration() {
            return slider.getUserValue();
        }

        /**
         * An unchanged value returns early, skipping a redundant net-charge update. Otherwise the
         * slider moves, the dialog recomputes the net charge, and the value becomes the reference
         * point for zero-crossing snapping.
         */
        protected void setConcentration(double c) {
            if (slider.getUserValue() == c)
                return;
            slider.setUserValue(c);
            ionSelectionDialog.updateNetCharge();
            previousConcentration = c;
        }

        /**
         * Bounds are compared exactly; only a real change resets the slider and rebuilds the
         * labels.
         */
        public void setConcentrationRange(double minC, double maxC) {

            // Be sure we don't waste work by repeatedly
            // telling the slider the same thing.
            boolean changed = false;
            if (!(slider.getDoubleMinimum() == minC))
                changed = true;
            if (!(slider.getDoubleMaximum() == maxC))
                changed = true;

            if (!changed)
                return;

            slider.setDoubleRange(minC, maxC);
            createNewSliderLabels();
        }

        /**
         * Replaces the pulldown's preset list with formatted entries for the given values, in the
         * set's iteration order.
         */
        public void setConcentrationValues(Set<Double> concentrationValuesSet) {

            // Read before the list is cleared, because changing the items can change the selection
            // and, through actionPerformed, the concentration; it is applied again afterwards.
            double currentConcentration = concentration();

            pulldown.removeAllItems();

            for (Iterator iter = concentrationValuesSet.iterator(); iter
                    .hasNext();) {
                double c = ((Double) iter.next()).doubleValue();
                DisplayableIonConcentration iC = new DisplayableIonConcentration(
                        c);
                pulldown.addItem(iC);
            }

            setConcentration(currentConcentration);
            this.updateConcentrationTextBox();
        }

        public void componentHidden(ComponentEvent componentEvent) {
        }

        public void componentShown(ComponentEvent componentEvent) {
        }

        public void componentMoved(ComponentEvent componentEvent) {
        }

        public void componentResized(ComponentEvent componentEvent) {
            if (componentEvent.getSource() == slider)
                createNewSliderLabels();
        }

        // ///////////////////////////////////////////////////////////////////////////////////////////////////////
        // ///////////////////////////////////////////////////////////////////////////////////////////////////////
        // ///////////////////////////////////////////////////////////////////////////////////////////////////////
        private Hashtable<Double, JLabel> labelTable = new Hashtable<Double, JLabel>();
        /**
         * Concentrations that get a major or minor tick, collected during createNewSliderLabels
         * and turned into slider positions at its end.
         */
        private Set<Double> majorTicks = new HashSet<Double>();
        private Set<Double> minorTicks = new HashSet<Double>();
        /**
         * Slider fraction of the last labelled value; -1 lets the first candidate pass the spacing
         * test.
         */
        private double previousLabelFraction = -1.0;
        /**
         * Minimum gap between labels as a fraction of the slider width; 0 until a width is known.
         */
        private double labelFraction = 0.0;

        /**
         * Minor ticks only go strictly inside the range, so none sits on an end.
         */
        private void setMinorTick(double c) {
            if (!((c > minConcentration()) && (c < maxConcentration())))
                return;
            minorTicks.add(c);
        }

        /**
         * Every in-range value, ends included, becomes a major tick. It gets a text label only if
         * it lies more than labelFraction past the last label and more than labelFraction before
         * the maximum. Values arrive in increasing order, so comparing with the previous label is
         * enough.
         */
        private void setLabel(double c) {
            if (!((c >= minConcentration()) && (c <= maxConcentration())))
                return;

            majorTicks.add(c);

            double position = slider.userValueFraction(c);
            // The "1.0 - position" check keeps labels
            // from getting too close to the maximum label.
            if ((position - previousLabelFraction > labelFraction)
                    && ((1.0 - position) > labelFraction)) {
                definitelySetLabel(c);
            }
        }

        /**
         * Labels without any spacing check and moves the spacing reference to this value.
         */
        private void definitelySetLabel(double c) {
            JLabel label = new JLabel("" + new DisplayableIonConcentration(c));
            labelTable.put(c, label);
            previousLabelFraction = slider.userValueFraction(c);
        }

        /**
         * Ticks at base plus 1 to 8 steps, e.g. base 10 and step 10 give 20 through 90.
         */
        private void setMinorTicks(double base, double decadeSize) {
            for (int i = 1; i < 9; ++i)
                setMinorTick(base + i * decadeSize);
        }

        /**
         * Rebuilds labels and ticks from the current range and panel width. Both ends are labelled
         * first, the minimum last, so spacing is measured from the minimum. Then each decade,
         * starting from the largest power of ten at or below the minimum, gets 1 to 3 labels or,
         * when wide, a linear series. Example: range 0.1 to 100, a 400 px panel and 40 px labels
         * give slider width 360, spacing 50, labelFraction 0.139, 120 px per decade and n 2.4, so
         * labels go at 0.1, 1, 10 and 100. Needs a positive minimum for the logarithms.
         */
        public void createNewSliderLabels() {
            labelTable.clear();
            majorTicks.clear();
            minorTicks.clear();
            previousLabelFraction = -1.0;
            labelFraction = 0.0;

            double a = minConcentration();
            double b = maxConcentration();
            double logB = Math.log(10);
            double log_a_base10 = Math.log(a) / logB;
            double log_b_base10 = Math.log(b) / logB;

            definitelySetLabel(b);
            definitelySetLabel(a);

            // Built only to measure text width; the wider end label sets the spacing.
            JLabel max_label = new JLabel("" + new DisplayableIonConcentration(
                    maxConcentration()));
            JLabel min_label = new JLabel("" + new DisplayableIonConcentration(
                    minConcentration()));

            int labelWidth = Math.max(min_label.getPreferredSize().width,
                    max_label.getPreferredSize().width);

            // Returns before installing any labels while the panel is no wider than a label, as
            // before the first layout.
            int sliderWidth = getSize().width - labelWidth;
            if (sliderWidth <= 0)
                return;

            // Try to keep labels from getting too close.
            double labelSpacingWidth = labelWidth + 10;
            labelFraction = labelSpacingWidth / sliderWidth;

            // Start at the largest power of 10 <= a.
            double x = Math.pow(10.0, Math.floor(log_a_base10));

            // The number of pixels per decade of units.
            double d = sliderWidth / (log_b_base10 - log_a_base10);

            // ///////////////////
            while (x < b) {

                // The number of potential labels per decade.
                double n = d / labelSpacingWidth;

                // About 3 or fewer labels fit per decade: label only the power of ten, with minor
                // ticks at 2x to 9x.
                if (n <= 3.0) {
                    setLabel(x);
                    setMinorTicks(x, x);
                } else if (n <= 4.0) {
                    // Between 3 and 4 fit: add a label at 3x.
                    setLabel(x);
                    setLabel(3.0 * x);
                    setMinorTicks(x, x);
                } else if (n <= 10.0) {
                    // Up to 10 fit: use the 1, 2, 5 series.
                    setLabel(x);
                    setLabel(2.0 * x);
                    setLabel(5.0 * x);
                    setMinorTicks(x, x);
                } else {

                    // A wide decade is split linearly over its part inside the range; e.g. a
                    // decade from 1 to 10 gives span 9, t 27 and step y 10.
                    double c = Math.max(x, a);
                    double d_high = Math.min(10 * x, b);
                    double d_high_minus_d = d_high - c;

                    // The part of the whole range taken by this decade.
                    double fraction = d_high_minus_d / (b - a);

                    double t = 3.0 * d_high_minus_d;
                    double log_t_base10 = Math.log(t) / logB;

                    // Linear step between labels within this decade.
                    double y = Math
                            .pow(10.0, Math.floor(log_t_base10));

                    // How many label spacings fit into this decade's fraction of the range, plus
                    // one. K compares that count with the span measured in steps of y to choose a
                    // pattern. Example: span 9, fraction 1 and labelFraction 0.05 give 21 steps
                    // and K about 23, so labels fall at every tenth of y (1, 2, up to 10), with
                    // minor ticks halfway between.
                    double labelSteps = ((int) Math
                            .floor(fraction / labelFraction)) + 1;
                    double K = y * labelSteps / d_high_minus_d;

                    double minorFractions[];
                    double majorFractions[];

                    // Larger K means denser labels: 1, 2, 5 or 10 majors per step of y, with
                    // minors between them.
                    if (K <= 2.0) {
                        majorFractions = new double[] { 0.0 };
                        minorFractions = new double[] { 0.2, 0.4, 0.6, 0.8 };
                    } else if (K <= 6.0) {
                        majorFractions = new double[] { 0.0, 0.5 };
                        minorFractions = new double[] { 0.1, 0.2, 0.3, 0.4,
                                0.6, 0.7, 0.8, 0.9 };
                    } else if (K <= 12.0) {
                        majorFractions = new double[] { 0.0, 0.2, 0.4, 0.6,
                                0.8 };
                        minorFractions = new double[] { 0.1, 0.3, 0.5, 0.7,
                                0.9 };
                    } else {
                        majorFractions = new double[] { 0.0, 0.1, 0.2, 0.3,
                                0.4, 0.5, 0.6, 0.7, 0.8, 0.9 };
                        minorFractions = new double[] { 0.05, 0.15, 0.25, 0.35,
                                0.45, 0.55, 0.65, 0.75, 0.85, 0.95 };
                    }

                    // Each step of y from the decade start adds its majors and minors; setLabel
                    // and setMinorTick discard values outside the range.
                    for (double base = x; base < d_high; base = base + y) {

                        for (int i = 0; i < majorFractions.length; ++i) {
                            double offset_fraction = majorFractions[i];
                            double offset = base + offset_fraction * y;

                            setLabel(offset);

                        }

                        for (int i = 0; i < minorFractions.length; ++i) {
                            double offset_fraction = minorFractions[i];
                            double offset = base + offset_fraction * y;
                            setMinorTick(offset);
                        }
                    }

                }

                x *= 10.0; // next decade;
            } // while (x < b)

            // ///////////////////

            slider.setLabelTable(labelTable);

            // Only a CustomTickSliderUI receives the custom tick sets, given as slider-internal
            // positions; with any other UI only the label table applies.
            if (slider.getUI() instanceof CustomTickSliderUI) {
                CustomTickSliderUI plafUI = (CustomTickSliderUI) slider.getUI();
                Set majorTickPositions = new HashSet();
                for (Iterator iter = majorTicks.iterator(); iter.hasNext();) {
                    double tick = ((Double) iter.next()).doubleValue();
                    majorTickPositions.add(slider.internalValueForUserValue(tick));
                }
                Set minorTickPositions = new HashSet();
                for (Iterator iter = minorTicks.iterator(); iter.hasNext();) {
                    double tick = ((Double) iter.next()).doubleValue();
                    minorTickPositions.add(slider.internalValueForUserValue(tick));
                }
                plafUI.setMajorTickPositions(majorTickPositions);
                plafUI.setMinorTickPositions(minorTickPositions);
            }

        }

        /**
         * Shows the current concentration in the pulldown.
         */
        protected void updateConcentrationTextBox() {

            // Writes the formatted current value into the editor through setSelectedItem.
            DisplayableIonConcentration val = new DisplayableIonConcentration(
                    concentration());
            pulldown.setSelectedItem(val);

        }

        /**
         * Rounds to half steps of the second significant digit by rounding twice the value to two
         * digits (HALF_UP) and halving. 3.47 gives 6.9 then 3.45, and 12.3 gives 25 then 12.5.
         */
        protected double roundedConcentration(double d) {

            BigDecimal bd = new BigDecimal(2 * d, new MathContext(2));
            bd = bd.divide(new BigDecimal(2));

            return bd.doubleValue();

        }

        /**
         * Same half-step rounding done with powers of ten: for 3.47 the exponent is 0.1, and
         * 2*3.47/0.1 = 69.4 rounds to 69, giving 3.45. Zero is returned unchanged and the sign is
         * kept.
         */
        protected double oldRoundedConcentration(double d) {
            if (d == 0) {
                return 0;
            } else {
                double absoluteValue_d = Math.abs(d);
                double sign = (d < 0 ? -1 : 1);
                double exponent = Math.pow(10.0, (int) Math.floor(Math.log(absoluteValue_d)
                        / Math.log(10)) - 1);
                return sign * 0.5 * exponent
                        * Math.round((1 / exponent) * 2 * absoluteValue_d);
            }
        }

        // ///////////////////////////////////////////////////////////////////////////////////////////////////////
        // ///////////////////////////////////////////////////////////////////////////////////////////////////////
        // ///////////////////////////////////////////////////////////////////////////////////////////////////////

        class ErroneousConcentrationFormat {

            /**
             * Holds the string that toString returns unchanged.
             */
            protected String string;

            public ErroneousConcentrationFormat(String s) {
                string = s;
            }

            @Override
            public String toString() {
                return string;
            }

        }

    }
}
