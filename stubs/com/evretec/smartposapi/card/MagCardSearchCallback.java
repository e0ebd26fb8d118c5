// Stand-in for the evretec terminal SDK's MagCardSearchCallback: end of a magnetic card search (0 card swiped, 1 timeout).
package com.evretec.smartposapi.card;

public interface MagCardSearchCallback {
    void onSearchResult(int ret);
}
