/*
 * Each public method puts its command name in a local variable and builds the common header with
 * it. It then chains its own elements and ends with sign, so ClientSign is always the last
 * element. The same local is passed to both header and sign, which keeps the Command element and
 * the signed command name equal. Commands that need only DeskNo, or DeskNo plus PluNo or CatNo, go
 * through three private helpers. Booleans become Y or N through ClientCommand, while every other
 * argument is written as given, with no format or null check. Nothing here sends a command;
 * callers get a ClientCommand and render it with toCommandString.
 */
package command;

import android.content.Context;

import java.util.TreeMap;

import util.AppUtil;
import util.StringUtils;

/**
 * Builds the shop-server commands. Every command starts with the same header as the order pack
 * (OrderList.genPosServerOrderPack): device serial, the shop's DogNo and password, the user and
 * his password, the command name; then the operation's elements; then ClientSign.
 * Arguments: (context, user id, user password, DogNo, DogPwd, operation arguments...).
 */
public class CommandFactory {
    /**
     * Every ClientSign depends on this value, because sign passes "&skey=" followed by it to
     * AppUtil.genSign; changing it changes the signature of every command.
     */
    private static final String SIGN_KEY = "YOUR_SIGN_KEY";

    /**
     * Writes the same eleven elements at the start of every command, in a fixed order. dogNo
     * appears twice, as DogNo and PosNo, and dogPwd twice, as DcAuthPass and fwAuthPass. It
     * returns a new command, so callers chain their elements onto it before calling sign.
     */
    private static ClientCommand header(Context context, String cmdName, String userId, String userPass,
                                        String dogNo, String dogPwd) {
        ClientCommand command = new ClientCommand();
        // CharSet matches the encoding named in ClientCommand's XML declaration. Command is the
        // last header element, so every operation element follows it.
        command.add("Ver", "20150908")
                .add("CharSet", "gb2312")
                .add("DevType", "FwzlApp")
                .add("DevSerial", AppUtil.getUniqueNo(context))
                .add("DogNo", dogNo)
                .add("DcAuthPass", dogPwd)
                .add("fwAuthPass", dogPwd)
                .add("UserID", userId)
                .add("UserPass", userPass)
                .add("PosNo", dogNo)
                .add("Command", cmdName);
        return command;
    }

    /**
     * Appends ClientSign as the last element, so it must be called after every other add. The
     * signature comes from the cmdName, userId and userPass passed here, not from the command's
     * own elements. Callers must pass the same values they gave header, or the signature will not
     * match the fields that were sent.
     */
    private static ClientCommand sign(Context context, ClientCommand command, String cmdName, String userId, String userPass) {
        // TreeMap keeps keys in natural String order, so genSign receives Command, DevSerial,
        // UserID, UserPass in that order whatever order the puts use.
        TreeMap<String, String> signMap = new TreeMap<>();
        // Calls AppUtil.getUniqueNo again instead of reading the header's DevSerial element, so
        // that call must return the same value both times for the signed serial to equal the one
        // sent.
        signMap.put("DevSerial", AppUtil.getUniqueNo(context));
        signMap.put("Command", cmdName);
        // The header writes userId and userPass as given, while the signature input passes them
        // through StringUtils.notNullString first.
        signMap.put("UserID", StringUtils.notNullString(userId));
        signMap.put("UserPass", StringUtils.notNullString(userPass));
        // The signature input is only these four entries plus the key suffix. DogNo, DcAuthPass,
        // fwAuthPass and every operation element are not part of it.
        return command.add("ClientSign", AppUtil.genSign(signMap, "&skey=" + SIGN_KEY));
    }

    /**
     * Header and ClientSign only, with no operation elements; getRoomInfoCommand is built the same
     * way.
     */
    public static ClientCommand getCheckServerStatusCommand(Context context, String userId, String userPass, String dogNo, String dogPwd) {
        String cmd = "CheckServerStatus";
        return sign(context, header(context, cmd, userId, userPass, dogNo, dogPwd), cmd, userId, userPass);
    }

    /**
     * Puts TermSn and then Channel between the header and ClientSign; both are written even when
     * null.
     */
    public static ClientCommand getLoginCommand(Context context, String userId, String userPass, String dogNo, String dogPwd,
                                                String termSn, String channel) {
        String cmd = "wxFwzlUserLogIn";
        ClientCommand command = header(context, cmd, userId, userPass, dogNo, dogPwd)
                .add("TermSn", termSn)
                .add("Channel", channel);
        return sign(context, command, cmd, userId, userPass);
    }

    public static ClientCommand getRoomInfoCommand(Context context, String userId, String userPass, String dogNo, String dogPwd) {
        String cmd = "GetRoomInfo";
        return sign(context, header(context, cmd, userId, userPass, dogNo, dogPwd), cmd, userId, userPass);
    }

    /** Desks of one room and/or one desk; blank filters take all. */
    public static ClientCommand getTableInfoCommand(Context context, String userId, String userPass, String dogNo, String dogPwd,
                                                    String roomNo, String deskNo) {
        // RoomNo is written before DeskNo, and both are always present, even when blank.
        String cmd = "GetDeskStateInfo";
        ClientCommand command = header(context, cmd, userId, userPass, dogNo, dogPwd)
                .add("RoomNo", roomNo)
                .add("DeskNo", deskNo);
        return sign(context, command, cmd, userId, userPass);
    }

    /**
     * custCount is a String, so the caller formats the guest count. getEditDeskCommand writes the
     * same DeskNo and CustCount pair under its own command name.
     */
    public static ClientCommand getKaiTaiCommand(Context context, String userId, String userPass, String dogNo, String dogPwd,
                                                 String deskNo, String custCount) {
        String cmd = "KaiTai";
        ClientCommand command = header(context, cmd, userId, userPass, dogNo, dogPwd)
                .add("DeskNo", deskNo)
                .add("CustCount", custCount);
        return sign(context, command, cmd, userId, userPass);
    }

    /**
     * Same shape as getMergeDeskCommand, but the second element is NewDeskNo instead of ToDeskNo,
     * which is why the two do not share a helper.
     */
    public static ClientCommand getChangeDeskCommand(Context context, String userId, String userPass, String dogNo, String dogPwd,
                                                     String deskNo, String newDeskNo) {
        String cmd = "ChangeDesk";
        ClientCommand command = header(context, cmd, userId, userPass, dogNo, dogPwd)
                .add("DeskNo", deskNo)
                .add("NewDeskNo", newDeskNo);
        return sign(context, command, cmd, userId, userPass);
    }

    /**
     * The second desk number goes in ToDeskNo, not NewDeskNo.
     */
    public static ClientCommand getMergeDeskCommand(Context context, String userId, String userPass, String dogNo, String dogPwd,
                                                    String deskNo, String toDeskNo) {
        String cmd = "MergeDesk";
        ClientCommand command = header(context, cmd, userId, userPass, dogNo, dogPwd)
                .add("DeskNo", deskNo)
                .add("ToDeskNo", toDeskNo);
        return sign(context, command, cmd, userId, userPass);
    }

    /**
     * quickMode goes through the boolean overload of ClientCommand.add, so true gives QuickMode Y
     * and false gives QuickMode N. businessDate is passed through as text with no format check.
     */
    public static ClientCommand getDeskSaleListCommand(Context context, String userId, String userPass, String dogNo, String dogPwd,
                                                       String deskNo, boolean quickMode, String businessDate) {
        String cmd = "GetDeskSaleList";
        ClientCommand command = header(context, cmd, userId, userPass, dogNo, dogPwd)
                .add("DeskNo", deskNo)
                .add("QuickMode", quickMode)
                .add("BusinessDate", businessDate);
        return sign(context, command, cmd, userId, userPass);
    }

    /**
     * localPrint: the bill text comes back in the reply for the device's own printer; otherwise the
     * server prints it on printerName.
     */
    public static ClientCommand getPrintDeskBillCommand(Context context, String userId, String userPass, String dogNo, String dogPwd,
                                                        String deskNo, String printerName, boolean localPrint,
                                                        boolean quickMode, String uniqueFlowNo) {
        // Writes DeskNo, PrinterName, LocalPrint, QuickMode and UniqueFlowNo in that order.
        // printerName is added even when localPrint is true.
        String cmd = "PrintDeskBill";
        ClientCommand command = header(context, cmd, userId, userPass, dogNo, dogPwd)
                .add("DeskNo", deskNo)
                .add("PrinterName", printerName)
                .add("LocalPrint", localPrint)
                .add("QuickMode", quickMode)
                .add("UniqueFlowNo", uniqueFlowNo);
        return sign(context, command, cmd, userId, userPass);
    }

    /** discType "P": pay discValue percent of the bill; "S": pay discValue as the bill's amount. */
    public static ClientCommand getDeskDiscountCommand(Context context, String userId, String userPass, String dogNo, String dogPwd,
                                                       String deskNo, String discType, String discValue, String authId,
                                                       boolean quickMode, String uniqueFlowNo) {
        // Nothing here checks discType against P or S or parses discValue. Both are written as
        // text, as is authId, and QuickMode and UniqueFlowNo follow them.
        String cmd = "DeskDiscount";
        ClientCommand command = header(context, cmd, userId, userPass, dogNo, dogPwd)
                .add("DeskNo", deskNo)
                .add("DiscType", discType)
                .add("DiscValue", discValue)
                .add("AuthID", authId)
                .add("QuickMode", quickMode)
                .add("UniqueFlowNo", uniqueFlowNo);
        return sign(context, command, cmd, userId, userPass);
    }

    /**
     * Carries only DeskNo, like DeskHurry, DeskWakeUp and FinishStepPay, so it goes through
     * deskCommand.
     */
    public static ClientCommand getCancelDeskCommand(Context context, String userId, String userPass, String dogNo, String dogPwd,
                                                     String deskNo) {
        return deskCommand(context, "CancelDesk", userId, userPass, dogNo, dogPwd, deskNo);
    }

    /**
     * Same elements as KaiTai: DeskNo then CustCount.
     */
    public static ClientCommand getEditDeskCommand(Context context, String userId, String userPass, String dogNo, String dogPwd,
                                                   String deskNo, String custCount) {
        String cmd = "EditDesk";
        ClientCommand command = header(context, cmd, userId, userPass, dogNo, dogPwd)
                .add("DeskNo", deskNo)
                .add("CustCount", custCount);
        return sign(context, command, cmd, userId, userPass);
    }

    /**
     * Writes DeskNo, PluNo, Qty, ReasonNo and ItemSeq in that order. qty is text, so a value such
     * as "1.5" reaches the command unchanged.
     */
    public static ClientCommand getReturnFoodCommand(Context context, String userId, String userPass, String dogNo, String dogPwd,
                                                     String deskNo, String pluNo, String qty, String reasonNo, String itemSeq) {
        String cmd = "ReturnFood";
        ClientCommand command = header(context, cmd, userId, userPass, dogNo, dogPwd)
                .add("DeskNo", deskNo)
                .add("PluNo", pluNo)
                .add("Qty", qty)
                .add("ReasonNo", reasonNo)
                .add("ItemSeq", itemSeq);
        return sign(context, command, cmd, userId, userPass);
    }

    /**
     * deskCommand adds DeskNo alone between the header and ClientSign.
     */
    public static ClientCommand getDeskHurryCommand(Context context, String userId, String userPass, String dogNo, String dogPwd,
                                                    String deskNo) {
        return deskCommand(context, "DeskHurry", userId, userPass, dogNo, dogPwd, deskNo);
    }

    /**
     * foodCommand adds DeskNo then PluNo; FoodWakeUp uses the same helper with its own command
     * name.
     */
    public static ClientCommand getFoodHurryCommand(Context context, String userId, String userPass, String dogNo, String dogPwd,
                                                    String deskNo, String pluNo) {
        return foodCommand(context, "FoodHurry", userId, userPass, dogNo, dogPwd, deskNo, pluNo);
    }

    /**
     * catCommand adds DeskNo then CatNo; CatWakeUp uses the same helper with its own command name.
     */
    public static ClientCommand getCatHurryCommand(Context context, String userId, String userPass, String dogNo, String dogPwd,
                                                   String deskNo, String catNo) {
        return catCommand(context, "CatHurry", userId, userPass, dogNo, dogPwd, deskNo, catNo);
    }

    /**
     * Differs from getDeskHurryCommand only in the command name passed to deskCommand.
     */
    public static ClientCommand getDeskWakeUpCommand(Context context, String userId, String userPass, String dogNo, String dogPwd,
                                                     String deskNo) {
        return deskCommand(context, "DeskWakeUp", userId, userPass, dogNo, dogPwd, deskNo);
    }

    /**
     * Differs from getFoodHurryCommand only in the command name passed to foodCommand.
     */
    public static ClientCommand getFoodWakeUpCommand(Context context, String userId, String userPass, String dogNo, String dogPwd,
                                                     String deskNo, String pluNo) {
        return foodCommand(context, "FoodWakeUp", userId, userPass, dogNo, dogPwd, deskNo, pluNo);
    }

    /**
     * Differs from getCatHurryCommand only in the command name passed to catCommand.
     */
    public static ClientCommand getCatWakeUpCommand(Context context, String userId, String userPass, String dogNo, String dogPwd,
                                                    String deskNo, String catNo) {
        return catCommand(context, "CatWakeUp", userId, userPass, dogNo, dogPwd, deskNo, catNo);
    }

    /** Sets the weighed quantity of a sale line. */
    public static ClientCommand getConfirmQtyCommand(Context context, String userId, String userPass, String dogNo, String dogPwd,
                                                     String deskNo, String pluNo, String qty, String itemSeq) {
        // Same elements as ReturnFood without ReasonNo: DeskNo, PluNo, Qty, ItemSeq.
        String cmd = "ConfirmQty";
        ClientCommand command = header(context, cmd, userId, userPass, dogNo, dogPwd)
                .add("DeskNo", deskNo)
                .add("PluNo", pluNo)
                .add("Qty", qty)
                .add("ItemSeq", itemSeq);
        return sign(context, command, cmd, userId, userPass);
    }

    /**
     * The amounts of a desk's bill (GetDeskPayInfo); with a member card number, priced for that
     * member.
     */
    public static ClientCommand getDeskPayInfoCommand(Context context, String userId, String userPass, String dogNo, String dogPwd,
                                                      String deskNo, String cardNo, boolean quickMode, String uniqueFlowNo) {
        // CardNo is always written, even when cardNo is null or blank, between DeskNo and
        // QuickMode.
        String cmd = "GetDeskPayInfo";
        ClientCommand command = header(context, cmd, userId, userPass, dogNo, dogPwd)
                .add("DeskNo", deskNo)
                .add("CardNo", cardNo)
                .add("QuickMode", quickMode)
                .add("UniqueFlowNo", uniqueFlowNo);
        return sign(context, command, cmd, userId, userPass);
    }

    /** Ends a bill paid in steps (暂结) and frees the desk. */
    public static ClientCommand getFinishStepPayCommand(Context context, String userId, String userPass, String dogNo, String dogPwd,
                                                        String deskNo) {
        // Carries only DeskNo, so it goes through deskCommand.
        return deskCommand(context, "FinishStepPay", userId, userPass, dogNo, dogPwd, deskNo);
    }

    /**
     * Asks the server, before paying, whether the bill may be paid with this payway for this
     * amount (PayDesk with CheckOnly Y).
     */
    public static ClientCommand getCheckPayInfoCommand(Context context, String userId, String userPass, String dogNo, String dogPwd,
                                                       String payNo, String shouldAmt, String payAmt, String deskNo,
                                                       String uniqueFlowNo, boolean stepPay, boolean quickMode) {
        // CheckOnly comes right after the header, ahead of DeskNo. Amounts are text: for a bill of
        // "120.00" with "50.00" paid now and stepPay true, ShouldAmt is 120.00, PayAmt is 50.00
        // and StepPay is Y.
        String cmd = "PayDesk";
        ClientCommand command = header(context, cmd, userId, userPass, dogNo, dogPwd)
                .add("CheckOnly", true)
                .add("DeskNo", deskNo)
                .add("PayNo", payNo)
                .add("ShouldAmt", shouldAmt)
                .add("PayAmt", payAmt)
                .add("UniqueFlowNo", uniqueFlowNo)
                .add("StepPay", stepPay)
                .add("QuickMode", quickMode);
        return sign(context, command, cmd, userId, userPass);
    }

    /**
     * Shared builder for commands whose only operation element is DeskNo. The caller's cmd is used
     * for both the Command element and the signature, which keeps them equal.
     */
    private static ClientCommand deskCommand(Context context, String cmd, String userId, String userPass, String dogNo, String dogPwd,
                                             String deskNo) {
        ClientCommand command = header(context, cmd, userId, userPass, dogNo, dogPwd)
                .add("DeskNo", deskNo);
        return sign(context, command, cmd, userId, userPass);
    }

    /**
     * Shared builder for commands that carry DeskNo then PluNo; cmd is used for both the header
     * and the signature.
     */
    private static ClientCommand foodCommand(Context context, String cmd, String userId, String userPass, String dogNo, String dogPwd,
                                             String deskNo, String pluNo) {
        ClientCommand command = header(context, cmd, userId, userPass, dogNo, dogPwd)
                .add("DeskNo", deskNo)
                .add("PluNo", pluNo);
        return sign(context, command, cmd, userId, userPass);
    }

    /**
     * Shared builder for commands that carry DeskNo then CatNo; cmd is used for both the header
     * and the signature.
     */
    private static ClientCommand catCommand(Context context, String cmd, String userId, String userPass, String dogNo, String dogPwd,
                                            String deskNo, String catNo) {
        ClientCommand command = header(context, cmd, userId, userPass, dogNo, dogPwd)
                .add("DeskNo", deskNo)
                .add("CatNo", catNo);
        return sign(context, command, cmd, userId, userPass);
    }
}
