// Stand-in for the IDTech UniMag SDK's uniMagReaderMsg: the callbacks a uniMagReader sends to its owner.
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

public interface uniMagReaderMsg {
    boolean getUserGrant(int type, String message);

    void onReceiveMsgAutoConfigProgress(int percent);

    void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName);

    void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData);

    void onReceiveMsgCommandResult(int commandId, byte[] result);

    void onReceiveMsgConnected();

    void onReceiveMsgDisconnected();

    void onReceiveMsgFailureInfo(int index, String message);

    void onReceiveMsgSDCardDFailed(String message);

    void onReceiveMsgTimeout(String message);

    void onReceiveMsgToConnect();

    void onReceiveMsgToSwipeCard();

    void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);

    void onReceiveMsgProcessingCardData();
}
