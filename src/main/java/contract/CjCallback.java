/*
 * Delivers the outcome of each request to the view, one method per request, each with a success
 * flag and a message.
 */
package contract;

import com.telvebex.core.domain.cj.CjWareInfo;
import com.telvebex.core.domain.cj.PosPluJcFlow;
import com.telvebex.core.domain.cj.PosPluJcMaster;

import java.util.List;

public interface CjCallback {
    /**
     * Adds a flag int to the list result next to the success flag.
     */
    void getCjListCallback(boolean isSuccess, String msg, int flag, List<PosPluJcMaster> listData);

    /**
     * Passes both flag and jcType with the flow list result.
     */
    void getCjFlowListCallback(boolean isSuccess, String msg, int flag, int jcType, List<PosPluJcFlow> listData);

    void getCjWareListCallback(boolean isSuccess, String msg, List<CjWareInfo> listData);

    /**
     * The withdrawal result also carries cjTotalAmt as a double.
     */
    void cjQuchuCallback(boolean isSuccess, String msg, double cjTotalAmt);

    void createNewCjFlowCallback(boolean isSuccess, String msg);

    /**
     * Creating a master record also returns its flowNo.
     */
    void createNewMasterCjCallback(boolean isSuccess, String msg, String flowNo);

    void deleteCjInfoCallback(boolean isSuccess, String msg);
}
