package org.ralverio.gui;

import javax.swing.Icon;

/**
 * Cycles through a sequence of icons to show that work is going on.
 */
public class Throbber {
    private Icon[] icons;
    private int index = 0;

    /**
     * @param icons the frames in order; null or empty gives a throbber without icons.
     */
    public Throbber(Icon[] icons) {
        // The array is kept as given, not copied.
        this.icons = icons;
    }

    /**
     * Steps to the next icon, wrapping to the first after the last.
     */
    public void increment() {
        if (icons != null && icons.length > 0) {
            // Example: with 4 icons the index runs 0, 1, 2, 3, 0.
            index = (index + 1) % icons.length;
        }
    }

    /**
     * @return the current icon, or null when there are none.
     */
    public Icon getIcon() {
        if (icons == null || icons.length == 0) {
            return null;
        }
        return icons[index];
    }
}
