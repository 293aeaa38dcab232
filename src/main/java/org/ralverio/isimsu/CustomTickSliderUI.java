package org.ralverio.isimsu;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A horizontal slider look that paints its major and minor ticks at given slider values instead
 * of at even spacings.
 */
class CustomTickSliderUI extends BasicSliderUI {
    private Set<Integer> majorTickPositions = new HashSet<Integer>();
    private Set<Integer> minorTickPositions = new HashSet<Integer>();

    CustomTickSliderUI(JSlider slider) {
        super(slider);
    }

    /**
     * @param positions slider values (Integers) of the major ticks.
     */
    void setMajorTickPositions(Set positions) {
        // The caller's set is copied, so later changes to it need another call. A non-Number
        // element throws ClassCastException.
        majorTickPositions = toIntegers(positions);
        slider.repaint();
    }

    /**
     * @param positions slider values (Integers) of the minor ticks.
     */
    void setMinorTickPositions(Set positions) {
        minorTickPositions = toIntegers(positions);
        slider.repaint();
    }

    private static Set<Integer> toIntegers(Set positions) {
        Set<Integer> integers = new HashSet<Integer>();
        // intValue truncates; for example a Double 12.7 gives a tick at 12.
        for (Object position : positions) {
            integers.add(((Number) position).intValue());
        }
        return integers;
    }

    @Override
    public void paintTicks(Graphics g) {
        Rectangle tickBounds = tickRect;
        g.setColor(slider.getForeground());
        for (int value : minorTickPositions) {
            // Uses only the x coordinate, so this look suits horizontal sliders.
            int x = xPositionForValue(value);
            // Minor ticks take half the tick area's height, major ticks nearly all of it. Example:
            // with height 8, minor ticks span y to y+3 and major ticks y to y+6.
            g.drawLine(x, tickBounds.y, x, tickBounds.y + tickBounds.height / 2 - 1);
        }
        for (int value : majorTickPositions) {
            int x = xPositionForValue(value);
            g.drawLine(x, tickBounds.y, x, tickBounds.y + tickBounds.height - 2);
        }
    }
}
