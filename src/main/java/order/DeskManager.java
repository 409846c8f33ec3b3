package order;

import android.content.Context;

import com.telvebex.core.domain.OrderPay;
import com.telvebex.fwyzl.FWYZLApplication;
import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.model.User;

import java.util.List;

import command.CommandFactory;
import http.HttpClient;
import httpcallback.CheckPayInfoCallback;
import model.TableInfo;
import util.StringUtils;

/**
 * The table the user is working on, and the shop-server pay commands sent for it. Commands go
 * as the logged-in user.
 */
public class DeskManager {
    private final FWYZLApplication application;
    private TableInfo currTableInfo;

    public DeskManager(FWYZLApplication application) {
        this.application = application;
    }

    public TableInfo getCurrTableInfo() {
        return currTableInfo;
    }

    /** null clears the current table. */
    public void setCurrTableInfo(TableInfo tableInfo) {
        this.currTableInfo = tableInfo;
    }

    public String getCurrTableNo() {
        return currTableInfo == null ? StringUtils.emptyString() : StringUtils.notNullString(currTableInfo.tableNo);
    }

    public String getCurrTableName() {
        return currTableInfo == null ? StringUtils.emptyString() : StringUtils.notNullString(currTableInfo.tableName);
    }

    /** "no name", or just the number when the table has no name. */
    public String getCurrTableNoAndName() {
        String name = getCurrTableName();
        return StringUtils.isNullOrTrimEmpty(name) ? getCurrTableNo() : getCurrTableNo() + " " + name;
    }

    /**
     * Asks the shop server whether the bill of tableNo may be paid with payNo (PayDesk, check only).
     */
    public void getCheckPayInfo(Context context, boolean wanFlag, String dogNo, String dogPwd, String payNo,
                                String shouldAmt, String payAmt, String tableNo, String uniqueFlowNo,
                                boolean stepPay, CheckPayInfoCallback callback) {
        User user = application.getLoginUser();
        String command = CommandFactory.getCheckPayInfoCommand(context, user.getAccount(), user.getPassword(), dogNo, dogPwd,
                payNo, shouldAmt, payAmt, tableNo, uniqueFlowNo, stepPay,
                FWYZLApplication.getAppConfig().isKuaiCanMode()).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(context, wanFlag, dogNo, command, "PayDesk", callback,
                DebugConfig.PrintCommand);
    }

    /**
     * The PayDesk command that settles the bill with the given payments. Without printing, no
     * printer is named.
     */
    public String getSendPayInfoToClientXml(Context context, boolean wanFlag, String dogNo, String dogPwd,
                                            boolean kuaiCanMode, String tableNo, String printerName,
                                            String uniqueFlowNo, boolean useLocalPrinter, boolean printEnabled,
                                            List<OrderPay> orderPays, boolean stepPay) {
        User user = application.getLoginUser();
        return PayFlowManager.getDefaultManager().genSendToClientPayInfoXml(context, dogNo, dogPwd,
                user.getAccount(), user.getPassword(), kuaiCanMode, tableNo,
                printEnabled ? printerName : StringUtils.emptyString(), uniqueFlowNo,
                printEnabled && useLocalPrinter, false, orderPays, stepPay);
    }

    /** Sends a PayDesk command made by getSendPayInfoToClientXml. */
    public void sendPayDeskInfoXmlToClient(Context context, boolean wanFlag, String dogNo, String payInfoXml,
                                           CheckPayInfoCallback callback) {
        HttpClient.sendWanTelvebexHttpServerCommand(context, wanFlag, dogNo, payInfoXml, "PayDesk", callback,
                DebugConfig.PrintSendPayInfoToClient);
    }
}
