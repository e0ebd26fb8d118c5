// Stand-in for the evretec terminal SDK's printer Align: alignment of a printed entity.
package com.evretec.smartposapi.printer;

public enum Align {
    LEFT, CENTER
}
