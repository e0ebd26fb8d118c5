// Stand-in for the evretec terminal SDK's magcard CardInfo: the tracks of a swiped card (track 1 is the one read).
package com.evretec.smartposapi.magcard;

public class CardInfo {

    private final String tk1;

    public CardInfo(String tk1) {
        this.tk1 = tk1;
    }

    public String getTk1() {
        return tk1;
    }
}
