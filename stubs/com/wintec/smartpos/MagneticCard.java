// Stand-in for the Wintec smartpos SDK's MagneticCard: the card last swiped on the CardReader
// (a run swipes with CardReader.getInstance().swipeMagCard(track1)).
package com.wintec.smartpos;

import com.evretec.smartposapi.card.CardReader;
import com.evretec.smartposapi.magcard.CardInfo;

public class MagneticCard {
    public CardInfo getCardInfo() {
        return CardReader.getInstance().magCard;
    }
}
