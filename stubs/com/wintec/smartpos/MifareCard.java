// Stand-in for the Wintec smartpos SDK's MifareCard: reads the MIFARE card in the CardReader's
// field (a run taps one with CardReader.getInstance().tapRfCard(...)). A block reads only after
// its sector was authenticated with the card's UID and key A.
package com.wintec.smartpos;

import com.evretec.smartposapi.card.CardReader;

import java.util.Arrays;

public class MifareCard {

    private int authenticatedSector = -1;

    public boolean certificationWithExternalKey(byte keyType, byte[] uid, byte block, byte[] key) {
        CardReader reader = CardReader.getInstance();
        authenticatedSector = -1;
        if (keyType == 0 && reader.rfUid != null && Arrays.equals(uid, reader.rfUid)
                && Arrays.equals(key, reader.rfKeyA)) {
            authenticatedSector = block / 4;
        }
        return authenticatedSector >= 0;
    }

    /** The 16-byte block, or null when its sector is not authenticated or the card has no such block. */
    public byte[] read(byte block) {
        byte[][] blocks = CardReader.getInstance().rfBlocks;
        if (block / 4 != authenticatedSector || blocks == null || block >= blocks.length) {
            return null;
        }
        return blocks[block].clone();
    }
}
