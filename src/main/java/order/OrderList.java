/*
 * Holds one table's order in progress: the top-level order rows, order-level tastes, table, waiter
 * and guest data, a print mode, and a temporary gift cart used while promotion gifts are being
 * chosen. The methods that add, resize or remove rows (mergeOrderFood, changeOrderSaleQty,
 * decreaseOneSaleQtyByIndex, deleteOrderFromOrderListBySameSignature) also update two running
 * quantity maps, one keyed by CurrCateNo and one by FoodNo. Order rows are matched by
 * getCompareSignature; gift-cart entries are matched by GiftCateNo or getCompareSignatureForGift.
 * A gift flow runs getOrderGiftList, then the preorder and temp-cart calls, then
 * addTmpGiftToOrderList. genPosServerOrderPack turns the state into one XML command and reuses a
 * lazily created flow number until finishOrderList resets it.
 */
package order;

import android.content.Context;

import com.telvebex.core.domain.CateWithFood;
import com.telvebex.core.domain.FoodCatInfo;
import com.telvebex.core.domain.FoodInfo;
import com.telvebex.core.domain.FoodItemSize;
import com.telvebex.core.domain.OrderPay;
import com.telvebex.core.domain.PosCashier;
import com.telvebex.core.domain.TasteInfo;
import com.telvebex.core.domain.coupon.DouyinCouponItem;
import com.telvebex.core.domain.coupon.MeituanCouponItem;
import com.telvebex.fwyzl.model.FoodGiftData;
import com.telvebex.fwyzl.model.GiftFood;
import com.telvebex.fwyzl.model.MarketingGiftFoodInfo;
import com.telvebex.fwyzl.model.MarketingGiftGroup;
import com.telvebex.fwyzl.model.MarketingGiftListItem;
import com.telvebex.fwyzl.saas.R;
import com.tencent.wcdb.core.Database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import e1.TradeNoGenerator;
import util.AppUtil;
import util.JsonUtil;
import util.NumberFormatUtil;
import util.StringUtils;

/**
 * 保存点餐或当前选中桌子订单的数据
 */
public class OrderList {
    /**
     * Sent as DeskNo and tested by checkTableNoIsEmpty. clearOrderList and saveOrderForGuaDan
     * leave it unchanged; finishOrderList sets it to StringUtils.emptyString().
     */
    private String tableNo;
    //是否锁台
    private boolean lockTable;
    //服务员ID
    private String waiterManId;
    //客人数
    private int cusCount;
    //具体的口味列表
    private final ArrayList tasteList = new ArrayList<>();
    //订单列表
    private final ArrayList orderList = new ArrayList<>();

    /**
     * 统计每个分类已点的数量
     */
    private final HashMap cateTotalSaleQty = new HashMap<>();
    /**
     * 统计每个单品已点的数量
     */
    private final HashMap foodTotalSaleQty = new HashMap<>();
    //出品状态：0机器出品，1等叫，2部出
    private int printMode = 0;

    /**
     * Filled by getOrGenTradeNo on the first genPosServerOrderPack call and reused as both FlowNo
     * and UniqueFlowNo on later calls, so a resubmitted order carries the same number;
     * finishOrderList resets it.
     */
    private String uniqueFlowNo;

    //存放点餐时临时选中的礼品明细数据
    private final ArrayList tmpGiftOrderList = new ArrayList<>();
    //点餐前，设置预点的商品
    private FoodInfo preOrderFood;
    //点餐前，设置预点的套餐
    private FoodInfo preOrderSuitFood;
    //礼品数据
    private MarketingGiftFoodInfo marketingGiftFoodInfo;
    //当前选中礼品的数据（用于显示礼品列表）
    private FoodGiftData foodGiftData;

    //加入到预点的订单列表，保存订单明细
    //在加入购物车时，由于是加入同样的单品，数量做累加了
    public FoodInfo addPreOrderToOrderList() {
        // mergeOrderFood puts the preOrderFood object itself into the list when no row has its
        // signature. Giving each add a fresh preorder through cloneAndSetPreOrderFood keeps later
        // preorder edits off that row. Example: an existing row of 2 plus a preorder of 1 becomes
        // a row of 3.
        FoodInfo tmpOrderFood = mergeOrderFood(preOrderFood, false);

        // The result is the row now held in the list: either the existing row with the summed
        // quantity, or preOrderFood.
        return tmpOrderFood;
    }

    //将预点的商品加入到临时礼品购物车
    public void addPreOrderToTmpGiftOrderList() {
        //在这里替换相同礼品分类预点或赠送的商品
        //注：与订单中添加商品，数量是会累加不同，这里是直接替换
        int foundIndex = -1;

        // Matching by GiftCateNo keeps at most one cart entry per gift category. The stored
        // entry's GiftCateNo is dereferenced, so it must not be null.
        for (int i = 0; i < tmpGiftOrderList.size(); i++) {
            FoodInfo existFood = (FoodInfo) tmpGiftOrderList.get(i);
            if (existFood.GiftCateNo.equals(preOrderFood.GiftCateNo)) {
                foundIndex = i;
                break;
            }
        }

        // Remove-then-append moves a replacement to the end. Example: [A(cat1), B(cat2)] plus
        // C(cat1) gives [B, C]; A's quantity is discarded, not summed.
        if (foundIndex >= 0) {
            tmpGiftOrderList.remove(foundIndex);
        }

        //添加到新的位置
        tmpGiftOrderList.add(preOrderFood);
    }

    //将临时选中礼品列表加入到订单列表中
    public void addTmpGiftToOrderList(FoodGiftData foodGiftData) {
        //先将订单中已赠送的商品数量重置为"需赠送的商品数量*赠送份数"，后面再从临时礼品列表中添加
        for (FoodInfo existOrderFood : new ArrayList<FoodInfo>((ArrayList<FoodInfo>) orderList)) {
            // The loop runs over a copy because changeOrderSaleQty deletes a row whose new
            // quantity is 0 or less (for example when GiftNum is 0). Deleting from orderList
            // inside its own for-each would throw ConcurrentModificationException. Every gift row
            // is reset here, whatever its promotion sheet.
            if (existOrderFood.IsGiftFoodInfo) {
                // Example: GiftQty 1 and GiftNum 3 set the row to 3, and the two quantity maps
                // move by the difference.
                changeOrderSaleQty(existOrderFood, existOrderFood.GiftQty * foodGiftData.GiftNum);
            }
        }

        //再将礼品购物车中的商品根据相同规则去重，只保留订单中一条记录
        for (FoodInfo tmpGiftFood : (ArrayList<FoodInfo>) tmpGiftOrderList) {
            //在订单中查找礼品购物车商品的限制分类中是否已有赠送商品，如果有的话，需要删除
            List<FoodInfo> existOrderFoodList = findGiftFoodsByPmCate(tmpGiftFood.GiftPmSheetNo, tmpGiftFood.GiftCateNo);
            // The cart entry gets the same GiftQty × GiftNum quantity before it is merged, so a
            // cart entry with GiftQty 2 and GiftNum 2 enters the order as 4.
            tmpGiftFood.SaleQty = tmpGiftFood.GiftQty * foodGiftData.GiftNum;
            // Rows of the same sheet and gift category are removed before any merge. Otherwise
            // mergeOrderFood could find an old row with an equal signature and add the new
            // quantity on top of it.
            for (FoodInfo existOrderFood : existOrderFoodList) {
                deleteOrderFromOrderListBySameSignature(existOrderFood);
            }
        }

        //加入到订单列表中去
        for (FoodInfo tmpGiftFood : (ArrayList<FoodInfo>) tmpGiftOrderList) {
            // Merging happens only after all deletions, so a later cart entry cannot hit a row
            // that an earlier pass was meant to remove.
            mergeOrderFood(tmpGiftFood, false);
        }

        // The cart entries are now rows in orderList (the same objects). Clearing the cart makes
        // the next gift selection start empty.
        tmpGiftOrderList.clear();
    }

    /**
     * 根据满赠条件重新设置订单中礼品的数量
     * @param foodGiftData  礼品条件信息
     * @param isDeleteWhenNumLessThanCondition 数量为0时是否删除礼品
     */
    public void changeGiftOrderInList(FoodGiftData foodGiftData, boolean isDeleteWhenNumLessThanCondition) {
        // Rows to delete are collected first and removed after the loop, because removing from
        // orderList during the for-each would break the iteration.
        List<FoodInfo> foodNeedDeleteList = new ArrayList<>();
        for (FoodInfo existOrderFood : (ArrayList<FoodInfo>) orderList) {
            if (existOrderFood.IsGiftFoodInfo) {
                //判断订单商品的满赠促销单是否与当前选中礼品的促销单一致，如果一致，则需要根据选中数量来更新商品的数量
                String cateGiftKey = existOrderFood.GiftPmSheetNo;
                // Skips gift rows with no sheet and rows from another promotion. MarketingGiftInfo
                // and its GiftCondition are dereferenced here, so the argument must carry both.
                if (cateGiftKey == null || !cateGiftKey.equals(foodGiftData.MarketingGiftInfo.GiftCondition.PmSheetNo))
                    continue;
                //在这里修改数量
                double changeQty = existOrderFood.GiftQty * foodGiftData.GiftNum;
                // Anything below 0.00001 counts as zero; GiftNum 0 always lands here. When
                // isDeleteWhenNumLessThanCondition is false, these rows keep their previous
                // quantity, because changeOrderSaleQty is not called for them.
                if (changeQty < 0.00001) {
                    //标记需删除
                    foodNeedDeleteList.add(existOrderFood);
                } else {
                    //否则仅仅修改订单中的数量
                    changeOrderSaleQty(existOrderFood, changeQty);
                }
            }
        }
        // Deletion goes through the signature lookup, so the maps are reduced by each deleted
        // row's current SaleQty.
        if(isDeleteWhenNumLessThanCondition) {
            //统一删除
            for (FoodInfo foodNeedDelete : foodNeedDeleteList) {
                deleteOrderFromOrderListBySameSignature(foodNeedDelete);
            }
        }
    }

    /**
     * Sets a row's quantity, shifts both quantity maps by (newQty − oldQty), and removes the row
     * once the new quantity is 0 or less. The return value is -1 when the quantity falls, 1 when
     * it rises and 0 when it is unchanged.
     */
    public int changeOrderSaleQty(FoodInfo orderFood, double newQty) {
        double oldQty = orderFood.SaleQty;
        int ret = 0;
        if (oldQty > newQty) {
            ret = -1;//数量减少
        } else if (oldQty < newQty) {
            ret = 1;//数量增加
        }

        //设置商品
        orderFood.SaleQty = newQty;

        //累计本分类商品总点餐数量
        Double catSaleQtyTmp = (Double) cateTotalSaleQty.get(orderFood.CurrCateNo);
        // With no entry yet, the map starts at the new quantity and nothing is subtracted.
        if (catSaleQtyTmp == null) {
            cateTotalSaleQty.put(orderFood.CurrCateNo, orderFood.SaleQty);
        } else {
            // Example: a category total of 5 with a row going from 3 to 1 becomes 5 − 3 + 1 = 3.
            // The result is clamped at 0.
            double currCatTotalSaleQty = catSaleQtyTmp.doubleValue() - oldQty + newQty;
            if (currCatTotalSaleQty < 0) currCatTotalSaleQty = 0;
            cateTotalSaleQty.put(orderFood.CurrCateNo, currCatTotalSaleQty);
        }

        //累计本商品点餐数量
        Double totalFoodSaleQtyTmp = (Double) foodTotalSaleQty.get(orderFood.FoodNo);
        // The food map follows the same rule as the category map, keyed by FoodNo.
        if (totalFoodSaleQtyTmp == null) {
            foodTotalSaleQty.put(orderFood.FoodNo, orderFood.SaleQty);
        } else {
            double currFoodTotaSaleQty = totalFoodSaleQtyTmp.doubleValue() - oldQty + newQty;
            if (currFoodTotaSaleQty < 0) currFoodTotaSaleQty = 0;
            foodTotalSaleQty.put(orderFood.FoodNo, currFoodTotaSaleQty);
        }

        //如果新数量是0，则直接删除掉
        if (newQty <= 0) {
            // The maps already reflect newQty. The delete then subtracts the row's SaleQty, which
            // is 0 for newQty 0, so the totals are not lowered twice.
            deleteOrderFromOrderListBySameSignature(orderFood);
        }

        return ret;
    }

    //判定购物车列表中是否存在加入的商品，如果存在则合并数量
    //仅是添加到订单列表中去
    private FoodInfo mergeOrderFood(FoodInfo orderFood, boolean fromGuaDan) {
        // findSameOrderFood searches from the end, so when several rows share a signature the last
        // one receives the quantity.
        FoodInfo orderFoodTmp = findSameOrderFood(orderFood);
        if (orderFoodTmp != null) {
            //直接累加数量
            orderFoodTmp.SaleQty = orderFoodTmp.SaleQty + orderFood.SaleQty;
        } else {
            // The object itself is stored, not a copy.
            orderList.add(orderFood);
            orderFoodTmp = orderFood;
        }

        //累计本分类商品总点餐数量
        Double catSaleQtyTmp = (Double) cateTotalSaleQty.get(orderFood.CurrCateNo);
        if (catSaleQtyTmp == null) {
            cateTotalSaleQty.put(orderFood.CurrCateNo, orderFood.SaleQty);
        } else {
            cateTotalSaleQty.put(orderFood.CurrCateNo, catSaleQtyTmp.doubleValue() + orderFood.SaleQty);
        }

        //累计本商品点餐数量
        Double totalFoodSaleQtyTmp = (Double) foodTotalSaleQty.get(orderFood.FoodNo);
        if (totalFoodSaleQtyTmp == null) {
            foodTotalSaleQty.put(orderFood.FoodNo, orderFood.SaleQty);
        } else {
            foodTotalSaleQty.put(orderFood.FoodNo, totalFoodSaleQtyTmp.doubleValue() + orderFood.SaleQty);
        }

        // The caller gets the row that holds the quantity, which may be a different object from
        // the one passed in.
        return orderFoodTmp;
    }

    /**
     * 检查购物车列表是否存在商品数据
     *
     * @return
     */
    public boolean checkHasOrderFood() {
        return !orderList.isEmpty();
    }

    /**
     * 是否存在0元时价商品信息
     *
     * @return
     */
    public boolean checkHasZeroPriceShiJia() {
        // Unlike getShiJiaFoodInfoWithZeroPrice, this check does not skip rows where isZeroPrice()
        // is true.
        boolean hasZeroPriceShiJiaFood = false;
        //不能有时价商品价格为0
        for (FoodInfo foodInfo : (ArrayList<FoodInfo>) orderList) {
            if (foodInfo.isShiJia()) {
                // The -1.0 fallback is below the 0.001 threshold, so a price that falls back is
                // flagged the same as a zero price.
                double salePrice = StringUtils.parseToDouble(foodInfo.SalePrice1, -1.0);
                if (salePrice < 0.001) {
                    hasZeroPriceShiJiaFood = true;
                    break;
                }
            }
        }
        return hasZeroPriceShiJiaFood;
    }

    //检查所有套菜商品中都存在明细
    public boolean checkSuitHasDetails() {
        // Returns false only when at least one IsSuit row has a null or empty SuitFoodList. An
        // order with no suit rows passes.
        boolean hasSuitFood = false;
        boolean hasDetails = true;
        for (FoodInfo foodInfo : (ArrayList<FoodInfo>) orderList) {
            if (!foodInfo.IsSuit) continue;

            hasSuitFood = true;
            if (foodInfo.SuitFoodList == null || foodInfo.SuitFoodList.isEmpty()) {
                hasDetails = false;
                break;
            }
        }

        //如果存在没有明细的套菜，则返回false
        if (hasSuitFood && !hasDetails) return false;

        return true;
    }

    /**
     * 桌号是否未填写
     *
     * @return
     */
    public boolean checkTableNoIsEmpty() {
        return StringUtils.isNullOrTrimEmpty(this.tableNo);
    }

    //检查是否有口味必选条件没有选择
    public String checkTasteRequireCondition() {
        // Checks rows in list order and returns the first message; null means every row passed.
        String errMsg = null;
        for (FoodInfo foodInfo : (ArrayList<FoodInfo>) orderList) {
            errMsg = checkTasteRequireCondition(foodInfo);
            if (errMsg != null) return errMsg;
        }

        return null;
    }

    /**
     * 清空订单数据
     */
    public void clearOrderList() {
        // Clears rows, maps, tastes and print mode, but keeps the table, waiter, guest count, lock
        // flag, flow number, gift cart and preorders. finishOrderList is the full reset.
        orderList.clear();
        cateTotalSaleQty.clear();
        foodTotalSaleQty.clear();
        tasteList.clear();
        printMode = 0;
    }

    public boolean clearOrderListWithoutCouponOrder() {
        ArrayList<FoodInfo> noCouponOrder = new ArrayList<>();
        // Non-coupon rows are collected first and deleted afterwards, so orderList is not changed
        // while it is being iterated.
        for (FoodInfo orderFood : (ArrayList<FoodInfo>) orderList) {
            if (orderFood.IsCouponFood) {
                continue;
            }
            noCouponOrder.add(orderFood);
        }

        // Reports whether any non-coupon row existed before removal, not whether the deletions
        // succeeded.
        boolean hasNoCouponOrder = noCouponOrder.isEmpty() ? false : true;

        for (FoodInfo tmpFood : noCouponOrder) {
            deleteOrderFromOrderListBySameSignature(tmpFood);
        }

        return hasNoCouponOrder;
    }

    public void clearTmpGiftOrderList() {
        tmpGiftOrderList.clear();
    }

    public void cloneAndSetPreOrderFood(FoodInfo foodInfo) {
        // fullClone keeps later changes to the preorder, such as merge quantities or gift setup,
        // off the caller's object.
        preOrderFood = foodInfo.fullClone();
    }

    //将购物车列表中，商品的小计金额汇总在一起
    public double computeOrderListTotalPrice() {
        // Sums computeSubTotalPrice over top-level rows only; suit details are not added
        // separately.
        double totalPrice = 0.0;
        for (int i = 0; i < orderList.size(); i++) {
            FoodInfo foodInfo = (FoodInfo) orderList.get(i);
            totalPrice += foodInfo.computeSubTotalPrice();
        }
        return totalPrice;
    }

    public String computeOrderListTotalPriceDesc() {
        // Formatted to two decimals for display.
        return NumberFormatUtil.formatNum(computeOrderListTotalPrice(), 2, false);
    }

    //订单中里面的数量减1
    public void decreaseOneSaleQtyByIndex(int position) {
        // get throws IndexOutOfBoundsException for a bad position, so the null check only covers a
        // null element stored in the list.
        FoodInfo orderFood = (FoodInfo) orderList.get(position);
        if (orderFood == null) return;

        double newSaleQty = orderFood.SaleQty - 1.0;
        // Example: SaleQty 3 becomes 2; SaleQty 1 becomes 0 and the row is removed by index,
        // before the maps are touched.
        if (newSaleQty <= 0) {
            orderList.remove(position);
        } else {
            orderFood.SaleQty = newSaleQty;
        }

        //累计本分类商品总点餐数量
        Double catSaleQtyTmp = (Double) cateTotalSaleQty.get(orderFood.CurrCateNo);
        // Both maps drop by exactly 1, clamped at 0. A missing entry is left missing.
        if (catSaleQtyTmp != null) {
            double cateTotalSale = catSaleQtyTmp.doubleValue() - 1.0;
            if (cateTotalSale < 0) cateTotalSale = 0;
            cateTotalSaleQty.put(orderFood.CurrCateNo, cateTotalSale);
        }

        //累计本商品点餐数量
        Double totalFoodSaleQtyTmp = (Double) foodTotalSaleQty.get(orderFood.FoodNo);
        if (totalFoodSaleQtyTmp != null) {
            double foodTotalSale = totalFoodSaleQtyTmp.doubleValue() - 1.0;
            if (foodTotalSale < 0) foodTotalSale = 0;
            foodTotalSaleQty.put(orderFood.FoodNo, foodTotalSale);
        }
    }

    /**
     * 从订单列表中删除与当前商品签名一样的信息
     *
     * @param foodInfo
     * @return 返回被删除的对象
     */
    public FoodInfo deleteOrderFromOrderListBySameSignature(FoodInfo foodInfo) {
        // Searches from the front and removes only the first row with an equal signature, whereas
        // findSameOrderFood searches from the back.
        FoodInfo orderFoodTmp = null;
        int foundIndex = -1;
        for (int i = 0; i < orderList.size(); i++) {

            FoodInfo orderFoodInfoTmp = (FoodInfo) orderList.get(i);
            if (orderFoodInfoTmp.getCompareSignature().equals(foodInfo.getCompareSignature())) {
                foundIndex = i;
                orderFoodTmp = (FoodInfo) orderList.get(i);
                break;
            }
        }
        if (foundIndex >= 0) orderList.remove(foundIndex);

        //对订单中的数量做减法
        if (orderFoodTmp != null) {
            //累计本分类商品总点餐数量
            Double catSaleQtyTmp = (Double) cateTotalSaleQty.get(orderFoodTmp.CurrCateNo);
            // Subtracts the removed row's full SaleQty, clamped at 0. When nothing matched, the
            // maps are left untouched.
            if (catSaleQtyTmp != null) {
                double cateTotalSale = catSaleQtyTmp.doubleValue() - orderFoodTmp.SaleQty;
                if (cateTotalSale < 0) cateTotalSale = 0;
                cateTotalSaleQty.put(orderFoodTmp.CurrCateNo, cateTotalSale);
            }

            //累计本商品点餐数量
            Double totalFoodSaleQtyTmp = (Double) foodTotalSaleQty.get(orderFoodTmp.FoodNo);
            if (totalFoodSaleQtyTmp != null) {
                double foodTotalSale = totalFoodSaleQtyTmp.doubleValue() - orderFoodTmp.SaleQty;
                if (foodTotalSale < 0) foodTotalSale = 0;
                foodTotalSaleQty.put(orderFoodTmp.FoodNo, foodTotalSale);
            }
        }

        // Returns the removed row, or null when no signature matched.
        return orderFoodTmp;
    }

    /**
     * 从订单中查找第一条与指定商品编号一致的行索引数据
     *
     * @param foodNo 商品编号
     * @param isNeedIgnoreGiftFoodData 是否需要排除礼品
     * @return
     */
    public int findIndexInOrderListByMatchFirstSameFoodNo(String foodNo, boolean isNeedIgnoreGiftFoodData) {
        // Scans from the end, so the highest matching index is returned. With
        // isNeedIgnoreGiftFoodData true, gift rows are passed over; -1 means no match.
        for (int i = orderList.size() - 1; i >= 0; i--) {
            FoodInfo orderFoodTmp = (FoodInfo) orderList.get(i);
            if (foodNo.equals(orderFoodTmp.FoodNo)) {
                if(!isNeedIgnoreGiftFoodData || !orderFoodTmp.IsGiftFoodInfo)
                return i;
            }
        }

        return -1;
    }

    /**
     * 结束当前订单，清空订单相关数据
     */
    public void finishOrderList() {
        // Full reset: everything clearOrderList clears, plus table, lock flag, waiter, guest count
        // and flow number, so the next pack gets a new trade number. The gift cart, preorders and
        // gift data are kept.
        orderList.clear();
        cateTotalSaleQty.clear();
        foodTotalSaleQty.clear();
        tableNo = StringUtils.emptyString();
        lockTable = false;
        waiterManId = StringUtils.emptyString();
        cusCount = 0;
        printMode = 0;
        tasteList.clear();

        uniqueFlowNo = StringUtils.emptyString();

        //通知完成订单信息了，通知底层清除数据
        PayFlowManager.getDefaultManager().orderFinished();
    }

    //订单列表中是否存在指定商品编号的商品
    public boolean foodNoExistInOrderListForAdd(String foodNo) {
        // Compares FoodNo only, so gift and coupon rows also count as present.
        boolean find = false;

        for (int i = orderList.size() - 1; i >= 0; i--) {
            FoodInfo orderFoodTmp = (FoodInfo) orderList.get(i);
            if (orderFoodTmp.FoodNo.equals(foodNo)) {
                find = true;
                break;
            }
        }

        return find;
    }

    //保存当前订单数据为JSON
    public String genOrderListJsonStr() {
        // Only the rows are serialized; tastes, table and gift state are not included.
        String json = JsonUtil.defaultInstance().toJson(orderList);
        return json;
    }

    //生成提交到服务器的点餐xml字符串
    public String genPosServerOrderPack(String dbName, String authPass, String userID, String userPass, String orderTypeNo, String custName, String custAddr, String custRemark, String bookPersonsNo, String bookTime, boolean onlyCheck, boolean isQuickMode, List<OrderPay> orderPayList, boolean isNeedResultDataList, String autoPrtBillReportStyle, String printDriverName, Context context) {
        // Builds the command as header elements, a sign element, OrderDetail rows, OrderPay rows,
        // then the customer fields. Element values and attribute values go through escapeXml. The
        // OrderDetail pass writes ItemSeq onto each row, and the coupon pay rows built afterwards
        // read it.
        StringBuilder orderBuilder = new StringBuilder();

        //先获取一个订单流水号
        String flowNo = getOrGenTradeNo(dbName);
        // The same device serial fills the DevSerial element and the signed map, so the two agree.
        String devserial = AppUtil.getUniqueNo(context);
        String charset = "gb2312";
        // The declared encoding comes from the charset variable, which is also sent as the CharSet
        // element.
        orderBuilder.append("<?xml version=\"1.0\" encoding=\"" + charset + "\"?>");

        String cmdName = "ClientCommand";
        orderBuilder.append("<" + cmdName + ">");
        appendXmlElement(orderBuilder, "Ver", "20150908");
        appendXmlElement(orderBuilder, "CharSet", charset);
        appendXmlElement(orderBuilder, "DevType", "FwzlApp");
        appendXmlElement(orderBuilder, "DevSerial", devserial);
        appendXmlElement(orderBuilder, "wxOpenId", StringUtils.emptyString());
        // The same flowNo is sent as FlowNo here and as UniqueFlowNo below.
        appendXmlElement(orderBuilder, "FlowNo", flowNo);
        appendXmlElement(orderBuilder, "DogNo", dbName);
        appendXmlElement(orderBuilder, "DcAuthPass", authPass);
        appendXmlElement(orderBuilder, "fwAuthPass", authPass);
        appendXmlElement(orderBuilder, "UserID", userID);
        appendXmlElement(orderBuilder, "UserPass", userPass);
        appendXmlElement(orderBuilder, "CheckOnly", onlyCheck ? "Y" : "N");
        appendXmlElement(orderBuilder, "OrderPackStyle", "1");
        appendXmlElement(orderBuilder, "PosNo", dbName);
        appendXmlElement(orderBuilder, "CashierID", StringUtils.emptyString());
        appendXmlElement(orderBuilder, "Command", "wxOrderPack");
        appendXmlElement(orderBuilder, "DeskNo", tableNo);
        appendXmlElement(orderBuilder, "WaiterMan", waiterManId);
        appendXmlElement(orderBuilder, "CustCount", cusCount + "");
        // Order tastes are split by their manual flag into two elements, using
        // getTasteOrderPackString(false) and getTasteOrderPackString(true).
        appendXmlElement(orderBuilder, "OrdRemarkDef", getTasteOrderPackString(false));
        appendXmlElement(orderBuilder, "OrdRemarkManual", getTasteOrderPackString(true));
        appendXmlElement(orderBuilder, "UniqueFlowNo", flowNo);
        appendXmlElement(orderBuilder, "QuickMode", !isQuickMode ? "N" : "Y");
        appendXmlElement(orderBuilder, "AutoPrtBillReport", StringUtils.notNullString(autoPrtBillReportStyle, "N"));
        // When isNeedResultDataList is set, the NeedResultDataList marker replaces the printer
        // driver name.
        appendXmlElement(orderBuilder, "PrintDriverName", isNeedResultDataList ? "NeedResultDataList" : printDriverName);

        //开始加入签名数据
        TreeMap<String, String> signMap = new TreeMap<>();
        // A TreeMap keeps its keys sorted, so genSign receives Command, DevSerial, UserID,
        // UserPass in that order whatever the put order.
        signMap.put("DevSerial", devserial);
        signMap.put("Command", "wxOrderPack");
        signMap.put("UserID", StringUtils.notNullString(userID));
        signMap.put("UserPass", StringUtils.notNullString(userPass));

        //加入数字签名
        String mySkey = "YOUR_SIGN_KEY";
        // The signature covers only these four entries plus the "&skey=" suffix built from mySkey;
        // other fields are not part of it.
        String mySign = AppUtil.genSign(signMap, "&skey=" + mySkey);
        appendXmlElement(orderBuilder, "ClientSign", mySign);

        //订单明细
        orderBuilder.append("<OrderDetail>");
        // Numbering example: a suit row with two details gets ItemSeq 1 and SuitIndex 0, its
        // details get 2 and 3 with SuitIndex 1, and the next plain row gets 4.
        if (!orderList.isEmpty()) {
            int cusItemSeq = 0;
            for (FoodInfo orderFood : (ArrayList<FoodInfo>) orderList) {
                // The pre-increment makes the main row's number, which its details then use as
                // their SuitIndex.
                String suitMainSeq = "" + (++cusItemSeq);
                //生成普通商品或套餐明细
                appendOrderDataXml(orderBuilder, orderFood.SuitNo, orderFood, suitMainSeq, "0", "" + orderFood.SaleQty, orderFood.FoodNo, orderFood.isZeroPrice() ? "0" : orderFood.SalePrice1);

                //生成套餐的商品明细数据
                ArrayList<FoodInfo> suitFoodList = orderFood.SuitFoodList;
                //生成套菜明细
                if (suitFoodList != null && !suitFoodList.isEmpty()) {
                    // For a detail line, the SuitNo attribute is the parent's FoodNo; for a main
                    // row it is the row's own SuitNo.
                    for (FoodInfo suitFoodInfo : suitFoodList) {
                        if (suitFoodInfo.isGroup()) {
                            ArrayList<FoodInfo> suitGroupFoodList = suitFoodInfo.SuitFoodChangeList;
                            if (suitGroupFoodList != null && !suitGroupFoodList.isEmpty()) {
                                for (FoodInfo tmpSuitGroupFood : suitGroupFoodList) {
                                    // Group choices below 0.00001 are skipped and take no sequence
                                    // number.
                                    if (tmpSuitGroupFood.SuitGroupSaleQty < 0.00001) continue;

                                    cusItemSeq++;

                                    // Quantity = parent SaleQty × FoodQtyInSuit ×
                                    // SuitGroupSaleQty; 2 × 1 × 3 is written as "6.0", since a
                                    // double is concatenated. The price is ChangeAmt, or "0" for
                                    // zero-price items.
                                    appendOrderDataXml(orderBuilder, orderFood.FoodNo, tmpSuitGroupFood, "" + cusItemSeq, suitMainSeq, "" + (orderFood.SaleQty * tmpSuitGroupFood.FoodQtyInSuit * tmpSuitGroupFood.SuitGroupSaleQty), StringUtils.emptyString(), tmpSuitGroupFood.isZeroPrice() ? "0" : ("" + tmpSuitGroupFood.ChangeAmt));
                                }
                            }
                        } else {
                            cusItemSeq++;
                            // Fixed details use parent SaleQty × FoodQtyInSuit, send OrgFoodNo as
                            // the bought number, and use ChangeAmt as the price unless the item is
                            // zero-price.
                            appendOrderDataXml(orderBuilder, orderFood.FoodNo, suitFoodInfo, "" + cusItemSeq, suitMainSeq, "" + (orderFood.SaleQty * suitFoodInfo.FoodQtyInSuit), suitFoodInfo.OrgFoodNo, suitFoodInfo.isZeroPrice() ? "0" : ("" + suitFoodInfo.ChangeAmt));
                        }
                    }
                }
            }
        }
        orderBuilder.append("</OrderDetail>");

        //生成抵扣券明细
        List<OrderPay> couponOrderPayList = new ArrayList<>();
        // Must run after OrderDetail, because each OrderPay takes ItemSeq from the row that
        // appendOrderDataXml has just numbered.
        if (!orderList.isEmpty()) {
            for (FoodInfo orderFood : (ArrayList<FoodInfo>) orderList) {
                if (orderFood.IsCouponFood) {
                    List<DouyinCouponItem> dyCouponItemList = orderFood.DyCouponList;
                    if (dyCouponItemList != null && !dyCouponItemList.isEmpty()) {
                        for (DouyinCouponItem dyCouponItem : dyCouponItemList) {

                            // One "DY" pay row per coupon item. PayAmt comes from marketPrice and
                            // BuyPrice from payAmount, both at two decimals.
                            OrderPay dyOrderPay = new OrderPay();
                            dyOrderPay.PayNo = "DY";
                            dyOrderPay.PayAmt = NumberFormatUtil.formatNum(dyCouponItem.marketPrice, 2, false);
                            dyOrderPay.BuyPrice = NumberFormatUtil.formatNum(dyCouponItem.payAmount, 2, false);
                            dyOrderPay.FoodNo = orderFood.FoodNo;
                            dyOrderPay.ItemSeq = orderFood.ItemSeq;
                            dyOrderPay.ChangeAmt = StringUtils.emptyString();
                            // The card number joins the two ids with "|", for example "v1|c1".
                            dyOrderPay.PayCardNo = String.format("%s|%s", dyCouponItem.verifyId, dyCouponItem.certificateId);
                            dyOrderPay.DiscAmt = StringUtils.emptyString();
                            dyOrderPay.PayMbName = StringUtils.emptyString();
                            dyOrderPay.PayMbMobile = StringUtils.emptyString();
                            dyOrderPay.PayMbLeftAmt = StringUtils.emptyString();
                            dyOrderPay.PayMbLeftScore = StringUtils.emptyString();

                            couponOrderPayList.add(dyOrderPay);

                        }
                    }

                    List<MeituanCouponItem> mtCouponItemList = orderFood.MtCouponList;
                    if (mtCouponItemList != null && !mtCouponItemList.isEmpty()) {
                        for (MeituanCouponItem mtCouponItem : mtCouponItemList) {
                            OrderPay mtOrderPay = new OrderPay();
                            // One "MT" pay row per coupon item, with PayAmt from dealValue,
                            // BuyPrice from dealPrice and the coupon code as the card number.
                            mtOrderPay.PayNo = "MT";
                            mtOrderPay.PayAmt = NumberFormatUtil.formatNum(mtCouponItem.dealValue, 2, false);
                            mtOrderPay.BuyPrice = NumberFormatUtil.formatNum(mtCouponItem.dealPrice, 2, false);
                            mtOrderPay.FoodNo = orderFood.FoodNo;
                            mtOrderPay.ItemSeq = orderFood.ItemSeq;
                            mtOrderPay.ChangeAmt = StringUtils.emptyString();
                            mtOrderPay.PayCardNo = mtCouponItem.couponCode;
                            mtOrderPay.DiscAmt = StringUtils.emptyString();
                            mtOrderPay.PayMbName = StringUtils.emptyString();
                            mtOrderPay.PayMbMobile = StringUtils.emptyString();
                            mtOrderPay.PayMbLeftAmt = StringUtils.emptyString();
                            mtOrderPay.PayMbLeftScore = StringUtils.emptyString();

                            couponOrderPayList.add(mtOrderPay);
                        }
                    }
                }
            }
        }

        orderBuilder.append("<OrderPay>");
        if (!couponOrderPayList.isEmpty()) {
            // Coupon pays are written first; the caller's orderPayList is added only in quick mode
            // and only when it is non-null.
            for (OrderPay couponOrderPay : couponOrderPayList) {
                orderBuilder.append(couponOrderPay.formatToXmlOrderPayData());
            }
        }
        if (isQuickMode && orderPayList != null) {
            for (OrderPay orderPay : orderPayList) {
                orderBuilder.append(orderPay.formatToXmlOrderPayData());
            }
        }
        orderBuilder.append("</OrderPay>");

        // The customer fields come after OrderPay.
        appendXmlElement(orderBuilder, "wxOrderType", orderTypeNo);
        appendXmlElement(orderBuilder, "wxCustName", custName);
        appendXmlElement(orderBuilder, "wxCustAddr", custAddr);
        appendXmlElement(orderBuilder, "wxCustRemark", custRemark);
        appendXmlElement(orderBuilder, "wxBookPersons", bookPersonsNo);
        appendXmlElement(orderBuilder, "wxBookTime", bookTime);

        orderBuilder.append("</" + cmdName + ">");

        return orderBuilder.toString();
    }

    /**
     * 获取分类中已点商品的总数量
     *
     * @param cateNo
     * @return
     */
    public String getCateTotalSaleQtyDesc(String cateNo) {
        //累计本分类商品总点餐数量
        Double catSaleQtyTmp = (Double) cateTotalSaleQty.get(cateNo);
        // Returns an empty string for a category never touched, whereas getFoodTotalSaleQtyDesc
        // returns "0".
        if (catSaleQtyTmp == null) return StringUtils.emptyString();

        return NumberFormatUtil.formatNum(catSaleQtyTmp, 2, true);
    }

    /**
     * The list is new, but it holds the same row objects.
     */
    public ArrayList<FoodInfo> getCouponOrderList() {
        ArrayList<FoodInfo> couponFoodList = new ArrayList<>();
        for (FoodInfo orderFood : (ArrayList<FoodInfo>) orderList) {
            if (orderFood.IsCouponFood) couponFoodList.add(orderFood);
        }

        return couponFoodList;
    }

    public int getCusCount() {
        return cusCount;
    }

    //获取当前礼品数据
    public FoodGiftData getFoodGiftData() {
        return foodGiftData;
    }

    //获取商品点餐总数量
    public double getFoodTotalSaleQty(String itemNo) {

        //累计本商品点餐数量
        Double totalFoodSaleQtyTmp = (Double) foodTotalSaleQty.get(itemNo);
        // An unknown item reads as 0.0.
        if (totalFoodSaleQtyTmp == null) return 0.0;

        return totalFoodSaleQtyTmp;
    }

    /**
     * 获取商品已点的数量
     *
     * @param itemNo 商品编号
     * @return
     */
    public String getFoodTotalSaleQtyDesc(String itemNo) {
        //累计本商品点餐数量
        Double totalFoodSaleQtyTmp = (Double) foodTotalSaleQty.get(itemNo);
        if (totalFoodSaleQtyTmp == null) return "0";

        return NumberFormatUtil.formatNum(totalFoodSaleQtyTmp, 2, true);
    }

    //获取订单中在指定位置的商品列表数据
    public FoodInfo getOrderByIndex(int orderIndex) {
        // Throws IndexOutOfBoundsException for an index outside the list.
        return (FoodInfo) orderList.get(orderIndex);
    }

    /**
     * 获取订单礼品数据
     * @param context
     * @param pluNo 商品编号
     * @param orderFoodList 订单信息
     * @return
     */
    public FoodGiftData getOrderGiftList(Context context, String pluNo, List<FoodInfo> orderFoodList) {
        // Returns null when gift data, its GiftList or its GroupList is missing or empty. When
        // data exists but the threshold is not met, it returns a FoodGiftData with GiftNum 0.
        if (marketingGiftFoodInfo == null) {
            return null;
        }

        //准备当前选择商品的促销单
        if (marketingGiftFoodInfo.GiftList == null || marketingGiftFoodInfo.GiftList.isEmpty()) {
            return null;
        }

        if (marketingGiftFoodInfo.GroupList == null || marketingGiftFoodInfo.GroupList.isEmpty()) {
            return null;
        }

        List<MarketingGiftListItem> currPluGiftList = new ArrayList<>();
        MarketingGiftGroup currMarketingGiftGrp = null;
        // Takes the first group whose PluList holds pluNo and which has at least one gift sheet
        // whose DtlPluNo equals the group's GroupNo.
        for (MarketingGiftGroup giftGrp : marketingGiftFoodInfo.GroupList) {
            if (giftGrp.PluList.contains(pluNo)) {
                currMarketingGiftGrp = giftGrp;
                //查找商品校验明细方案
                currPluGiftList.clear();
                //找到对应的赠送方案Sheet数据
                for (MarketingGiftListItem giftItem : marketingGiftFoodInfo.GiftList) {

                    if (!giftItem.GiftCondition.DtlPluNo.equals(giftGrp.GroupNo)) continue;

                    currPluGiftList.add(giftItem);
                }

                //如果没有和分组对应的赠送方案，则继续查找下一个分组
                if (currPluGiftList.isEmpty()) {
                    // A group without sheets still sets currMarketingGiftGrp. The search goes on,
                    // and if no later group matches, the empty sheet list makes the method return
                    // null below.
                    continue;
                }

                //只要找到一个商品的赠送条件，就终止查找
                break;
            }
        }

        if (currPluGiftList.isEmpty() || currMarketingGiftGrp == null) return null;

        List<FoodInfo> currGiftDataList = new ArrayList<>();
        List<FoodInfo> orderDataList = new ArrayList<>();
        // Works on the list passed in, not on orderList. Gift rows are collected but not used in
        // the totals.
        for (FoodInfo foodInfo : orderFoodList) {
            if (foodInfo.IsGiftFoodInfo) currGiftDataList.add(foodInfo);
            else orderDataList.add(foodInfo);
        }

        double currTotalAmount = 0.0;
        double currTotalQty = 0.0;
        for (FoodInfo foodInfo : orderDataList) {
            // Rows marked IsZengsong and rows outside the group's PLUs do not count toward the
            // threshold.
            if (foodInfo.IsZengsong) continue;
            //判断是否在同一个分组中的商品
            if (!currMarketingGiftGrp.PluList.contains(foodInfo.FoodNo)) continue;
            currTotalQty += foodInfo.SaleQty;
            // An unparsable price falls back to 0.0. Example: price 30 × qty 3 adds 90.
            currTotalAmount += StringUtils.parseToDouble(foodInfo.SalePrice1, 0.0) * foodInfo.SaleQty;
        }

        // When several sheets match, the last one in GiftList order is used.
        MarketingGiftListItem giftSheet = currPluGiftList.get(currPluGiftList.size() - 1);
        //按不同的赠送筛选方式获取不同条件的统计数据
        int currGiftSalePackValue = 0;
        // "A" compares the amount and "Q" the quantity, and the division truncates. Example:
        // amount 250 with threshold 100 gives 2; qty 5 with threshold 2 gives 2. Any other SpStyle
        // gives 0.
        if ("A".equals(giftSheet.GiftCondition.SpStyle)) {
            if (currTotalAmount >= giftSheet.GiftCondition.SaleQty)
                currGiftSalePackValue = (int) (currTotalAmount / giftSheet.GiftCondition.SaleQty);
        } else if ("Q".equals(giftSheet.GiftCondition.SpStyle)) {
            if (currTotalQty >= giftSheet.GiftCondition.SaleQty)
                currGiftSalePackValue = (int) (currTotalQty / giftSheet.GiftCondition.SaleQty);
        }

        FoodGiftData foodGiftData = new FoodGiftData();
        foodGiftData.GiftNum = currGiftSalePackValue;
        foodGiftData.CanAutoAddToShoppingcart = true;
        foodGiftData.CatesWithFoods = new ArrayList<>();
        foodGiftData.MarketingGiftInfo = giftSheet;

        // Below the threshold the result has no categories and cannot be auto-added, but it still
        // carries the sheet.
        if (currGiftSalePackValue <= 0) {
            foodGiftData.GiftNum = 0;
            foodGiftData.CanAutoAddToShoppingcart = false;//无法自动直接添加到购物车
            return foodGiftData;
        }

        //填充礼品数据
        for (List<GiftFood> giftFoodList : giftSheet.GiftFoodList) {
            // Empty groups are skipped. Each other group becomes one category named "<gift menu
            // name>-<GrpID>" and keyed by the first gift's GrpID.
            if (giftFoodList.isEmpty()) continue;
            CateWithFood cateWithFood = new CateWithFood();
            cateWithFood.Name = String.format("%s-%s", context.getString(R.string.gift_menu_cat_name), giftFoodList.get(0).GrpID);
            cateWithFood.No = giftFoodList.get(0).GrpID;
            cateWithFood.isBigCate = false;
            cateWithFood.FoodList = new ArrayList<>();

            foodGiftData.CatesWithFoods.add(cateWithFood);

            for (GiftFood giftFood : giftFoodList) {
                //设置礼品商品数量等信息
                giftFood.RelatedFoodInfo.setupGiftFood(cateWithFood, giftFood.SoldQty, giftSheet.GiftCondition.PmSheetNo);
                // Auto-add stays true only if every gift food can simply increase its quantity and
                // each category holds a single food.
                if (!giftFood.RelatedFoodInfo.canSimpleIncreaseQty())
                    foodGiftData.CanAutoAddToShoppingcart = false;//不支持直接加入购物车，需要二次选择


                cateWithFood.FoodList.add(giftFood.RelatedFoodInfo);
            }

            if (cateWithFood.FoodList.size() > 1) {
                foodGiftData.CanAutoAddToShoppingcart = false;//不支持直接加入购物车，需要二次选择
            }
        }

        return foodGiftData;
    }

    /**
     * 获取订单商品总数量（不包括明细）
     *
     * @return
     */
    public double getOrderListTotalQty() {
        // Sums SaleQty of top-level rows, gift and coupon rows included; suit details are not
        // counted.
        double totalQty = 0.0;

        for (FoodInfo orderFood : (ArrayList<FoodInfo>) orderList) {
            totalQty += orderFood.SaleQty;
        }

        return totalQty;
    }

    public String getOrderListTotalQtyDesc() {
        return NumberFormatUtil.formatNum(getOrderListTotalQty(), 2, true);
    }

    //获取购物车列表中订单明细（包含套餐明细）和整单记录的新集合
    public ArrayList<FoodInfo> getOrderListWithDetails() {
        // A flat list of the same objects, each suit detail placed right after its parent. Group
        // choices appear only when SuitGroupSaleQty is above 0.
        ArrayList<FoodInfo> foodDetailList = new ArrayList<>();
        for (int i = 0; i < orderList.size(); i++) {
            FoodInfo foodInfo = (FoodInfo) orderList.get(i);
            foodDetailList.add(foodInfo);

            ArrayList<FoodInfo> suitFoodList = foodInfo.SuitFoodList;
            //生成套菜明细
            if (suitFoodList != null && !suitFoodList.isEmpty()) {
                for (FoodInfo suitFoodInfo : foodInfo.SuitFoodList) {
                    if (suitFoodInfo.isGroup()) {

                        ArrayList<FoodInfo> suitGroupFoodList = suitFoodInfo.SuitFoodChangeList;
                        if (suitGroupFoodList != null) {
                            for (FoodInfo suitGroupFoodInfo : suitGroupFoodList) {
                                if (suitGroupFoodInfo.SuitGroupSaleQty <= 0) continue;

                                foodDetailList.add(suitGroupFoodInfo);
                            }
                        }
                    } else {
                        foodDetailList.add(suitFoodInfo);
                    }
                }
            }
        }

        return foodDetailList;
    }

    /**
     * 获取购物车列表中订单明细（包含套餐明细）和整单记录的新集合，按分类分组，并按分类ClientIndex排序，每个分类前加入分类占位符
     *
     * @return
     */
    public ArrayList<FoodInfo> getOrderListWithDetailsGroupByCat() {
        // The categories are found by signature, not by map lookup, so two FoodCatInfo objects
        // with equal signatures share one list.
        HashMap<FoodCatInfo, ArrayList<FoodInfo>> catFoodMap = new HashMap<>();
        for (int i = 0; i < orderList.size(); i++) {
            FoodInfo foodInfo = (FoodInfo) orderList.get(i);

            FoodCatInfo orderCatInfo = foodInfo.getFoodCatInfo();
            //查找分类位置
            ArrayList<FoodInfo> catFoodList = findCatListBySignature(catFoodMap, orderCatInfo);
            // A new list is stored under the row's getFoodCatInfo() result.
            if (catFoodList == null) {
                catFoodList = new ArrayList<>();
                catFoodMap.put(foodInfo.getFoodCatInfo(), catFoodList);
            }

            // The parent row goes into its own category's list, and its suit details follow in the
            // same list, even if they belong to other categories.
            catFoodList.add(foodInfo);

            ArrayList<FoodInfo> suitFoodList = foodInfo.SuitFoodList;
            //生成套菜明细
            if (suitFoodList != null && !suitFoodList.isEmpty()) {
                for (FoodInfo suitFoodInfo : foodInfo.SuitFoodList) {
                    if (suitFoodInfo.isGroup()) {

                        ArrayList<FoodInfo> suitGroupFoodList = suitFoodInfo.SuitFoodChangeList;
                        if (suitGroupFoodList != null) {
                            for (FoodInfo suitGroupFoodInfo : suitGroupFoodList) {
                                if (suitGroupFoodInfo.SuitGroupSaleQty <= 0) continue;

                                catFoodList.add(suitGroupFoodInfo);
                            }
                        }
                    } else {
                        catFoodList.add(suitFoodInfo);
                    }
                }
            }
        }

        //获取分类数据，并排序
        List<FoodCatInfo> orderfoodCatInfos = new ArrayList<>(catFoodMap.keySet());
        //根据ClientIndex排序
        Collections.sort(orderfoodCatInfos, (lhs, rhs) -> compareCatByClientIndex(lhs, rhs));
        //生成新列表
        ArrayList<FoodInfo> foodDetailList = new ArrayList<>();
        // Collections.sort is stable, so categories with equal ClientIndex keep HashMap key-set
        // order, which is not specified.
        for (FoodCatInfo orderCat : orderfoodCatInfos) {
            //填充占位符号
            FoodInfo catPlaceHolder = new FoodInfo();
            // The placeholder carries the category number, name and index, and IsCatPlaceHolder
            // marks it. switchOrdersPrintStateInCat uses these placeholders as section boundaries.
            catPlaceHolder.CurrCateNo = orderCat.CatNo;
            catPlaceHolder.CurrCateName = orderCat.CatName;
            catPlaceHolder.CurrCateClientIndex = orderCat.ClientIndex;
            catPlaceHolder.IsCatPlaceHolder = true;
            //占位符加入列表
            foodDetailList.add(catPlaceHolder);

            //遍历添加数据
            ArrayList<FoodInfo> catFoodList = catFoodMap.get(orderCat);
            // The list comes from the same map, so it is expected to be present; a missing one
            // just leaves the placeholder alone.
            if (catFoodList == null) continue;

            foodDetailList.addAll(catFoodList);
        }
        return foodDetailList;
    }

    //获取订单列表
    public ArrayList<FoodInfo> getOrderListWithoutDetails() {
        // Returns a shallow copy: reordering it does not affect the order, but editing a row does.
        return new ArrayList<>(orderList);
    }

    //获取预点的商品
    public FoodInfo getPreOrderFood() {
        return preOrderFood;
    }

    //获取预点的套餐
    public FoodInfo getPreOrderSuitFood() {
        return preOrderSuitFood;
    }

    //获取时价金额为0的商品信息
    public FoodInfo getShiJiaFoodInfoWithZeroPrice() {
        // Unlike checkHasZeroPriceShiJia, rows where isZeroPrice() is true are skipped. Returns
        // the first remaining row priced below 0.001, or null.
        FoodInfo currFoodInfo = null;
        //不能有时价商品价格为0
        for (FoodInfo foodInfo : (ArrayList<FoodInfo>) orderList) {
            if (foodInfo.isZeroPrice()) continue;
            if (foodInfo.isShiJia()) {
                double salePrice = StringUtils.parseToDouble(foodInfo.SalePrice1, -1.0);
                if (salePrice < 0.001) {
                    currFoodInfo = foodInfo;
                    break;
                }
            }
        }
        return currFoodInfo;
    }

    /**
     * 获取没有明细的套餐数据名称
     *
     * @return
     */
    public String getSuitNameNotContainDetails() {
        // Returns the FoodName of the first suit with no details, or an empty string when every
        // suit has details.
        String suitName = StringUtils.emptyString();
        for (FoodInfo orderFood : (ArrayList<FoodInfo>) orderList) {
            if (!orderFood.IsSuit) continue;

            List<FoodInfo> subFoodList = orderFood.SuitFoodList;
            if (subFoodList == null || subFoodList.isEmpty()) {
                suitName = orderFood.FoodName;
                break;
            }
        }

        return suitName;
    }

    public String getTableNo() {
        return tableNo;
    }

    public ArrayList<TasteInfo> getTasteList() {
        // Returns the live list, so changes by callers reach the tastes that genPosServerOrderPack
        // sends.
        return tasteList;
    }

    //生成购物车口味到后台的数据格式
    public String getTasteOrderPackString(boolean isManual) {
        // Joins the selected tastes whose IsManual equals isManual. Example: two matching tastes
        // give "x,y" after the trailing comma is cut.
        String remarkStr = StringUtils.emptyString();
        ArrayList<TasteInfo> tastList = getTasteList();
        if (tastList == null || tastList.isEmpty()) return remarkStr;

        for (int i = 0; i < tastList.size(); i++) {
            TasteInfo tasteInfo = tastList.get(i);
            if (!tasteInfo.IsSelected || isManual != tasteInfo.IsManual) continue;

            remarkStr = remarkStr + tasteInfo.getOrderPackString() + ",";
        }

        // The loop adds a comma after every entry, so the last one is removed here.
        if (remarkStr.endsWith(",")) {
            remarkStr = remarkStr.substring(0, remarkStr.length() - 1);
        }

        return remarkStr;
    }

    public String getUniqueFlowNo() {
        return uniqueFlowNo;
    }

    public String getWaiterManId() {
        return waiterManId;
    }

    //是否是部出状态
    public boolean isBuChu() {
        // printMode 2 means isBuChu, 1 means isDengJiao, 0 means isJiQi; only switchPrintState and
        // the reset methods change it.
        return printMode == 2;
    }

    //是否是等叫状态
    public boolean isDengJiao() {
        return printMode == 1;
    }

    //当前消费是机器出品状态
    public boolean isJiQi() {
        return printMode == 0;
    }

    public boolean isLockTable() {
        return lockTable;
    }

    /**
     * 判断当前商品是否已经存在礼品购物车中
     * @param foodInfo
     * @return
     */
    public boolean isTmpGiftOrderListContainsOrder(FoodInfo foodInfo) {
        //礼品购物车中是否存在与当前商品相等的商品
        boolean contained = false;

        // Uses the gift signature, unlike addPreOrderToTmpGiftOrderList, which matches on
        // GiftCateNo.
        for (FoodInfo existFoodInfo : (ArrayList<FoodInfo>) tmpGiftOrderList) {
            if (existFoodInfo.getCompareSignatureForGift().equals(foodInfo.getCompareSignatureForGift())) {
                contained = true;
                break;
            }
        }

        return contained;
    }

    /**
     * 清除临时已选礼品列表的对象
     * @param foodInfo
     * @return
     */
    public boolean removeTmpGiftOrder(FoodInfo foodInfo) {
        // Removes only the first entry whose gift signature matches; returns true when one was
        // removed.
        boolean contained = false;

        int foundIndex = -1;
        for (int i = 0; i < tmpGiftOrderList.size(); i++) {
            if (((FoodInfo) tmpGiftOrderList.get(i)).getCompareSignatureForGift().equals(foodInfo.getCompareSignatureForGift())) {
                foundIndex = i;
                break;
            }
        }

        if (foundIndex >= 0) {
            tmpGiftOrderList.remove(foundIndex);
            contained = true;
        }

        return contained;
    }

    //恢复单据挂单数据（调入挂单）
    public void restoreOrderFromGuaDan(ArrayList<FoodInfo> tmpOrderList, ArrayList<TasteInfo> tmpTasteList) {
        // Starts from a cleared order, but keeps the table, waiter, guest count and flow number.
        clearOrderList();//先清空订单数据

        //恢复订单数据
        if (tmpOrderList != null && !tmpOrderList.isEmpty()) {
            for (FoodInfo fi : tmpOrderList) {
                // Restoring through mergeOrderFood rebuilds the quantity maps and folds saved rows
                // with equal signatures into one row.
                mergeOrderFood(fi, true);
            }
        }
        //恢复口味数据
        if (tmpTasteList != null && !tmpTasteList.isEmpty()) {
            // The saved taste objects are added to the live list as they are.
            tasteList.addAll(tmpTasteList);
        }
    }

    /**
     * 保存单据到挂单列表
     *
     * @param sqLiteDb
     */
    public void saveOrderForGuaDan(Database sqLiteDb) {
        // The total is saved as the text of a double, for example "25.0", next to the rows, tastes
        // and table number.
        OrderPackDao orderPackDao = new OrderPackDao(sqLiteDb);
        orderPackDao.saveOrderPack(orderList, tasteList, "" + computeOrderListTotalPrice(), tableNo);
        // The rows are cleared after saving, but the table number stays set.
        clearOrderList();
    }

    public void setCusCount(int cusCount) {
        this.cusCount = cusCount;
    }

    public void setFoodGiftData(FoodGiftData foodGiftData) {
        this.foodGiftData = foodGiftData;
    }

    public void setIsLockTable(boolean lockTable) {
        this.lockTable = lockTable;
    }

    /**
     * 设置满赠促销单赠送礼品信息，并填充礼品对应的商品信息
     *
     * @param data 从后台获取的赠品列表的信息
     * @param cateWithFoodList 菜单分类及商品列表
     */
    public void setMarketingGiftFoodInfo(MarketingGiftFoodInfo data, List<CateWithFood> cateWithFoodList) {
        //初始化本地数据
        for (MarketingGiftListItem giftFood : data.GiftList) {

            // Every GiftFood is linked to a menu food before the data is stored. data.GiftList and
            // each GiftFoodList must not be null.
            for (List<GiftFood> gifts : giftFood.GiftFoodList) {
                for (GiftFood gift : gifts) {

                    fillGiftFoodInfo(gift, cateWithFoodList);

                }
            }
        }

        // Only after the loop does getOrderGiftList use the new data.
        marketingGiftFoodInfo = data;
    }

    public void setPreOrderFood(FoodInfo preOrderFood) {
        this.preOrderFood = preOrderFood;
    }

    public void setPreOrderSuitFood(FoodInfo preOrderSuitFood) {
        this.preOrderSuitFood = preOrderSuitFood;
    }

    public void setTableNo(String tableNo) {
        this.tableNo = tableNo;
    }

    public void setWaiterManId(String waiterManId) {
        this.waiterManId = waiterManId;
    }

    //切换分类占位符的出品状态，并同步到该分类下的所有商品
    public void switchOrdersPrintStateInCat(ArrayList<FoodInfo> orderList, int cateIndex, boolean buChu) {
        // Index into the grouped display list from getOrderListWithDetailsGroupByCat; the call has
        // no effect unless that index holds a placeholder.
        FoodInfo catPlaceHolder = orderList.get(cateIndex);
        if (!catPlaceHolder.IsCatPlaceHolder) return;

        // The placeholder's new PrintState is then copied to the rows in its section.
        catPlaceHolder.switchPintState(buChu);
        // Example: [P1, a, b, P2, c] with cateIndex 0 updates a and b and stops at P2.
        for (int i = cateIndex + 1; i < orderList.size(); i++) {
            FoodInfo orderFoodInfo = orderList.get(i);
            if (orderFoodInfo.IsCatPlaceHolder) break;
            orderFoodInfo.PrintState = catPlaceHolder.PrintState;
        }
    }

    //做全部订单的出品状态切换，有部出权限时在自动、等叫、部出3个状态间切换，否则只在自动跟等叫间切换
    public void switchPrintState(PosCashier posUserAuth, ArrayList<FoodInfo> orderList) {
        // With the BuChu right the mode cycles 0→1→2→0; without it, 0→1→0.
        if (posUserAuth != null && posUserAuth.hasSetBuChuAuth()) {
            //可同时部出或等叫
            if (printMode == 0) {
                printMode = 1;//等叫
            } else if (printMode == 1) {
                printMode = 2;//部出
            } else if (printMode == 2) {
                printMode = 0;//自动
            }
        } else {
            //可等叫
            if (printMode == 0) {
                printMode = 1;//等叫
            } else if (printMode == 1) {
                // Without the right, mode 2 has no branch here and stays 2.
                printMode = 0;//自动
            }
        }

        // Only placeholders in the passed display list are set here; the order rows are set from
        // this.orderList below.
        for (FoodInfo orderFoodInfo : orderList) {
            if (orderFoodInfo.IsCatPlaceHolder) {
                orderFoodInfo.PrintState = printMode;
            }
        }

        for (FoodInfo orderFood : (ArrayList<FoodInfo>) this.orderList) {
            orderFood.PrintState = printMode;
            // Details are updated only for IsSuit rows with a detail list. Group entries update
            // every choice, including ones with quantity 0.
            if (!orderFood.IsSuit || orderFood.SuitFoodList == null) continue;

            for (FoodInfo suitFood : orderFood.SuitFoodList) {
                if (suitFood.isGroup()) {
                    ArrayList<FoodInfo> suitGroupFoodList = suitFood.SuitFoodChangeList;
                    if (suitGroupFoodList != null && !suitGroupFoodList.isEmpty()) {
                        for (FoodInfo tmpSuitGroupFood : suitGroupFoodList) {
                            tmpSuitGroupFood.PrintState = printMode;
                        }
                    }
                } else {
                    suitFood.PrintState = printMode;
                }
            }
        }
    }

    //判定哪一个商品在某一个属性中是必选，但是没有选择相应的口味明细
    //如果存在必选，但是没有选择的，则返回错误提示，并给出相应的分类名称
    public String checkTasteRequireCondition(FoodInfo foodInfo) {
        // The main food is checked first, then each suit detail; the first missing required taste
        // is reported.
        String errMsg = null;
        errMsg = getUnselectedRequiredTasteMsg(false, foodInfo);
        if (errMsg != null) return errMsg;

        //检查套菜/餐商品的口味选择
        ArrayList<FoodInfo> suitFoodList = foodInfo.SuitFoodList;
        //生成套菜明细
        if (suitFoodList == null || suitFoodList.isEmpty()) return null;

        for (FoodInfo suitFoodInfo : suitFoodList) {
            if (suitFoodInfo.isGroup()) {
                ArrayList<FoodInfo> suitGroupFoodList = suitFoodInfo.SuitFoodChangeList;
                if (suitGroupFoodList == null) continue;

                for (FoodInfo suitGroupFoodInfo : suitGroupFoodList) {
                    // Choices with SuitGroupSaleQty of 0 or less are not ordered, so their tastes
                    // are not checked.
                    if (suitGroupFoodInfo.SuitGroupSaleQty <= 0) continue;
                    String errMsgTmp = getUnselectedRequiredTasteMsg(true, suitGroupFoodInfo);
                    if (errMsgTmp != null) return errMsgTmp;

                }
            } else {
                String errMsgTmp = getUnselectedRequiredTasteMsg(true, suitFoodInfo);
                if (errMsgTmp != null) return errMsgTmp;
            }
        }

        return null;
    }

    //生成单条订单明细的xml数据，并记录明细的ItemSeq
    private void appendOrderDataXml(StringBuilder xmlStrBuilder, String orgFoodNo, FoodInfo currFoodInfo, String itemSeq, String suitCusItemSeq, String saleQty, String buyFoodNo, String buyFoodPrice) {
        // Writes one self-closing Data element. Each attribute value goes through escapeXml.
        xmlStrBuilder.append("<" + "Data");

        appendXmlAttribute(xmlStrBuilder, "ItemSeq", itemSeq);//Item序号
        // Writing ItemSeq back onto the object lets the coupon OrderPay rows refer to this line.
        currFoodInfo.ItemSeq = itemSeq;
        appendXmlAttribute(xmlStrBuilder, "foodNo", currFoodInfo.FoodNo);
        appendXmlAttribute(xmlStrBuilder, "foodName", currFoodInfo.FoodName);
        appendXmlAttribute(xmlStrBuilder, "FoodType", currFoodInfo.FoodType);
        appendXmlAttribute(xmlStrBuilder, "ItemSize", currFoodInfo.ItemSize);
        appendXmlAttribute(xmlStrBuilder, "SaleQty", saleQty);
        appendXmlAttribute(xmlStrBuilder, "SalePrice", buyFoodPrice);
        // The SuitNo attribute takes the orgFoodNo argument: the row's own SuitNo for a main row,
        // the parent's FoodNo for a detail.
        appendXmlAttribute(xmlStrBuilder, "SuitNo", orgFoodNo);//套餐明细时为所属套餐的商品编号
        appendXmlAttribute(xmlStrBuilder, "OrgFoodNo", buyFoodNo);
        appendXmlAttribute(xmlStrBuilder, "SuitIndex", suitCusItemSeq);

        appendXmlAttribute(xmlStrBuilder, "TasteDef", currFoodInfo.getTasteOrderPackString(false));//普通口味
        appendXmlAttribute(xmlStrBuilder, "TasteManual", currFoodInfo.getTasteOrderPackString(true));//手动输入口味
        appendXmlAttribute(xmlStrBuilder, "PrintState", "" + currFoodInfo.PrintState);//出品方案
        appendXmlAttribute(xmlStrBuilder, "TempFoodFlag", currFoodInfo.TempFoodFlag);
        appendXmlAttribute(xmlStrBuilder, "CurrpriceFlag", currFoodInfo.CurrPriceFlag);
        // Gift rows always send SellWay "C"; other rows send their SellWay, with "A" as the
        // fallback.
        if (currFoodInfo.IsGiftFoodInfo) {
            appendXmlAttribute(xmlStrBuilder, "SellWay", "C");//SellWay =C赠送
        } else {
            appendXmlAttribute(xmlStrBuilder, "SellWay", StringUtils.notNullString(currFoodInfo.SellWay, "A"));
        }
        appendXmlAttribute(xmlStrBuilder, "AuthID", currFoodInfo.AuthID);

        xmlStrBuilder.append(" />");
    }

    //加入指定的子元素到Xml中
    private void appendXmlElement(StringBuilder xmlStrBuilder, String tag, String tagVal) {
        // Text content is escaped, so a value such as "a<b" becomes "a&lt;b".
        xmlStrBuilder.append("<" + tag + ">");
        xmlStrBuilder.append(escapeXml(StringUtils.notNullString(tagVal)));
        xmlStrBuilder.append("</" + tag + ">");
    }

    //转义Xml中的特殊字符
    private static String escapeXml(String value) {
        // Replaces the five XML special characters; for example "A&B" becomes "A&amp;B". All other
        // characters pass through.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    //加入指定的Attr到Xml中
    private void appendXmlAttribute(StringBuilder xmlStrBuilder, String tag, String tagVal) {
        // Writes tag="value" with a leading space. A double quote inside the value becomes &quot;,
        // so the attribute stays closed.
        xmlStrBuilder.append(" ");
        xmlStrBuilder.append(tag);
        xmlStrBuilder.append("=");
        xmlStrBuilder.append('"');
        xmlStrBuilder.append(escapeXml(StringUtils.notNullString(tagVal)));
        xmlStrBuilder.append('"');
    }

    //根据分类签名查找hashmap中的分类数据列表
    private ArrayList<FoodInfo> findCatListBySignature(HashMap<FoodCatInfo, ArrayList<FoodInfo>> catFoodMap, FoodCatInfo orderCatInfo) {
        // A linear scan over the keys comparing getCompareSignature; null means the category has
        // no list yet.
        for (FoodCatInfo foodCate : catFoodMap.keySet()) {
            if (!foodCate.getCompareSignature().equals(orderCatInfo.getCompareSignature())) continue;

            return catFoodMap.get(foodCate);
        }

        return null;
    }

    //生成当前没有选口味的信息
    private String getUnselectedRequiredTasteMsg(boolean isSuit, FoodInfo orderFoodInfo) {
        // Each entry is one taste category of the food, keyed by a string from which
        // TasteInfo.getTasteCateNameFromKey reads the name.
        for (Map.Entry<String, List<TasteInfo>> bindTastes : orderFoodInfo.getBindOrSelectedTastes().entrySet()) {
            String tasteCateKey = bindTastes.getKey();
            List<TasteInfo> tasteCateList = bindTastes.getValue();
            if (tasteCateList == null || tasteCateList.isEmpty()) {
                continue;
            }

            //检查口味是否必选
            boolean isRequired = tasteCateList.get(0).IsRequired;
            // Whether a category is required is read from its first taste. A taste counts only
            // when it is selected and its SelectedQty is above 0.
            int selectedCount = 0;
            for (TasteInfo tasteInfo : tasteCateList) {
                if (tasteInfo.IsSelected && tasteInfo.SelectedQty > 0) {
                    selectedCount++;
                }
            }

            // Example message: "FoodName-CategoryName".
            if (isRequired && selectedCount == 0) {

                String requiedCateName = TasteInfo.getTasteCateNameFromKey(tasteCateKey);

                return String.format(Locale.CHINA, "%s-%s", orderFoodInfo.FoodName, requiedCateName);
            }
        }
        return null;
    }

    //查找相同签名的商品列表数据
    private FoodInfo findSameOrderFood(FoodInfo orderFood) {
        // Searches from the back, so with duplicate signatures the most recently added row is
        // returned.
        for (int i = orderList.size() - 1; i >= 0; i--) {
            FoodInfo orderFoodTmp = (FoodInfo) orderList.get(i);
            if (orderFoodTmp.getCompareSignature().equals(orderFood.getCompareSignature())) {
                FoodInfo findFoodInfo = (FoodInfo) orderList.get(i);
                return findFoodInfo;
            }
        }

        return null;
    }

    /**
     * 查找指定促销单号及分类的相关的礼品商品列表
     *
     * @param giftPmSheetNo
     * @param giftPmCatNo
     * @return
     */
    private List<FoodInfo> findGiftFoodsByPmCate(String giftPmSheetNo, String giftPmCatNo) {
        // Collects gift rows whose sheet and gift category both match; rows with either field null
        // are skipped.
        List<FoodInfo> existOrderFoodList = new ArrayList<>();

        //从订单列表中获取同一个促销单与分类相关的赠送的商品列表数据
        for (int i = orderList.size() - 1; i >= 0; i--) {
            FoodInfo orderFoodTmp = (FoodInfo) orderList.get(i);
            if (!orderFoodTmp.IsGiftFoodInfo) continue;
            if (orderFoodTmp.GiftPmSheetNo == null || orderFoodTmp.GiftCateNo == null)
                continue;

            if (!orderFoodTmp.GiftPmSheetNo.equals(giftPmSheetNo) || !orderFoodTmp.GiftCateNo.equals(giftPmCatNo))
                continue;

            //当分类ID和促销单号相同时，表示需要去除原来相同的商品信息，后面再重新设置新的商品信息
            existOrderFoodList.add((FoodInfo) orderList.get(i));
        }

        return existOrderFoodList;
    }

    //获取当前的订单流水号，如果没有，则直接新建一个
    private String getOrGenTradeNo(String dbName) {
        // A trade number is generated from dbName only when the stored one is null or blank.
        if (StringUtils.isNullOrTrimEmpty(uniqueFlowNo)) {
            uniqueFlowNo = TradeNoGenerator.genTradeNo(dbName);
        }
        return uniqueFlowNo;
    }

    //按分类ClientIndex比较
    private static int compareCatByClientIndex(FoodCatInfo lhs, FoodCatInfo rhs) {
        // Integer.compare orders by ClientIndex without the overflow that subtraction could cause.
        return Integer.compare(lhs.ClientIndex, rhs.ClientIndex);
    }

    //填充礼品商品信息
    private void fillGiftFoodInfo(GiftFood giftFood, List<CateWithFood> cateWithFoodList) {
        // With no menu data, the gift keeps whatever RelatedFoodInfo it already had.
        if (cateWithFoodList == null || cateWithFoodList.isEmpty()) {
            return;
        }

        for (CateWithFood cateWithFood : cateWithFoodList) {
            if (cateWithFood.FoodList == null || cateWithFood.FoodList.isEmpty()) {
                continue;
            }

            for (FoodInfo foodInfo : cateWithFood.FoodList) {
                // Takes the first food in a category whose FoodNo matches. A later category with
                // the same number overwrites the clone.
                if (!foodInfo.FoodNo.equals(giftFood.ProductNo)) continue;

                //找到对应的商品信息，替换明细中的商品名称
                giftFood.RelatedFoodInfo = foodInfo.fullClone();
                // The name shown for the gift is replaced with the menu food's name.
                giftFood.ProductName = giftFood.RelatedFoodInfo.FoodName;

                //重新配置规格信息
                if (giftFood.ItemSizeNo == null || giftFood.ItemSizeNo.isEmpty()) {
                    // With no size requested, the clone keeps its default size.
                    break;
                } else if (giftFood.RelatedFoodInfo.Sizes == null || giftFood.RelatedFoodInfo.Sizes.isEmpty()) {
                    // A requested size is ignored when the menu food has no sizes.
                    break;
                } else {
                    for (FoodItemSize foodItemSize : giftFood.RelatedFoodInfo.Sizes) {
                        // The requested size is forced on the clone and its name copied to the
                        // gift; an unknown size number leaves both unchanged.
                        if (foodItemSize.ItemSizeNo.equals(giftFood.ItemSizeNo)) {
                            giftFood.ItemSizeName = foodItemSize.Name;

                            giftFood.RelatedFoodInfo.setForceSelectedItemSize(giftFood.ItemSizeNo);
                            break;
                        }
                    }
                }
                //结束当前分类商品列表的循环
                break;
            }
        }
    }

    public void cloneAndSetPreOrderFood(FoodInfo preOrderFood, boolean isCouponFood, List<DouyinCouponItem> DyCouponList, List<MeituanCouponItem> MtCouponList) {
        // Like the one-argument version, but also sets the coupon flag. The coupon lists are
        // attached only when isCouponFood is true; otherwise the clone keeps the lists fullClone
        // gave it.
        this.preOrderFood = preOrderFood.fullClone();
        this.preOrderFood.IsCouponFood = isCouponFood;
        if (isCouponFood) {
            this.preOrderFood.DyCouponList = DyCouponList;
            this.preOrderFood.MtCouponList = MtCouponList;
        }
    }
}
