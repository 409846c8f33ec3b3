/*
 * Starts the taste list lookup for one branch, flagged as a manager client or not.
 */
package contract;

public interface ITasteListPresenter {
    void getAllTasteList(boolean is_manager_client, String branchId);

    void onDestroy();
}
