/*
 * Sends table-service commands for a cashier screen to a server over HTTP and reports every
 * outcome to one PayDeskCallback. Each public method builds a command string through
 * CommandFactory and sends it with HttpClient under a fixed command name. The reply is parsed into
 * an ApiResult, and the matching callback method gets the success flag, the server message and any
 * parsed lists. On transport failure the failure content becomes the message and the result
 * objects are null. getAllRoomsAndTables chains two requests and, when given a database, filters
 * rooms and desks against locally stored lock records.
 */
package app.cashier;

import android.content.Context;

import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.model.LocateInfo;
import com.telvebex.fwyzl.saas.R;
import com.tencent.wcdb.core.Database;

import contract.PayDeskCallback;
import contract.TableManager;
import dao.LocateInfoDao;
import presenter.BasePresenter;
import command.CommandFactory;
import model.ApiResult;
import model.BillItem;
import payment.PayInfo;
import entity.RoomInfo;
import model.TableInfo;
import http.HttpCallback;
import http.HttpClient;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class TablePresenter extends BasePresenter implements TableManager {
    /**
     * Receives the outcome of every request made here; no method returns data directly, so callers
     * see results only through this object.
     */
    private PayDeskCallback resultCallback;
    /**
     * Used to build each command through CommandFactory and to read the two room label strings in
     * getAllRoomsAndTables; openTable also uses it as its request tag.
     */
    private Context context;
    /**
     * Stays null until the first getAllRoomsAndTables call that passes a non-null database, when
     * createDao builds it.
     */
    private LocateInfoDao tableDao;

    /**
     * The DAO is not created here; it waits for a Database to arrive with getAllRoomsAndTables.
     */
    public TablePresenter( Context context,PayDeskCallback resultCallback) {
        this.resultCallback = resultCallback;
        this.context=context;
    }

    /**
     * Returns the cached DAO and builds it only on first use. The Database passed on that first
     * call is the one the DAO wraps; a different Database passed later has no effect, because the
     * cached instance is returned unchanged.
     */
    private LocateInfoDao createDao(Database db) {
        if (tableDao == null) {
            tableDao = new LocateInfoDao(db);
        }
        return tableDao;
    }

    /**
     * Loads the room list, then the desk list, and reports both in one
     * getAllRoomsAndTablesCallback call. The desk request starts only after the room request
     * succeeds, because desk filtering needs the final room list. Callback arguments per outcome:
     * room failure gives null rooms and desks; desk failure gives the rooms but null desks; full
     * success gives both. With a null db no lock records are read and both lists pass through
     * unfiltered.
     */
    @Override
    public void getAllRoomsAndTables(final boolean showDialog,String localURL,final String staffNo,final String posNo,final String cmd,final Database db) {
        // The same posNo, cmd, localURL and staffNo go into both chained commands, so both
        // requests address the same server with the same operator fields.
        String command= CommandFactory.getRoomInfoCommand(context,posNo,cmd, localURL,staffNo).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, showDialog, localURL, command, "GetRoomInfo", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isFromCache, String resultContent) {
                // Each reply gets a fresh ApiResult; parseResult fills it from the raw content,
                // and isSuccess, getReturnMsg and getReturnList are read from it afterwards.
                ApiResult result = new ApiResult();
                result.parseResult(resultContent);
                // When the room query reports failure, the desk query is never sent and the
                // callback gets the room ApiResult with null lists.
                if (result.isSuccess()) {
                    List<RoomInfo> roomInfoList;
                    List<LocateInfo> lockTables;
                    // Without a database the rooms are parsed as returned. lockTables is set to
                    // null so that the desk step below takes its unfiltered branch.
                    if(db==null){
                        roomInfoList = RoomInfo.parseRoomInfo(result.getReturnList(),context.getString(R.string.all),
                               context.getString(R.string.all_desk));
                        lockTables=null;
                    }else {
                        // Reads the stored lock records by passing 3 and 4 to getList; only
                        // entries with Type 3 or 4 and Status 1 affect the filtering below. The
                        // same list is reused in the desk step, so the database is read once per
                        // call.
                        lockTables = createDao(db).getList(3, 4);
                        // With no lock records, rooms are parsed without filtering; lockTables
                        // stays an empty list, which the desk step treats the same as null.
                        if (lockTables.isEmpty()) {
                            roomInfoList = RoomInfo.parseRoomInfo(result.getReturnList(),context.getString(R.string.all),
                                   context.getString(R.string.all_desk));

                        } else {
                            // Parses all rooms first, then copies into roomInfoList only those
                            // without a matching lock, so the kept rooms keep the order of the
                            // reply.
                            List<RoomInfo> allRooms = RoomInfo.parseRoomInfo(result.getReturnList(),context.getString(R.string.all),
                                    context.getString(R.string.all_desk));
                            roomInfoList = new ArrayList<>();
                            // Each room is compared against every lock record until one matches,
                            // so the cost grows with rooms times locks. Type 3 entries never
                            // remove a room here, even when their No equals a room number. equals
                            // is called on the lock's No, so that field is expected to be
                            // non-null.
                            for (RoomInfo room : allRooms) {
                                boolean isLocked = false;
                                for (LocateInfo table : lockTables) {
                                    // rooms with an active type 4 lock are left out
                                    if (table.Type == 4 && table.Status == 1 && table.No.equals(room.getNo())) {
                                        isLocked = true;
                                        break;
                                    }
                                }
                                if (!isLocked) {
                                    roomInfoList.add(room);
                                }
                            }
                        }
                    }
                    // Empty strings stand in for tableType and tableStatus, whereas getTableInfo
                    // passes the caller's values there. The nested request forwards the same
                    // showDialog flag and uses TablePresenter.this as its tag.
                    String getTableCommand = CommandFactory.getTableInfoCommand(context, posNo, cmd, localURL, staffNo,
                            StringUtils.emptyString(), StringUtils.emptyString()).toCommandString();
                    // this request is tagged with the presenter
                    HttpClient.sendWanTelvebexHttpServerCommand(TablePresenter.this, showDialog, localURL, getTableCommand, "GetDeskStateInfo", new HttpCallback() {
                        @Override
                        public void onSuccess(Call call, Response response, boolean isFromCache, String resultContent) {
                            ApiResult tableResult = new ApiResult();
                            tableResult.parseResult(resultContent);
                            if(tableResult.isSuccess()) {
                                // Parsed from the second reply; the room reply's list plays no
                                // part in this step apart from the rooms already kept.
                                List<TableInfo> tableList = TableInfo.parseTableInfo(tableResult.getReturnList());
                                List<TableInfo> unLockedTables;
                                // Null lockTables (no database) and an empty list both return the
                                // desks exactly as parsed and skip the room-membership check
                                // below. In this branch a desk whose roomNo matches no listed room
                                // is still kept.
                                if (lockTables == null || lockTables.isEmpty() ) {
                                    unLockedTables = tableList;
                                    resultCallback.getAllRoomsAndTablesCallback(true, tableResult.getReturnMsg(), tableResult, roomInfoList, unLockedTables);
                                } else {
                                    // Worked example: locks {Type 4, Status 1, No R2} and {Type 3,
                                    // Status 1, No D5}; rooms R1 and R2; desks D1 in R1, D5 in R1
                                    // and D7 in R2. The room step kept only R1. Here D5 is dropped
                                    // by its own lock and D7 because R2 is not in roomInfoList,
                                    // which leaves only D1.
                                    unLockedTables = new ArrayList<>();
                                    // Desk order from the reply is preserved. A lock whose Status
                                    // is not 1 never removes a desk, and Type 4 entries are
                                    // ignored here even when their No equals a desk number.
                                    for (TableInfo table : tableList) {
                                        boolean isLocked = false;
                                        for (LocateInfo lockTable : lockTables) {
                                            // desks with an active type 3 lock are left out
                                            if (lockTable.Type == 3 && lockTable.Status == 1 &&
                                                    lockTable.No.equals(table.deskNo)) {
                                                isLocked = true;
                                                break;
                                            }
                                        }
                                        if (!isLocked) {
                                            // only desks that belong to one of the listed rooms are kept
                                            for (RoomInfo room : roomInfoList) {
                                                if (room.getNo().equals(table.roomNo)) {
                                                    unLockedTables.add(table);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // The filtered list can be empty even when the server returned
                                    // desks, for example when every desk is locked or sits in a
                                    // removed room; the success flag is still true.
                                    resultCallback.getAllRoomsAndTablesCallback(true, tableResult.getReturnMsg(), tableResult, roomInfoList, unLockedTables);
                                }
                            }else {
                                // The desk query failed at the server. The rooms already computed
                                // are still delivered, together with the desk ApiResult and null
                                // desks.
                                resultCallback.getAllRoomsAndTablesCallback(false, tableResult.getReturnMsg(), tableResult, roomInfoList, null);
                            }
                        }


                        @Override
                        public void onFailure(Call call, Response response, String content, Exception ex) {
                            // Transport failure on the desk request: the failure content becomes
                            // the message, the ApiResult is null, and the filtered room list is
                            // still passed.
                            resultCallback.getAllRoomsAndTablesCallback(false, content, null, roomInfoList, null);
                        }

                    }, DebugConfig.PrintCommand);
                } else {
                    // The room reply's own ApiResult is passed so that the caller can inspect the
                    // server failure.
                    resultCallback.getAllRoomsAndTablesCallback(false, result.getReturnMsg(), result, null, null);
                }
            }


            @Override
            public void onFailure(Call call, Response response, String content, Exception ex) {
                // Transport failure on the room request: nothing was parsed, so every data
                // argument is null.
                resultCallback.getAllRoomsAndTablesCallback(false, content, null, null, null);
            }

        }, DebugConfig.PrintCommand);
    }


    /**
     * A single desk query filtered on the server by tableType and tableStatus. No local lock
     * filtering is applied here, unlike in getAllRoomsAndTables.
     */
    @Override
    public void getTableInfo(final boolean showDialog,String localURL,final String staffNo,final String posNo,final String cmd,
                             final String tableType,final String tableStatus) {

        String command = CommandFactory.getTableInfoCommand(context, posNo, cmd, localURL, staffNo, tableType, tableStatus).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, showDialog, localURL, command, "GetDeskStateInfo", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isFromCache, String resultContent) {
                ApiResult result = new ApiResult();
                result.parseResult(resultContent);
                // The desk list is parsed only on success. On server failure the ApiResult is
                // still passed so the caller can inspect it, with a null list.
                if (result.isSuccess()) {
                    List<TableInfo> tableInfoList = TableInfo.parseTableInfo(result.getReturnList());
                    resultCallback.getTableInfoCallback(result.isSuccess(), result.getReturnMsg(), result,tableInfoList);
                } else {
                    resultCallback.getTableInfoCallback(result.isSuccess(), result.getReturnMsg(), result, null);
                }
            }

            @Override
            public void onFailure(Call call, Response response, String content, Exception ex) {
                resultCallback.getTableInfoCallback(false, content, null, null);
            }

        }, DebugConfig.PrintCommand);
    }

    /**
     * The parameter order differs from the other methods here: posNo and cmd come before localURL
     * and staffNo.
     */
    @Override
    public void openTable(final boolean showDialog, String posNo, String cmd, String localURL, String staffNo,
                          String deskNo, String numString) {
        // A null or blank guest count is sent as "0"; for example "  " becomes "0" while "4" stays
        // "4". The value is not trimmed, so " 4 " is sent as given.
        final String guestNumber = StringUtils.isNullOrTrimEmpty(numString) ? "0" : numString;
        // The normalized guestNumber, not numString, goes into the command and is echoed in both
        // callbacks, so the caller learns the count that was actually sent.
        String command = CommandFactory.getKaiTaiCommand(context, posNo, cmd, localURL, staffNo, deskNo, guestNumber).toCommandString();
        // this request is tagged with the context, not with the presenter
        HttpClient.sendWanTelvebexHttpServerCommand(context, showDialog, localURL, command, "KaiTai", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isFromCache, String resultContent) {
                ApiResult result = new ApiResult();
                result.parseResult(resultContent);
                // The success flag comes only from the parsed reply body, so a delivered response
                // whose content reports failure still arrives as false.
                resultCallback.openTableCallback(result.isSuccess(), result.getReturnMsg(), guestNumber, result);
            }

            @Override
            public void onFailure(Call call, Response response, String content, Exception ex) {
                resultCallback.openTableCallback(false, content, guestNumber, null);
            }

        }, DebugConfig.PrintCommand);

    }

    /**
     * Moves a desk from oldTableNo to newTableNo with one server command. No list is parsed, so
     * the caller reads any detail from the ApiResult.
     */
    @Override
    public void changeTable(final boolean showDialog,String localURL,final String staffNo,final String posNo,final String cmd,
                            String oldTableNo, String newTableNo) {
       String command = CommandFactory.getChangeDeskCommand(context, posNo, cmd, localURL, staffNo, oldTableNo, newTableNo).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, showDialog, localURL, command, "ChangeDesk", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isFromCache, String resultContent) {
                ApiResult result = new ApiResult();
                result.parseResult(resultContent);
                resultCallback.changeTableCallback(result.isSuccess(), result.getReturnMsg(), result);
            }

            @Override
            public void onFailure(Call call, Response response, String content, Exception ex) {
                resultCallback.changeTableCallback(false, content, null);
            }

        }, DebugConfig.PrintCommand);
    }

    /**
     * Same request pattern as changeTable, with fromTable and toTable. On transport failure the
     * ApiResult is null, so callers must check the success flag before using it.
     */
    @Override
    public void mergeTable(final boolean showDialog,String localURL,final String staffNo,final String posNo,final String cmd,
                           String fromTable, String toTable) {
        String command = CommandFactory.getMergeDeskCommand(context, posNo, cmd, localURL, staffNo, fromTable, toTable).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, showDialog, localURL, command, "MergeDesk", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isFromCache, String resultContent) {
                ApiResult result = new ApiResult();
                result.parseResult(resultContent);
                resultCallback.mergeTableCallback(result.isSuccess(), result.getReturnMsg(), result);
            }

            @Override
            public void onFailure(Call call, Response response, String content, Exception ex) {
                resultCallback.mergeTableCallback(false, content, null);
            }

        }, DebugConfig.PrintCommand);
    }

    /**
     * combine and name reach getDeskSaleListCommand in the order name, combine, which differs from
     * this method's parameter order.
     */
    @Override
    public void getTableSaleList(final boolean showDialog,String localURL,final String staffNo,final String posNo,final String cmd,
            boolean combine, String name, String businessDate) {
        String command = CommandFactory.getDeskSaleListCommand(context, posNo, cmd, localURL, staffNo, name, combine, businessDate).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, showDialog, localURL, command, "GetDeskSaleList", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isFromCache, String resultContent) {
                ApiResult result = new ApiResult();
                result.parseResult(resultContent);
                // Bill items are parsed only when the server reports success; a failed reply
                // yields a null list rather than an empty one.
                if (result.isSuccess()) {
                    List<BillItem> billList = BillItem.parseBillList(result.getReturnList());
                    resultCallback.getTableSaleListCallback(true, result.getReturnMsg(), result, billList);
                } else {
                    resultCallback.getTableSaleListCallback(false, result.getReturnMsg(), result, null);
                }
            }

            @Override
            public void onFailure(Call call, Response response, String content, Exception ex) {
                resultCallback.getTableSaleListCallback(false, content, null, null);
            }

        }, DebugConfig.PrintCommand);
    }

    /**
     * The factory call takes its arguments in a different order: printer moves after
     * groupByGoodsCode, and isPrinterStr is passed as well.
     */
    @Override
    public void getTableBillListPrintContent(final boolean showDialog,String localURL,final String staffNo,final String posNo,final String cmd,
            boolean printer, String tableNo, String tableName, boolean groupByGoodsCode, String isPrinterStr) {
        String command = CommandFactory.getPrintDeskBillCommand(context, posNo, cmd, localURL, staffNo, tableNo, tableName, groupByGoodsCode, printer, isPrinterStr).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, showDialog, localURL, command, "PrintDeskBill", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isFromCache, String resultContent) {
                ApiResult result = new ApiResult();
                result.parseResult(resultContent);
                // The server message doubles as the print content, so the same string arrives as
                // both the second and the fourth argument. On transport failure the message is
                // replaced by the failure content and the print content by null.
                resultCallback.getTableBillListPrintContentCallback(result.isSuccess(), result.getReturnMsg(), result, result.getReturnMsg());
            }

            @Override
            public void onFailure(Call call, Response response, String content, Exception ex) {
                resultCallback.getTableBillListPrintContentCallback(false, content, null, null);
            }

        }, DebugConfig.PrintCommand);
    }

    /**
     * give, num, pwd and operate are forwarded to getDeskDiscountCommand unchanged, with give
     * moved after pwd in the factory call. Only the success flag, the message and the ApiResult
     * come back.
     */
    @Override
    public void giveDiscountOnTableBill(final boolean showDialog,String localURL,final String staffNo,final String posNo,final String cmd,
            boolean give, String deskNo, String deskName, String num, String pwd, String operate) {
        String command = CommandFactory.getDeskDiscountCommand(context, posNo, cmd, localURL, staffNo, deskNo, deskName, num, pwd, give, operate).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, showDialog, localURL, command, "DeskDiscount", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isFromCache, String resultContent) {
                ApiResult result = new ApiResult();
                result.parseResult(resultContent);
                resultCallback.giveDiscountOnTableBillCallback(result.isSuccess(), result.getReturnMsg(), result);
            }

            @Override
            public void onFailure(Call call, Response response, String content, Exception ex) {
                resultCallback.giveDiscountOnTableBillCallback(false, content, null);
            }

        }, DebugConfig.PrintCommand);
    }

    /**
     * Sends a single desk number, and the reply is forwarded as an ApiResult with no list parsed
     * from it.
     */
    @Override
    public void cancelTable(final boolean showDialog,String localURL,final String staffNo,final String posNo,final String cmd,String
            deskNo) {
        String command = CommandFactory.getCancelDeskCommand(this.context, posNo, cmd, localURL, staffNo, deskNo).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, showDialog, localURL, command, "CancelDesk", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isFromCache, String resultContent) {
                ApiResult result = new ApiResult();
                result.parseResult(resultContent);
                resultCallback.cancelTableCallback(result.isSuccess(), result.getReturnMsg(), result);
            }

            @Override
            public void onFailure(Call call, Response response, String content, Exception ex) {
                resultCallback.cancelTableCallback(false, content, null);
            }

        }, DebugConfig.PrintCommand);
    }

    /**
     * btnName is forwarded to getEditDeskCommand together with the desk number; nothing is parsed
     * from the reply beyond ApiResult.
     */
    @Override
    public void editTable(final boolean showDialog,String localURL,final String staffNo,final String posNo,final String cmd,String deskNo, String btnName) {
        String command = CommandFactory.getEditDeskCommand(this.context,posNo,cmd,localURL,staffNo, deskNo, btnName).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, showDialog, localURL, command, "EditDesk", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isFromCache, String resultContent) {
                ApiResult result = new ApiResult();
                result.parseResult(resultContent);
                resultCallback.editTableCallback(result.isSuccess(), result.getReturnMsg(), result);
            }

            @Override
            public void onFailure(Call call, Response response, String content, Exception ex) {
                resultCallback.editTableCallback(false, content, null);
            }

        }, DebugConfig.PrintCommand);
    }
    /**
     * billNo, guestNo and pwd are forwarded unchanged. Any returned data stays inside the
     * ApiResult, since no list is parsed here.
     */
    @Override
    public void returnTableFood(final boolean showDialog,String localURL,final String staffNo,final String posNo,final String cmd,
            String deskNo, String deskName, String billNo, String guestNo, String pwd) {
        String command = CommandFactory.getReturnFoodCommand(this.context, posNo,cmd,localURL,staffNo, deskNo, deskName, billNo, guestNo,
                pwd).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, showDialog, localURL, command, "ReturnFood", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isFromCache, String resultContent) {
                ApiResult result = new ApiResult();
                result.parseResult(resultContent);
                resultCallback.returnTableFoodCallback(result.isSuccess(), result.getReturnMsg(), result);
            }

            @Override
            public void onFailure(Call call, Response response, String content, Exception ex) {
                resultCallback.returnTableFoodCallback(false, content, null);
            }

        }, DebugConfig.PrintCommand);
    }

    /**
     * Addresses the whole desk by desk alone. hurryTableFoodCat adds catName and hurryTableFood
     * adds goodsCode to the same kind of request.
     */
    @Override
    public void hurryTable(final boolean showDialog,String localURL,final String staffNo,final String posNo,final String cmd,
            String desk) {
        String command = CommandFactory.getDeskHurryCommand(this.context, posNo,cmd,localURL,staffNo, desk).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, showDialog, localURL, command, "DeskHurry", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isFromCache, String resultContent) {
                ApiResult result = new ApiResult();
                result.parseResult(resultContent);
                resultCallback.hurryTableCallback(result.isSuccess(), result.getReturnMsg(), result);
            }

            @Override
            public void onFailure(Call call, Response response, String content, Exception ex) {
                resultCallback.hurryTableCallback(false, content, null);
            }

        }, DebugConfig.PrintCommand);
    }

    /**
     * Sends desk plus catName under the command name CatWakeUp; the matching hurry method differs
     * only in its factory method, command name and callback.
     */
    @Override
    public void wakeTableFoodCat(final boolean showDialog,String localURL,final String staffNo,final String posNo,final String cmd,
            String desk, String catName) {
        String command = CommandFactory.getCatWakeUpCommand(this.context, posNo,cmd,localURL,staffNo, desk, catName).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, showDialog, localURL, command, "CatWakeUp", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isFromCache, String resultContent) {
                ApiResult result = new ApiResult();
                result.parseResult(resultContent);
                resultCallback.wakeTableFoodCatCallback(result.isSuccess(), result.getReturnMsg(), result);
            }

            @Override
            public void onFailure(Call call, Response response, String content, Exception ex) {
                resultCallback.wakeTableFoodCatCallback(false, content, null);
            }

        }, DebugConfig.PrintCommand);
    }

    /**
     * Takes the same inputs as wakeTableFoodCat, but sends them as CatHurry and reports through
     * hurryTableFoodCatCallback.
     */
    @Override
    public void hurryTableFoodCat(final boolean showDialog,String localURL,final String staffNo,final String posNo,final String cmd,
            String desk, String catName) {
        String command = CommandFactory.getCatHurryCommand(this.context, posNo,cmd,localURL,staffNo, desk, catName).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, showDialog, localURL, command, "CatHurry", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isFromCache, String resultContent) {
                ApiResult result = new ApiResult();
                result.parseResult(resultContent);
                resultCallback.hurryTableFoodCatCallback(result.isSuccess(), result.getReturnMsg(), result);
            }

            @Override
            public void onFailure(Call call, Response response, String content, Exception ex) {
                resultCallback.hurryTableFoodCatCallback(false, content, null);
            }

        }, DebugConfig.PrintCommand);
    }

    /**
     * Targets one item on the given desk by goodsCode and sends it under the command name
     * FoodWakeUp.
     */
    @Override
    public void wakeTableFood(final boolean showDialog,String localURL,final String staffNo,final String posNo,final String cmd,
            String desk, String goodsCode) {
        String command = CommandFactory.getFoodWakeUpCommand(this.context, posNo,cmd,localURL,staffNo, desk, goodsCode).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, showDialog, localURL, command, "FoodWakeUp", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isFromCache, String resultContent) {
                ApiResult result = new ApiResult();
                result.parseResult(resultContent);
                resultCallback.wakeTableFoodCallback(result.isSuccess(), result.getReturnMsg(), result);
            }

            @Override
            public void onFailure(Call call, Response response, String content, Exception ex) {
                resultCallback.wakeTableFoodCallback(false, content, null);
            }

        }, DebugConfig.PrintCommand);
    }

    /**
     * Takes the same inputs as wakeTableFood, but sends them as FoodHurry and reports through
     * hurryTableFoodCallback.
     */
    @Override
    public void hurryTableFood(final boolean showDialog,String localURL,final String staffNo,final String posNo,final String cmd,
            String desk, String goodsCode) {
        String command = CommandFactory.getFoodHurryCommand(this.context, posNo,cmd,localURL,staffNo, desk, goodsCode).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, showDialog, localURL, command, "FoodHurry", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isFromCache, String resultContent) {
                ApiResult result = new ApiResult();
                result.parseResult(resultContent);
                resultCallback.hurryTableFoodCallback(result.isSuccess(), result.getReturnMsg(), result);
            }

            @Override
            public void onFailure(Call call, Response response, String content, Exception ex) {
                resultCallback.hurryTableFoodCallback(false, content, null);
            }

        }, DebugConfig.PrintCommand);
    }

    /**
     * Desk-level counterpart of the wake methods above, sent with no catName or goodsCode.
     */
    @Override
    public void wakeTable(final boolean showDialog,String localURL,final String staffNo,final String posNo,final String cmd,String
            desk) {
        String command = CommandFactory.getDeskWakeUpCommand(this.context, posNo,cmd,localURL,staffNo, desk).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, showDialog, localURL, command, "DeskWakeUp", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isFromCache, String resultContent) {
                ApiResult result = new ApiResult();
                result.parseResult(resultContent);
                resultCallback.wakeTableCallback(result.isSuccess(), result.getReturnMsg(), result);
            }

            @Override
            public void onFailure(Call call, Response response, String content, Exception ex) {
                resultCallback.wakeTableCallback(false, content, null);
            }

        }, DebugConfig.PrintCommand);
    }

    /**
     * qty is passed as given, with no parsing or range check in this method; tableName travels
     * with tableNo and goodsCode.
     */
    @Override
    public void confirmTableFoodQty(final boolean showDialog,String localURL,final String staffNo,final String posNo,final String cmd,
                                    String tableNo, String tableName,String goodsCode,String qty) {
        String command = CommandFactory.getConfirmQtyCommand(this.context, posNo,cmd,localURL,staffNo, tableNo, tableName,goodsCode, qty).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, showDialog, localURL, command, "ConfirmQty", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isFromCache, String resultContent) {
                ApiResult result = new ApiResult();
                result.parseResult(resultContent);
                resultCallback.confirmTableFoodQtyCallback(result.isSuccess(), result.getReturnMsg(), result);
            }

            @Override
            public void onFailure(Call call, Response response, String content, Exception ex) {
                resultCallback.confirmTableFoodQtyCallback(false, content, null);
            }

        }, DebugConfig.PrintCommand);
    }

    /**
     * No CommandFactory call is made here: xmlData is sent as the complete command body under the
     * name PayDesk. tag is never sent; it is only handed back in the callback so that the caller
     * can match the reply to its request.
     */
    @Override
    public void sendPayInfoXmlToClient(final boolean showDialog,String localURL,
            String xmlData, final Object tag) {
        HttpClient.sendWanTelvebexHttpServerCommand(this, showDialog, localURL, xmlData, "PayDesk", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isFromCache, String resultContent) {
                ApiResult result = new ApiResult();
                result.parseResult(resultContent);
                // The reply is parsed twice, first plainly and then again with
                // payInfo.returnFields. The result that payInfo.parse receives was therefore last
                // filled using those fields.
                PayInfo payInfo=new PayInfo();
                result.parseResult(resultContent,payInfo.returnFields);
                // payInfo is filled only on success, but the callback gets the object either way.
                // On server failure it is an unfilled PayInfo, not null; only a transport failure
                // passes null for it.
                if(result.isSuccess()){
                    payInfo.parse(result);
                }
                resultCallback.sendPayInfoXmlToClientCallback(result.isSuccess(), result.getReturnMsg(), tag, result,payInfo);
            }

            @Override
            public void onFailure(Call call, Response response, String content, Exception ex) {
                resultCallback.sendPayInfoXmlToClientCallback(false, content, tag, null,null);
            }

        }, DebugConfig.PrintCommand);
    }

    /**
     * Shares the PayDesk command name with sendPayInfoXmlToClient, but builds its command from the
     * pay fields and returns only an ApiResult, with no PayInfo. isTail and isComboPay are
     * forwarded to the factory, and tag is echoed unchanged in both callbacks.
     */
    @Override
    public void checkClientPayInfo(final boolean showDialog,String localURL,final String staffNo,final String posNo,final String cmd,
            String deskNo, String guestNum, String payAmount, String disAmount, String payId,
            boolean isTail, boolean isComboPay, final Object tag) {
        String command = CommandFactory.getCheckPayInfoCommand(this.context,posNo, cmd,localURL,staffNo, deskNo, guestNum, payAmount, disAmount, payId,
                isTail, isComboPay).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, showDialog, localURL, command, "PayDesk", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isFromCache, String resultContent) {
                ApiResult result = new ApiResult();
                result.parseResult(resultContent);
                resultCallback.checkClientPayInfoCallback(result.isSuccess(), result.getReturnMsg(), tag, result);
            }

            @Override
            public void onFailure(Call call, Response response, String content, Exception ex) {
                resultCallback.checkClientPayInfoCallback(false, content, tag, null);
            }

        }, DebugConfig.PrintCommand);
    }

    /**
     * Also covers the nested desk request of getAllRoomsAndTables, since that request uses
     * TablePresenter.this as its tag. The DAO and resultCallback are left in place.
     */
    @Override
    public void onDestroy() {
        // Cancels by the presenter as tag. openTable tags its request with the context.
        HttpClient.cancelRequest(this);
    }
}
