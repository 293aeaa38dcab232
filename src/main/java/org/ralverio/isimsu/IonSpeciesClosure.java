/*
 * Declares IonSpeciesClosure, an empty package-private class with no members.
 */
package org.ralverio.isimsu;

class IonSpeciesClosure {
}
