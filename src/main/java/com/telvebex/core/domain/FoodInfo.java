/*
 * Holds one food both as menu data and as a cart row, along with the pricing and flag logic the
 * order screens use. parseFullFoodInfo fills the object from JSON recursively, so a set meal's
 * details, groups and group choices are FoodInfo objects in SuitFoodList and SuitFoodChangeList,
 * while sizes and tastes become FoodItemSize and TasteInfo. getCompareSignature decides which cart
 * rows merge, and computeSubTotalPrice prices a row from its price, tastes and detail surcharges.
 * The print-state, give-away and taste setters walk the same nested lists, so a set and its
 * details stay in step. fullClone copies the nested lists, so a copy can change without touching
 * the original's sizes, tastes or details.
 */
package com.telvebex.core.domain;

import com.telvebex.core.domain.coupon.DouyinCouponItem;
import com.telvebex.core.domain.coupon.MeituanCouponItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import util.JsonUtils;
import util.NumberFormatUtil;
import util.StringUtils;

/**
 * 菜品信息：既是菜单中的菜品，也是购物车中的一行（以及套餐明细、套餐分组和分类占位行）
 */
public class FoodInfo implements Cloneable {
    //出品状态
    private static final int PRINT_STATE_JI_QI = 0;     //机器出品
    /**
     * These are the three values of PrintState. switchPintState cycles through them, and the
     * setPrintState*IncludeSuit methods push one value down to the set's details.
     */
    private static final int PRINT_STATE_DENG_JIAO = 1; //等叫
    private static final int PRINT_STATE_BU_CHU = 2;    //部出

    // ---- 菜单数据 ----
    public String FoodNo;
    public String FoodName;
    public String SpellName;
    public String FoodType;
    public String UnitName;
    /**
     * The price is held as text and read with parseToDouble, so a blank or unparseable value
     * counts as 0. updateItemSizeNameAndPrice overwrites it from the selected size.
     */
    public String SalePrice1;
    //起售数量
    public double SaleStartQty;
    //当前规格名称
    public String ItemSize;
    /**
     * Null when the JSON has no Sizes array. After setForceSelectedItemSize it holds only the
     * forced size.
     */
    public ArrayList<FoodItemSize> Sizes;
    //时价标记 Y/N
    public String CurrPriceFlag;
    //临时菜标记 Y/N
    public String TempFoodFlag;
    public boolean IsSellout;
    //必须选择口味
    public boolean HasTasteInfo;
    public String BCateNo;
    public String SCateNo;
    public String PicUrl;
    public String SmallPicUrl;

    // ---- 所属分类 ----
    public String CurrCateNo;
    public String CurrCateName;
    public int CurrCateClientIndex;
    //订单列表中的分类占位行
    public boolean IsCatPlaceHolder;

    // ---- 点餐数据 ----
    public double SaleQty;
    /**
     * Holds one of the PRINT_STATE constants. parseFullFoodInfo sets it to PRINT_STATE_JI_QI when
     * the JSON has no value.
     */
    public int PrintState;
    //销售方式：A正常，C赠送
    public String SellWay;
    //授权人
    public String AuthID;
    /**
     * setZengsongWithAuth sets this together with SellWay and AuthID. This flag or IsGiftFoodInfo
     * makes the row's price 0.
     */
    public boolean IsZengsong;
    //送单时的明细序号
    public String ItemSeq;
    //口味列表（绑定口味及已选口味），不为null
    public ArrayList<TasteInfo> TasteList = new ArrayList<>();

    // ---- 套餐 ----
    public boolean IsSuit;
    public String SuitNo;
    public ArrayList<FoodInfo> SuitFoodList;
    /**
     * The parent's parseFullFoodInfo sets this on details, group items and change candidates; it
     * is not read from the JSON.
     */
    public boolean IsSuitDetail;
    //明细被替换前的菜品编号
    public String OrgFoodNo;
    //每份套餐中的数量
    public double FoodQtyInSuit;
    //明细加价
    public double ChangeAmt;
    public boolean CanChangeFoodDetail;
    //可替换的菜品（普通明细），或分组中的可选菜品（分组）
    public ArrayList<FoodInfo> SuitFoodChangeList;
    /**
     * Marks a group row inside SuitFoodList. Its choices are in SuitFoodChangeList, and after
     * parsing its SuitGroupSaleQty is the sum of theirs.
     */
    public boolean IsGroup;
    //分组需选的数量
    public double GroupChooseQty;
    //分组已选数量（分组），或本项已选数量（分组中的明细）
    public double SuitGroupSaleQty;
    public boolean InSuitGroup;
    public boolean IsRequiredChoose;
    public boolean IsMultiChoose;

    // ---- 满赠礼品 ----
    public boolean IsGiftFoodInfo;
    public String GiftCateNo;
    public String GiftPmSheetNo;
    public double GiftQty;

    // ---- 团购券 ----
    public boolean IsCouponFood;
    /**
     * The coupon ids in these lists go into getCompareSignature, so rows with different coupons
     * stay apart.
     */
    public List<DouyinCouponItem> DyCouponList;
    public List<MeituanCouponItem> MtCouponList;

    //深拷贝：规格、口味、套餐明细及可选菜品都复制一份，券列表复制列表本身
    public FoodInfo fullClone() {
        FoodInfo food;
        try {
            // Object.clone copies every field as it is, so the list fields still point at the
            // original's lists until they are replaced below.
            food = (FoodInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }

        // Each size and taste is copied through its own copy(), so selecting a size or taste on
        // the clone leaves the original's objects alone. A null list stays null.
        if (Sizes != null) {
            food.Sizes = new ArrayList<>();
            for (FoodItemSize size : Sizes) food.Sizes.add(size.copy());
        }
        if (TasteList != null) {
            food.TasteList = new ArrayList<>();
            for (TasteInfo taste : TasteList) food.TasteList.add(taste.copy());
        }
        // cloneFoodList recurses through fullClone, so details, groups and their candidates are
        // copied at every depth.
        food.SuitFoodList = cloneFoodList(SuitFoodList);
        food.SuitFoodChangeList = cloneFoodList(SuitFoodChangeList);
        // Only the coupon lists are new; the coupon items inside them are the same objects as in
        // the original.
        if (DyCouponList != null) food.DyCouponList = new ArrayList<>(DyCouponList);
        if (MtCouponList != null) food.MtCouponList = new ArrayList<>(MtCouponList);
        return food;
    }

    /**
     * A null list gives null, so a food without set details keeps null rather than getting an
     * empty list.
     */
    private static ArrayList<FoodInfo> cloneFoodList(ArrayList<FoodInfo> foods) {
        if (foods == null) return null;
        ArrayList<FoodInfo> list = new ArrayList<>();
        for (FoodInfo food : foods) list.add(food.fullClone());
        return list;
    }

    //用详情接口下载的菜品替换预点菜品时，保留原菜品上的点餐数据
    public void copyNecessaryPropertiesFromOrgFoodWithGetDetailApi(FoodInfo orgFood) {
        if (orgFood == null) return;

        // Takes the ordering fields (quantity, print state, sale way, give-away and category) from
        // the pre-ordered row. Menu data such as name, sizes and tastes stays as downloaded.
        SaleQty = orgFood.SaleQty;
        PrintState = orgFood.PrintState;
        SellWay = orgFood.SellWay;
        AuthID = orgFood.AuthID;
        IsZengsong = orgFood.IsZengsong;
        CurrCateNo = orgFood.CurrCateNo;
        CurrCateName = orgFood.CurrCateName;
        CurrCateClientIndex = orgFood.CurrCateClientIndex;

        IsCouponFood = orgFood.IsCouponFood;
        // The coupon lists are taken by reference, not copied, so both rows now hold the same list
        // objects.
        DyCouponList = orgFood.DyCouponList;
        MtCouponList = orgFood.MtCouponList;

        IsGiftFoodInfo = orgFood.IsGiftFoodInfo;
        GiftCateNo = orgFood.GiftCateNo;
        GiftPmSheetNo = orgFood.GiftPmSheetNo;
        GiftQty = orgFood.GiftQty;
        //礼品的规格是固定的
        if (orgFood.IsGiftFoodInfo && orgFood.Sizes != null) {
            // The size selected on the original is matched by ItemSizeNo against this food's
            // downloaded Sizes. setForceSelectedItemSize then collapses Sizes to that one size and
            // takes its name and price. If no size matches, Sizes stays as downloaded.
            for (FoodItemSize size : orgFood.Sizes) {
                if (size.IsSelected) {
                    setForceSelectedItemSize(size.ItemSizeNo);
                    break;
                }
            }
        }
    }

    // ---- 签名 ----

    /**
     * 购物车中合并同一菜品的签名：菜品、名称、规格、价格、出品状态、赠送/礼品/券的标记、
     * 已选口味（不计顺序）以及套餐明细的选择都相同时签名相同。
     * 券菜品带上券号，所以不同的券不会合并成一行。
     */
    public String getCompareSignature() {
        // The signature is built as text: the base part (number, name, size, price, print state
        // and sorted selected tastes), then the give-away, gift and coupon flags, then the set's
        // detail choices. SaleQty, SellWay and AuthID are not part of it, so two rows that differ
        // only in quantity get the same signature.
        StringBuilder sb = new StringBuilder();
        appendBaseSignature(sb);
        sb.append("|zs:").append(IsZengsong);
        sb.append("|gift:").append(IsGiftFoodInfo);
        if (IsGiftFoodInfo) {
            // Gifts from different promotion sheets or gift categories get different signatures. A
            // null value is appended as the text null.
            sb.append(':').append(GiftPmSheetNo).append(':').append(GiftCateNo);
        }
        sb.append("|cp:").append(IsCouponFood);
        if (IsCouponFood) {
            if (DyCouponList != null) {
                for (DouyinCouponItem item : DyCouponList) sb.append(":dy").append(item.certificateId);
            }
            if (MtCouponList != null) {
                for (MeituanCouponItem item : MtCouponList) sb.append(":mt").append(item.couponCode);
            }
        }

        // Group choices are written with their chosen quantity. For example, a group G with item A
        // chosen twice gives grp:G{<base of A>x2.0;}. Items with quantity 0 or less are skipped,
        // so unchosen candidates leave the signature unchanged. Plain details write only their
        // base part, so a replaced detail differs through its FoodNo.
        if (SuitFoodList != null) {
            sb.append("|suit[");
            for (FoodInfo suitFood : SuitFoodList) {
                if (suitFood.isGroup()) {
                    sb.append("grp:").append(suitFood.FoodNo).append('{');
                    if (suitFood.SuitFoodChangeList != null) {
                        for (FoodInfo groupFood : suitFood.SuitFoodChangeList) {
                            if (groupFood.SuitGroupSaleQty <= 0) continue;
                            groupFood.appendBaseSignature(sb);
                            sb.append('x').append(groupFood.SuitGroupSaleQty).append(';');
                        }
                    }
                    sb.append('}');
                } else {
                    suitFood.appendBaseSignature(sb);
                }
                sb.append(';');
            }
            sb.append(']');
        }
        return sb.toString();
    }

    private void appendBaseSignature(StringBuilder sb) {
        // A null size or price is written as an empty string, while a null FoodNo or FoodName is
        // appended as the text null.
        sb.append(FoodNo).append('|').append(FoodName).append('|').append(StringUtils.notNullString(ItemSize))
                .append('|').append(StringUtils.notNullString(SalePrice1)).append("|ps:").append(PrintState);

        // Only selected tastes count, each as its TasteInfo signature with the selected quantity
        // appended. Sorting makes the order of selection irrelevant: picking B then A gives the
        // same list as A then B. The list is appended in List.toString form, such as [a, b].
        List<String> tasteSigns = new ArrayList<>();
        if (TasteList != null) {
            for (TasteInfo taste : TasteList) {
                if (!taste.IsSelected) continue;
                tasteSigns.add(taste.getCompareSignature() + "x" + taste.SelectedQty);
            }
        }
        Collections.sort(tasteSigns);
        sb.append("|t").append(tasteSigns);
    }

    //临时礼品列表中判断同一礼品的签名，不计口味和数量
    public String getCompareSignatureForGift() {
        // Leaves out tastes, price and quantity, so the same gift item with a different taste
        // still matches. Null parts become the text null, except ItemSize, which becomes empty.
        return FoodNo + "|" + StringUtils.notNullString(ItemSize) + "|" + GiftPmSheetNo + "|" + GiftCateNo;
    }

    // ---- 状态判断 ----

    public boolean isCouponFood() {
        return IsCouponFood;
    }

    //时价菜品
    public boolean isShiJia() {
        // The check ignores case, so Y and y both count; null or any other value is false.
        return "Y".equalsIgnoreCase(CurrPriceFlag);
    }

    /**
     * Follows the same Y/N rule as isShiJia.
     */
    public boolean isTempFood() {
        return "Y".equalsIgnoreCase(TempFoodFlag);
    }

    //赠送或礼品，按0元计价
    public boolean isZeroPrice() {
        // computeSubTotalPrice, computeDetailAmt and getDisplaySalePrice check this to price the
        // row at 0.
        return IsZengsong || IsGiftFoodInfo;
    }

    //套餐中的分组
    public boolean isGroup() {
        return IsGroup;
    }

    //分组中的必选项
    public boolean requiredChoose() {
        return IsRequiredChoose;
    }

    //分组中可选多份的项
    public boolean multipleChoose() {
        return IsMultiChoose;
    }

    //不需要进入详情选择（规格、口味、套餐、价格）就可以直接加数量
    public boolean canSimpleIncreaseQty() {
        // Each of these needs the detail screen: a set, more than one size, an open or temporary
        // price, a taste that must be picked, or a bound taste that is required. For example, a
        // food with one size, both flags N, no HasTasteInfo and only optional tastes gives true.
        if (IsSuit) return false;
        if (Sizes != null && Sizes.size() > 1) return false;
        if (isShiJia() || isTempFood()) return false;
        if (HasTasteInfo) return false;
        if (TasteList != null) {
            for (TasteInfo taste : TasteList) {
                if (taste.IsBind && taste.IsRequired) return false;
            }
        }
        return true;
    }

    //返回第一个已选数量与需选数量不符的分组，都符合时返回null
    public FoodInfo isGroupRulesSatisfied() {
        if (SuitFoodList == null) return null;
        for (FoodInfo suitFood : SuitFoodList) {
            if (!suitFood.isGroup()) continue;
            // Quantities are doubles, so a small tolerance is used. GroupChooseQty 2 with
            // SuitGroupSaleQty 1 returns that group, while 2 and 2.0000001 pass. Non-group details
            // are not checked, and a null SuitFoodList returns null.
            if (Math.abs(suitFood.SuitGroupSaleQty - suitFood.GroupChooseQty) > 0.00001) {
                return suitFood;
            }
        }
        return null;
    }

    //分组及分组明细的已选数量
    public void addOrderQty(double qty) {
        // Only this object's SuitGroupSaleQty changes; SaleQty and the group's own total are not
        // touched here. A negative qty lowers the count.
        SuitGroupSaleQty += qty;
    }

    // ---- 价格 ----

    //小计 = 数量 × (单价 + 口味加价 + 套餐明细加价)，赠送和礼品为0
    public double computeSubTotalPrice() {
        if (isZeroPrice()) return 0.0;

        // The per-set unit price is the base price plus its tastes, plus each plain detail's
        // surcharge times FoodQtyInSuit, plus each chosen group item's surcharge times
        // FoodQtyInSuit times its chosen quantity. For example: price 20, no tastes, a detail with
        // ChangeAmt 3 and FoodQtyInSuit 1, and a group item with ChangeAmt 2 and FoodQtyInSuit 1
        // chosen twice, with SaleQty 2, gives (20 + 3 + 4) × 2 = 54.
        double price = StringUtils.parseToDouble(SalePrice1, 0.0);
        double unitPrice = price + computeTasteAmt(price);
        if (SuitFoodList != null) {
            for (FoodInfo suitFood : SuitFoodList) {
                if (suitFood.isGroup()) {
                    if (suitFood.SuitFoodChangeList == null) continue;
                    for (FoodInfo groupFood : suitFood.SuitFoodChangeList) {
                        // Group items with quantity 0 or less add nothing.
                        if (groupFood.SuitGroupSaleQty <= 0) continue;
                        unitPrice += groupFood.computeDetailAmt(groupFood.FoodQtyInSuit * groupFood.SuitGroupSaleQty);
                    }
                } else {
                    unitPrice += suitFood.computeDetailAmt(suitFood.FoodQtyInSuit);
                }
            }
        }
        return unitPrice * SaleQty;
    }

    private double computeDetailAmt(double detailQty) {
        if (isZeroPrice()) return 0.0;
        // The detail's tastes are priced against its ChangeAmt, not against the set's price. A
        // given-away or gift detail adds 0.
        return (ChangeAmt + computeTasteAmt(ChangeAmt)) * detailQty;
    }

    private double computeTasteAmt(double basePrice) {
        double amt = 0.0;
        if (TasteList == null) return amt;
        // Each TasteInfo.computeAmt receives the base price it is priced against. A null or empty
        // list adds 0.
        for (TasteInfo taste : TasteList) {
            amt += taste.computeAmt(basePrice);
        }
        return amt;
    }

    //显示的售价，赠送和礼品为0
    public String getDisplaySalePrice() {
        // Formatted to two decimals, so 12.5 shows as 12.50. A blank or unparseable price shows as
        // 0.00.
        if (isZeroPrice()) return NumberFormatUtil.formatNum(0.0, 2, false);
        return NumberFormatUtil.formatNum(StringUtils.parseToDouble(SalePrice1, 0.0), 2, false);
    }

    //原售价的简短格式（去掉末尾的0）
    public String getShortDisplaySalePrice() {
        // Ignores give-away and gift status, unlike getDisplaySalePrice.
        return NumberFormatUtil.formatNum(StringUtils.parseToDouble(SalePrice1, 0.0), 2, true);
    }

    // ---- 规格 ----

    public void updateItemSizeNameAndPrice(FoodItemSize size) {
        if (size == null) return;
        ItemSize = size.Name;
        // The size's double price is stored back as two-decimal text, so later parseToDouble calls
        // read the size price. A null size name makes ItemSize null.
        SalePrice1 = NumberFormatUtil.formatNum(size.SalePrice, 2, false);
    }

    //固定为指定规格（只保留该规格，不能再选其它规格）
    public void setForceSelectedItemSize(String itemSizeNo) {
        // Null Sizes, or a number that matches no size, leaves everything unchanged. The first
        // match is marked selected, becomes the only entry of a new list, and its name and price
        // are copied in.
        if (Sizes == null || itemSizeNo == null) return;
        for (FoodItemSize size : Sizes) {
            if (!itemSizeNo.equals(size.ItemSizeNo)) continue;

            size.IsSelected = true;
            Sizes = new ArrayList<>();
            Sizes.add(size);
            updateItemSizeNameAndPrice(size);
            return;
        }
    }

    /**
     * For example, FoodName Noodles with ItemSize Large gives Noodles(Large). A blank size gives
     * just the name, and a null name becomes empty.
     */
    public String foodNameWithSize() {
        if (StringUtils.isNullOrTrimEmpty(ItemSize)) return StringUtils.notNullString(FoodName);
        return String.format("%s(%s)", StringUtils.notNullString(FoodName), ItemSize);
    }

    // ---- 口味 ----

    //按口味分类分组的绑定口味或已选口味，键见TasteInfo.getTasteCateNameFromKey
    public Map<String, List<TasteInfo>> getBindOrSelectedTastes() {
        // The LinkedHashMap keeps groups in the order their first taste appears in TasteList.
        // Tastes that are neither bound nor selected are left out, and a null TasteList gives an
        // empty map.
        Map<String, List<TasteInfo>> tasteGroups = new LinkedHashMap<>();
        if (TasteList == null) return tasteGroups;

        for (TasteInfo taste : TasteList) {
            if (!taste.IsBind && !taste.IsSelected) continue;

            String key = taste.getTasteCateKey();
            List<TasteInfo> tastes = tasteGroups.get(key);
            if (tastes == null) {
                tastes = new ArrayList<>();
                tasteGroups.put(key, tastes);
            }
            tastes.add(taste);
        }
        return tasteGroups;
    }

    //去掉既非绑定也未选中的口味，包括套餐明细的口味
    public void removeAllUselessTaste() {
        // Iterator.remove drops entries while the list is being walked, so no separate pass is
        // needed.
        if (TasteList != null) {
            Iterator<TasteInfo> iterator = TasteList.iterator();
            while (iterator.hasNext()) {
                TasteInfo taste = iterator.next();
                if (!taste.IsBind && !taste.IsSelected) iterator.remove();
            }
        }
        if (SuitFoodList == null) return;
        for (FoodInfo suitFood : SuitFoodList) {
            suitFood.removeAllUselessTaste();
            // The recursive call on a group row cleans only the group's own tastes and
            // SuitFoodList, so the group's candidates are walked here.
            if (suitFood.isGroup() && suitFood.SuitFoodChangeList != null) {
                for (FoodInfo groupFood : suitFood.SuitFoodChangeList) groupFood.removeAllUselessTaste();
            }
        }
    }

    //已选的普通口味或手动口味，以逗号分隔
    public String getTasteOrderPackString(boolean isManual) {
        // isManual picks manual tastes (true) or ordinary ones (false), and only selected tastes
        // count. Entries are joined with commas and no spaces, so two tastes give a,b; none gives
        // an empty string.
        StringBuilder sb = new StringBuilder();
        if (TasteList == null) return sb.toString();

        for (TasteInfo taste : TasteList) {
            if (!taste.IsSelected || taste.IsManual != isManual) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(taste.getOrderPackString());
        }
        return sb.toString();
    }

    // ---- 出品状态 ----

    public boolean isPrintStateJiQi() {
        return PrintState == PRINT_STATE_JI_QI;
    }

    public boolean isPrintStateDengJiao() {
        return PrintState == PRINT_STATE_DENG_JIAO;
    }

    public boolean isPrintStateBuChu() {
        return PrintState == PRINT_STATE_BU_CHU;
    }

    //有部出权限时在机器、等叫、部出间切换，否则只在机器与等叫间切换
    public void switchPintState(boolean hasBuChuAuth) {
        // With hasBuChuAuth the state goes 0 → 1 → 2 → 0. Without it, the state goes 0 → 1 → 0, a
        // row already at 2 stays at 2, and any other value is left unchanged.
        if (PrintState == PRINT_STATE_JI_QI) {
            PrintState = PRINT_STATE_DENG_JIAO;
        } else if (PrintState == PRINT_STATE_DENG_JIAO) {
            PrintState = hasBuChuAuth ? PRINT_STATE_BU_CHU : PRINT_STATE_JI_QI;
        } else if (PrintState == PRINT_STATE_BU_CHU && hasBuChuAuth) {
            PrintState = PRINT_STATE_JI_QI;
        }
    }

    public void setPrintStateJiQiIncludeSuit() {
        setPrintStateIncludeSuit(PRINT_STATE_JI_QI);
    }

    public void setPrintStateDengJiaoIncludeSuit() {
        setPrintStateIncludeSuit(PRINT_STATE_DENG_JIAO);
    }

    public void setPrintStateBuChuIncludeSuit() {
        setPrintStateIncludeSuit(PRINT_STATE_BU_CHU);
    }

    /**
     * The set, each detail and each group's candidates all get the same state. A null SuitFoodList
     * changes only this row.
     */
    private void setPrintStateIncludeSuit(int printState) {
        PrintState = printState;
        if (SuitFoodList == null) return;
        for (FoodInfo suitFood : SuitFoodList) {
            suitFood.PrintState = printState;
            if (suitFood.isGroup() && suitFood.SuitFoodChangeList != null) {
                for (FoodInfo groupFood : suitFood.SuitFoodChangeList) groupFood.PrintState = printState;
            }
        }
    }

    // ---- 赠送 / 礼品 / 券 ----

    //设置或取消赠送，并记录授权人；套餐明细随之免费
    public void setZengsongWithAuth(boolean zengsong, String authCashierId) {
        // Cancelling clears AuthID and sets SellWay back to A. Details and group items get only
        // IsZengsong, so their computeDetailAmt also returns 0; their SellWay and AuthID stay as
        // they were.
        IsZengsong = zengsong;
        AuthID = zengsong ? authCashierId : StringUtils.emptyString();
        SellWay = zengsong ? "C" : "A";
        if (SuitFoodList == null) return;
        for (FoodInfo suitFood : SuitFoodList) {
            suitFood.IsZengsong = zengsong;
            if (suitFood.isGroup() && suitFood.SuitFoodChangeList != null) {
                for (FoodInfo groupFood : suitFood.SuitFoodChangeList) groupFood.IsZengsong = zengsong;
            }
        }
    }

    //标记为满赠礼品
    public void setupGiftFood(CateWithFood giftCate, double giftQty, String pmSheetNo) {
        // giftCate must not be null, because its No is read. The price fields are left as they
        // are; isZeroPrice makes the row cost 0.
        IsGiftFoodInfo = true;
        GiftCateNo = giftCate.No;
        GiftPmSheetNo = pmSheetNo;
        GiftQty = giftQty;
    }

    //去掉指定券号的美团券
    public void removeMtCouponList(String couponCode) {
        // Removes every entry with that code, not just the first, and changes the list in place.
        if (MtCouponList == null || couponCode == null) return;
        Iterator<MeituanCouponItem> iterator = MtCouponList.iterator();
        while (iterator.hasNext()) {
            if (couponCode.equals(iterator.next().couponCode)) iterator.remove();
        }
    }

    // ---- 分类 ----

    public FoodCatInfo getFoodCatInfo() {
        // Builds a new FoodCatInfo from the CurrCate fields on each call, so changing the result
        // does not change this food.
        FoodCatInfo catInfo = new FoodCatInfo();
        catInfo.CatNo = CurrCateNo;
        catInfo.CatName = CurrCateName;
        catInfo.ClientIndex = CurrCateClientIndex;
        return catInfo;
    }

    // ---- 图片 ----

    //useSmall为true且有小图时取小图，否则取大图
    public String getSmallFoodPictureUrl(boolean useSmall) {
        // For example, useSmall true with SmallPicUrl set gives the small URL; otherwise PicUrl,
        // or an empty string when PicUrl is null.
        if (useSmall && !StringUtils.isNullOrTrimEmpty(SmallPicUrl)) return SmallPicUrl;
        return StringUtils.notNullString(PicUrl);
    }

    //有大图时取大图，否则在允许小图时取小图
    public String getBigFoodPictureUrl(boolean useSmall) {
        // For example, a blank PicUrl with useSmall false gives an empty string. With useSmall
        // true it gives the small URL, or empty if that is null.
        if (!StringUtils.isNullOrTrimEmpty(PicUrl)) return PicUrl;
        return useSmall ? StringUtils.notNullString(SmallPicUrl) : StringUtils.emptyString();
    }

    // ---- 解析 ----

    /**
     * 解析菜品的全部数据（含规格、口味、套餐明细），JSON键与字段名相同。
     * 套餐明细标为IsSuitDetail；普通明细的OrgFoodNo默认为自身编号，其可替换菜品的OrgFoodNo为该明细编号；
     * 分组中的菜品标为InSuitGroup并带上分组的GroupChooseQty，分组的已选数量为其菜品已选数量之和。
     */
    public void parseFullFoodInfo(JSONObject json) {
        // Null JSON leaves every field as it was.
        if (json == null) return;

        FoodNo = JsonUtils.getString(json, "FoodNo");
        FoodName = JsonUtils.getString(json, "FoodName");
        SpellName = JsonUtils.getString(json, "SpellName");
        FoodType = JsonUtils.getString(json, "FoodType");
        UnitName = JsonUtils.getString(json, "UnitName");
        SalePrice1 = JsonUtils.getString(json, "SalePrice1");
        SaleStartQty = json.optDouble("SaleStartQty", 0.0);
        ItemSize = JsonUtils.getString(json, "ItemSize");
        CurrPriceFlag = JsonUtils.getString(json, "CurrPriceFlag");
        TempFoodFlag = JsonUtils.getString(json, "TempFoodFlag");
        IsSellout = json.optBoolean("IsSellout", false);
        HasTasteInfo = json.optBoolean("HasTasteInfo", false);
        BCateNo = JsonUtils.getString(json, "BCateNo");
        SCateNo = JsonUtils.getString(json, "SCateNo");
        PicUrl = JsonUtils.getString(json, "PicUrl");
        SmallPicUrl = JsonUtils.getString(json, "SmallPicUrl");

        CurrCateNo = JsonUtils.getString(json, "CurrCateNo");
        // When the JSON has no current category, the small category number is used.
        if (StringUtils.isNullOrTrimEmpty(CurrCateNo)) CurrCateNo = SCateNo;
        CurrCateName = JsonUtils.getString(json, "CurrCateName");
        CurrCateClientIndex = JsonUtils.getInt(json, "CurrCateClientIndex", 0);

        SaleQty = json.optDouble("SaleQty", 0.0);
        // A missing PrintState means machine print, and a missing FoodQtyInSuit below means 1 per
        // set.
        PrintState = JsonUtils.getInt(json, "PrintState", PRINT_STATE_JI_QI);
        SellWay = JsonUtils.getString(json, "SellWay");

        IsSuit = json.optBoolean("IsSuit", false);
        SuitNo = JsonUtils.getString(json, "SuitNo");
        OrgFoodNo = JsonUtils.getString(json, "OrgFoodNo");
        FoodQtyInSuit = json.optDouble("FoodQtyInSuit", 1.0);
        ChangeAmt = json.optDouble("ChangeAmt", 0.0);
        CanChangeFoodDetail = json.optBoolean("CanChangeFoodDetail", false);
        IsGroup = json.optBoolean("IsGroup", false);
        GroupChooseQty = json.optDouble("GroupChooseQty", 0.0);
        SuitGroupSaleQty = json.optDouble("SuitGroupSaleQty", 0.0);
        IsRequiredChoose = json.optBoolean("IsRequiredChoose", false);
        IsMultiChoose = json.optBoolean("IsMultiChoose", false);

        // Nested objects go through parseSizes, parseTastes and parseFoods. parseFoods calls
        // parseFullFoodInfo, so details and candidates are fully parsed before the loops below
        // adjust them. TasteList is never null after this step.
        Sizes = parseSizes(JsonUtils.getJSONArray(json, "Sizes"));
        TasteList = parseTastes(JsonUtils.getJSONArray(json, "TasteList"));
        SuitFoodList = parseFoods(JsonUtils.getJSONArray(json, "SuitFoodList"));
        SuitFoodChangeList = parseFoods(JsonUtils.getJSONArray(json, "SuitFoodChangeList"));

        //默认选中规格，没有选中时选第一个
        if (Sizes != null && !Sizes.isEmpty()) {
            // The first marked size wins; if none is marked, the first size is marked. Its name
            // and price then replace ItemSize and SalePrice1 from the JSON. For example, sizes
            // Small 10 and Large 12.5 with none marked give ItemSize Small and SalePrice1 10.00.
            FoodItemSize selectedSize = null;
            for (FoodItemSize size : Sizes) {
                if (size.IsSelected) {
                    selectedSize = size;
                    break;
                }
            }
            if (selectedSize == null) {
                selectedSize = Sizes.get(0);
                selectedSize.IsSelected = true;
            }
            updateItemSizeNameAndPrice(selectedSize);
        }

        if (SuitFoodList != null) {
            for (FoodInfo suitFood : SuitFoodList) {
                suitFood.IsSuitDetail = true;
                if (suitFood.isGroup()) {
                    // The group total from the JSON is discarded and rebuilt as the sum of its
                    // items, so items chosen 1 and 2 give 3. Each item also takes the group's
                    // GroupChooseQty.
                    suitFood.SuitGroupSaleQty = 0.0;
                    if (suitFood.SuitFoodChangeList == null) continue;
                    for (FoodInfo groupFood : suitFood.SuitFoodChangeList) {
                        groupFood.IsSuitDetail = true;
                        groupFood.InSuitGroup = true;
                        groupFood.GroupChooseQty = suitFood.GroupChooseQty;
                        suitFood.SuitGroupSaleQty += groupFood.SuitGroupSaleQty;
                    }
                } else {
                    // A plain detail with no OrgFoodNo is its own original. Its candidates all get
                    // that number, overwriting any OrgFoodNo they had in the JSON.
                    if (StringUtils.isNullOrTrimEmpty(suitFood.OrgFoodNo)) suitFood.OrgFoodNo = suitFood.FoodNo;
                    if (suitFood.SuitFoodChangeList == null) continue;
                    for (FoodInfo changeFood : suitFood.SuitFoodChangeList) {
                        changeFood.IsSuitDetail = true;
                        changeFood.OrgFoodNo = suitFood.OrgFoodNo;
                    }
                }
            }
        }
    }

    private static ArrayList<FoodInfo> parseFoods(JSONArray array) {
        // A missing array gives null, and entries that are not JSON objects are skipped.
        if (array == null) return null;
        ArrayList<FoodInfo> foods = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) continue;
            FoodInfo food = new FoodInfo();
            food.parseFullFoodInfo(obj);
            foods.add(food);
        }
        return foods;
    }

    /**
     * A missing array gives null, non-object entries are skipped, and a missing SalePrice becomes
     * 0.
     */
    private static ArrayList<FoodItemSize> parseSizes(JSONArray array) {
        if (array == null) return null;
        ArrayList<FoodItemSize> sizes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) continue;
            FoodItemSize size = new FoodItemSize();
            size.ItemSizeNo = JsonUtils.getString(obj, "ItemSizeNo");
            size.Name = JsonUtils.getString(obj, "Name");
            size.SalePrice = obj.optDouble("SalePrice", 0.0);
            size.IsSelected = obj.optBoolean("IsSelected", false);
            sizes.add(size);
        }
        return sizes;
    }

    //菜品中的口味默认是绑定口味
    private static ArrayList<TasteInfo> parseTastes(JSONArray array) {
        // Unlike parseFoods and parseSizes, a missing array gives an empty list, which keeps
        // TasteList non-null.
        ArrayList<TasteInfo> tastes = new ArrayList<>();
        if (array == null) return tastes;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) continue;
            TasteInfo taste = new TasteInfo();
            taste.TasteCatNo = JsonUtils.getString(obj, "TasteCatNo");
            taste.TasteCatName = JsonUtils.getString(obj, "TasteCatName");
            taste.TasteNo = JsonUtils.getString(obj, "TasteNo");
            taste.TasteName = JsonUtils.getString(obj, "TasteName");
            taste.ReasonAmt = obj.optDouble("ReasonAmt", 0.0);
            taste.AmtByPercent = obj.optBoolean("AmtByPercent", false);
            taste.IsSelected = obj.optBoolean("IsSelected", false);
            // SelectedQty becomes 1 for a selected taste and 0 otherwise when the JSON has no
            // value.
            taste.SelectedQty = JsonUtils.getInt(obj, "SelectedQty", taste.IsSelected ? 1 : 0);
            taste.MultiCheck = obj.optBoolean("MultiCheck", false);
            taste.QuantityEnable = obj.optBoolean("QuantityEnable", false);
            taste.IsRequired = obj.optBoolean("IsRequired", false);
            // IsBind becomes true when the key is missing, so tastes parsed with a food count as
            // bound unless the JSON says otherwise.
            taste.IsBind = obj.optBoolean("IsBind", true);
            tastes.add(taste);
        }
        return tastes;
    }
}
