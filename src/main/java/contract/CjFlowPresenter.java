/*
 * Every method takes plain strings, apart from the int flowType. Results are reported through
 * CjCallback rather than returned, since each method here returns void.
 */
package contract;

/**
 * Storage (ji cun) records: the master list, the ware list, a record's flows, and creating,
 * withdrawing from and deleting records.
 */
public interface CjFlowPresenter {
    void getCjList(String shopNo, String keywords, String sort, String status);

    /**
     * Takes the same arguments as getCjList, so no page number or offset is passed.
     */
    void getMoreCjList(String shopNo, String keywords, String sort, String status);

    void createNewMasterCj(String shopNo, String wareNo, String jcNo, String startDT, String section, String num,
                           String remark, String adminDT, String enterpriseNo);

    /**
     * Every quantity, amount and reason is a String, so parsing and validation are left to the
     * implementation.
     */
    void cjQuchu(String shopNo, String wareNo, String jcNo, String wareBarcode, String wareQty, String quQty,
                 String beInvalidCause, String userName, String userPass, String wareUuid, String remark);

    void deleteCjInfo(String shopNo, String jcNo);

    void getCjWareList(String shopNo);

    /**
     * Dates such as entDT and wareDate are Strings, like the quantities wareQty and quQty.
     */
    void createNewCjFlow(String shopNo, String wareNo, String wareBarcode, String jcNo, String wareQty, String entDT,
                         String unit, String wareDate, String cjhuoMode, String quQty, String beInvalidCause,
                         String entUser, String wareUuid, String remark);

    void getCjFlowList(String shopNo, String keywords, int flowType);

    /**
     * Takes the same arguments as getCjFlowList, flowType included, so no page number or offset is
     * passed.
     */
    void getMoreCjFlowList(String shopNo, String keywords, int flowType);

    /**
     * Ends the presenter's use by its view; the interface leaves what it releases to the
     * implementation.
     */
    void onDestroy();
}
