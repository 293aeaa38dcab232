package org.ralverio.isimsu;

/**
 * Marks the kind of an ISIMStepRow; the instances are compared by reference.
 */
class StepRowType {
}
