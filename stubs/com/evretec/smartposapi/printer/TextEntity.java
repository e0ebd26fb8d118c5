// Stand-in for the evretec terminal SDK's printer TextEntity: a text to print with its font, boldness and alignment.
package com.evretec.smartposapi.printer;

public class TextEntity {

    private final String text;

    public TextEntity(String text, FontLattice font, boolean bold, Align align) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
