/*
 * One store's result in a roaming card search: store id and name, result code, optional text and
 * search time.
 */
package dcs.mPOS.class_folder;

@SuppressWarnings("unused")
public class RoamingDetail {

    public String storeID;
    public String storeName;
    public Integer resultID;
    public Integer searchTime;
    public String resultText;

    public RoamingDetail() {

    }

    /**
     * Leaves resultText null; in the five-argument form, resultText comes before searchTime.
     */
    public RoamingDetail(String storeID, String storeName, Integer resultID, Integer searchTime) {
        this.storeID = storeID;
        this.storeName = storeName;
        this.resultID = resultID;
        this.searchTime = searchTime;
    }

    public RoamingDetail(String storeID, String storeName, Integer resultID, String resultText, Integer searchTime) {
        this.storeID = storeID;
        this.storeName = storeName;
        this.resultID = resultID;
        this.resultText = resultText;
        this.searchTime = searchTime;
    }
}
