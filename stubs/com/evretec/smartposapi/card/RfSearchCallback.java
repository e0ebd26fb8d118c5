// Stand-in for the evretec terminal SDK's RfSearchCallback: end of a contactless card search (0 card found, 1 timeout).
package com.evretec.smartposapi.card;

public interface RfSearchCallback {
    void onSearchResult(int ret, int cardType, byte[] uid, byte[] atqa);
}
