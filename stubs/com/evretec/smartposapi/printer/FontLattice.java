// Stand-in for the evretec terminal SDK's printer FontLattice: the font size in dots.
package com.evretec.smartposapi.printer;

public enum FontLattice {
    TWENTY_FOUR
}
