// Stand-in for the evretec terminal SDK's OnUpdateCallback: progress and end of a file sent to the terminal.
package com.evretec.smartposapi.terminal;

public interface OnUpdateCallback {
    void onError(String code, String message);

    void onProgress(int progress);

    void onEndUpdate(boolean success);
}
