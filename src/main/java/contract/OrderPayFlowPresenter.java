package contract;

import com.tencent.wcdb.core.Database;

/**
 * The paged list of local pay flows, and clearing old ones.
 */
public interface OrderPayFlowPresenter {
    void refresList(Database database, String keyword);

    void getMoreList(Database database, String keyword);

    void deleteHistory(Database database);

    void onDestroy();
}
