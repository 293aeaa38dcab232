/*
 * Forwards every action event to the owning wrapper's molecule chooser, ignoring the event's
 * details.
 */
package org.ralverio.isimsu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LoadMoleculeAction implements ActionListener {

            ISIMWrapper parentFrame;

            LoadMoleculeAction(ISIMWrapper parent) {
                parentFrame = parent;
            }

            public void actionPerformed(ActionEvent e) {
                parentFrame.askUserToChooseAMolecule();
            }

        }
