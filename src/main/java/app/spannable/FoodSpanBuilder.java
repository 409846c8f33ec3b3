/*
 * Builds styled Android text (spans for size in dp, color, strikethrough, underline and inline
 * icons) for food names, prices, quantities, tastes, bill items and member cards, and offers
 * helpers that set such text on a TextView or load images into a Fresco view. An instance wraps
 * one SpannableStringBuilder that createSpannableStringBuilder must create before any append.
 * Every styled append records its size and color, and plain appends reuse them, so the order of
 * calls decides how unstyled pieces look. The static factory methods each create a fresh instance,
 * chain appends and return the finished builder.
 */
package app.spannable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.telvebex.core.domain.FoodInfo;
import com.telvebex.core.domain.FwyzlSearchCardInfo;
import com.telvebex.core.domain.TasteInfo;
import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.saas.R;

import model.BillItem;
import util.ArrayUtils;
import util.NumberFormatUtil;
import util.StringUtils;

import java.util.Locale;

/**
 * Fluent wrapper whose append methods all return this; the text, styling state and context live in
 * the instance, so one instance should build one string at a time.
 */
public class FoodSpanBuilder {
	/**
	 * Used only to resolve color, drawable and string resources during appends.
	 */
	private Context context;
	/**
	 * Null until createSpannableStringBuilder runs; any append before that throws
	 * NullPointerException.
	 */
	private SpannableStringBuilder builder;
	/**
	 * Sticky style: each styled append stores its size and color here, and the one-argument append
	 * reuses them; -1 means nothing stored yet, so no span is added.
	 */
	private int textSize, textColor;

	public FoodSpanBuilder(Context context) {
		this.context = context;
		this.textSize = -1;
		this.textColor = -1;
	}

	/**
	 * Starts a new, empty text; calling it again drops the earlier text but keeps textSize and
	 * textColor, so later plain appends still inherit the last style.
	 */
	public FoodSpanBuilder createSpannableStringBuilder() {
		builder = new SpannableStringBuilder();
		return this;
	}

	public SpannableStringBuilder toSpannableStringBuilder() {
		return builder;
	}

	// Reuses the size and color of the last styled append, if any
	public FoodSpanBuilder appendTxtToSpannableStrings(String txt) {
		// Spans cover exactly the new text, from the old length to old length plus txt.length();
		// exclusive flags keep them from growing onto text appended later.
		int start = builder.length();
		builder.append(txt);
		if (textSize != -1) {
			// The true flag makes the size density-independent, so 16 means 16dp.
			builder.setSpan(new AbsoluteSizeSpan(textSize, true), start, txt.length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (textColor != -1) {
			builder.setSpan(new ForegroundColorSpan(FoodSpanBuilder.getColor2(context, textColor)), start, txt.length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return this;
	}

	private static int getColor2(Context context, int res) {
		return context.getResources().getColor(res);
	}

	private static Drawable getDrawable2(Context context, int res) {
		return context.getResources().getDrawable(res);
	}

	private static String getString2(Context context, int res) {
		return context.getResources().getString(res);
	}

	/**
	 * Goes through the plain append, so the newline carries the last stored size and color, which
	 * can change that line's height.
	 */
	public FoodSpanBuilder appendNewLine() {
		appendTxtToSpannableStrings("\n");
		return this;
	}

	/**
	 * Stores size and color before appending, so any following plain appends match this piece,
	 * e.g. "(" at 14 orange makes a following "Large" and ")" 14 orange too.
	 */
	public FoodSpanBuilder appendTxtToSpannableStrings(String txt, int txtSize, int color) {
		textColor = color;
		textSize = txtSize;

		int start = builder.length();
		builder.append(txt);
		builder.setSpan(new AbsoluteSizeSpan(txtSize, true), start, txt.length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new ForegroundColorSpan(FoodSpanBuilder.getColor2(context, color)), start, txt.length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return this;
	}

	/**
	 * Only size and color are stored for later appends; the strikethrough span stays on this text
	 * alone.
	 */
	public FoodSpanBuilder appendStrikethroughTxtToSpannableStrings(String txt, int txtSize, int color) {
		textColor = color;
		textSize = txtSize;

		int start = builder.length();
		builder.append(txt);
		builder.setSpan(new AbsoluteSizeSpan(txtSize, true), start, txt.length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new ForegroundColorSpan(FoodSpanBuilder.getColor2(context, color)), start, txt.length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new StrikethroughSpan(), start, txt.length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return this;
	}

	/**
	 * As with strikethrough, the underline is not inherited by later plain appends; only size and
	 * color are.
	 */
	public FoodSpanBuilder appendUnderlineTxtToSpannableStrings(String txt, int txtSize, int color) {
		textColor = color;
		textSize = txtSize;

		int start = builder.length();
		builder.append(txt);
		builder.setSpan(new AbsoluteSizeSpan(txtSize, true), start, txt.length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new ForegroundColorSpan(FoodSpanBuilder.getColor2(context, color)), start, txt.length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new UnderlineSpan(), start, txt.length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return this;
	}

	/**
	 * Deletes the last str.length() characters without comparing their content. The caller must
	 * know the text ends with str: with text "a、b、" and "、", the result is "a、b". Text shorter
	 * than str gives a negative start.
	 */
	public FoodSpanBuilder removeTxtSpannableStrings(String str) {
		int leg = builder.length();
		if (leg > 0) {
			builder.delete(leg - str.length(), leg);
		}
		return this;
	}

	/**
	 * Inserts one space carrying an ImageSpan, so the icon takes one character of text. Bounds
	 * scale the intrinsic size, e.g. a 40x32 drawable at 0.5f, 0.5f draws at 20x16. The stored
	 * text style is not changed.
	 */
	public FoodSpanBuilder appendDrawable(int resId, float widthRatio, float heightRatio) {
		Drawable d = getDrawable2(context, resId);
		d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * widthRatio), (int) (d.getIntrinsicHeight() * heightRatio));
		SpannableString ss = new SpannableString(" ");
		ss.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.append(ss);
		return this;
	}

	public FoodSpanBuilder appendDrawable(String txt, int resId, float widthRatio, float heightRatio) {
		// A null or blank txt becomes one space so the span has at least one character to cover.
		if (StringUtils.isNullOrTrimEmpty(txt)) {
			txt = " ";
		}
		Drawable d = getDrawable2(context, resId);
		d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * widthRatio), (int) (d.getIntrinsicHeight() * heightRatio));
		SpannableString ss = new SpannableString(txt);
		// The image covers the whole txt, so those characters are drawn as the icon, not as text.
		ss.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.append(ss);
		return this;
	}

	/**
	 * Order line: an optional coupon icon, an optional gift icon, then the name at 16 black and
	 * the size in parentheses at 14 orange, e.g. "Noodles(Large)".
	 */
	public static SpannableStringBuilder foodNameWithSizeForOrder(Context context, FoodInfo info) {
		FoodSpanBuilder builder = new FoodSpanBuilder(context);
		builder.createSpannableStringBuilder();

		if (info.IsCouponFood) {
			// When both coupon lists are filled, only the first icon is shown, because of the
			// else-if.
			if (info.DyCouponList != null && !info.DyCouponList.isEmpty()) {
				builder.appendDrawable(R.drawable.coupon_dy, 0.5f, 0.5f);
			} else if (info.MtCouponList != null && !info.MtCouponList.isEmpty()) {
				builder.appendDrawable(R.drawable.coupon_mt, 0.5f, 0.5f);
			}
		}

		if (info.IsGiftFoodInfo) {
			builder.appendDrawable(R.drawable.gift, 0.5f, 0.5f);
		}

		// With the debug flag set, the food number follows the name, e.g. "Noodles(012)".
		if (DebugConfig.ShowFoodNo) {
			builder.appendTxtToSpannableStrings(String.format(Locale.getDefault(), "%s(%s)", info.FoodName, info.FoodNo),
					16,
					R.color.txt_black);
		} else {
			builder.appendTxtToSpannableStrings(info.FoodName, 16, R.color.txt_black);
		}

		if (!StringUtils.isNullOrTrimEmpty(info.ItemSize)) {
			// Only "(" is styled; ItemSize and ")" inherit 14 orange.
			builder.appendTxtToSpannableStrings("(", 14, R.color.orange).appendTxtToSpannableStrings(info.ItemSize).appendTxtToSpannableStrings(")");
		}

		return builder.toSpannableStringBuilder();
	}

	/**
	 * Menu detail line: an optional required-choice icon, the name at 15, an optional size, the
	 * quantity in the suit and an optional surcharge.
	 */
	public static SpannableStringBuilder detailNameSpanForMenu(Context context, FoodInfo info) {
		FoodSpanBuilder builder = new FoodSpanBuilder(context);
		builder.createSpannableStringBuilder();

		if (info.requiredChoose()) {
			builder.appendDrawable(R.drawable.bi_xuan, 0.5f, 0.5f);
			builder.appendTxtToSpannableStrings(info.FoodName, 15, R.color.txt_black);
		} else {
			builder.appendTxtToSpannableStrings(info.FoodName, 15, R.color.txt_black);
		}

		if (!StringUtils.isNullOrTrimEmpty(info.ItemSize)) {
			builder.appendTxtToSpannableStrings("(", 14, R.color.orange).appendTxtToSpannableStrings(info.ItemSize).appendTxtToSpannableStrings(")");
		}
		// " x " sets the food_qty style, and the formatted quantity inherits it.
		builder.appendTxtToSpannableStrings("  x ", 14, R.color.food_qty).appendTxtToSpannableStrings(NumberFormatUtil.formatNum(info.FoodQtyInSuit, 2, true));

		// Only a positive ChangeAmt shows a surcharge; zero or negative values add nothing.
		if (info.ChangeAmt > 0) {
			// This space still inherits the quantity's style, as it is appended before the
			// surcharge text restyles.
			builder.appendTxtToSpannableStrings(" ");
			builder.appendTxtToSpannableStrings(getString2(context, R.string.jia), 13, R.color.red_dark).appendTxtToSpannableStrings(getString2(context, R.string.currency_symbol), 13, R.color.red_dark)
					.appendTxtToSpannableStrings(NumberFormatUtil.formatNum(info.ChangeAmt, 2, true), 14, R.color.red_dark);
		}

		return builder.toSpannableStringBuilder();
	}

	/**
	 * Like foodNameWithSizeForOrder, but with no gift icon.
	 */
	public static SpannableStringBuilder foodNameWithSizeForMenu(Context context, FoodInfo info) {
		FoodSpanBuilder builder = new FoodSpanBuilder(context);
		builder.createSpannableStringBuilder();

		if (info.IsCouponFood) {
			if (info.DyCouponList != null && !info.DyCouponList.isEmpty()) {
				builder.appendDrawable(R.drawable.coupon_dy, 0.5f, 0.5f);
			} else if (info.MtCouponList != null && !info.MtCouponList.isEmpty()) {
				builder.appendDrawable(R.drawable.coupon_mt, 0.5f, 0.5f);
			}
		}

		if (DebugConfig.ShowFoodNo) {
			builder.appendTxtToSpannableStrings(String.format(Locale.getDefault(), "%s(%s)", info.FoodName, info.FoodNo),
					16,
					R.color.txt_black);
		} else {
			builder.appendTxtToSpannableStrings(info.FoodName, 16, R.color.txt_black);
		}

		if (!StringUtils.isNullOrTrimEmpty(info.ItemSize)) {
			builder.appendTxtToSpannableStrings("(", 14, R.color.orange).appendTxtToSpannableStrings(info.ItemSize).appendTxtToSpannableStrings(")");
		}

		return builder.toSpannableStringBuilder();
	}

	/**
	 * Name at 16 black, then the size at 14 orange with no parentheses, then " (SpellName -
	 * FoodNo)", where every piece after " (" inherits 16 dark gray.
	 */
	public static SpannableStringBuilder foodNameWithSpellAndNoForMenu(Context context, FoodInfo info) {
		FoodSpanBuilder builder = new FoodSpanBuilder(context);
		builder.createSpannableStringBuilder().appendTxtToSpannableStrings(info.FoodName, 16, R.color.txt_black);
		if (!StringUtils.isNullOrTrimEmpty(info.ItemSize)) {
			builder.appendTxtToSpannableStrings(info.ItemSize, 14, R.color.orange);
		}
		builder.appendTxtToSpannableStrings(" (", 16, R.color.txt_dark_gray2).appendTxtToSpannableStrings(info.SpellName).appendTxtToSpannableStrings(" - ")
				.appendTxtToSpannableStrings(info.FoodNo).appendTxtToSpannableStrings(")");

		return builder.toSpannableStringBuilder();
	}

	/**
	 * Bottom-list line: the main food with icons, size and tastes, then one indented line per suit
	 * item. Each line ends in "\n", and the last one is removed after the loop.
	 */
	public static SpannableStringBuilder foodNameWithSizeForBottomList(Context context, FoodInfo info) {
		FoodSpanBuilder builder = new FoodSpanBuilder(context);
		builder.createSpannableStringBuilder();

		if (info.IsCouponFood) {
			if (info.DyCouponList != null && !info.DyCouponList.isEmpty()) {
				builder.appendDrawable(R.drawable.coupon_dy, 0.5f, 0.5f);
			} else if (info.MtCouponList != null && !info.MtCouponList.isEmpty()) {
				builder.appendDrawable(R.drawable.coupon_mt, 0.5f, 0.5f);
			}
		}

		if (info.IsGiftFoodInfo) {
			builder.appendDrawable(R.drawable.gift, 0.5f, 0.5f);
		}

		builder.appendTxtToSpannableStrings(info.FoodName, 16, R.color.txt_black);
		if (!StringUtils.isNullOrTrimEmpty(info.ItemSize)) {
			builder.appendTxtToSpannableStrings("(", 14, R.color.orange).appendTxtToSpannableStrings(info.ItemSize).appendTxtToSpannableStrings(")");
		}
		// Tastes come right after the name and size, inside square brackets.
		appendTastes(builder, info);
		if (info.SuitFoodList != null && !info.SuitFoodList.isEmpty()) {
			// Separates the main line from the suit lines. If no suit line is written, the removal
			// after the loop deletes this newline instead.
			builder.appendTxtToSpannableStrings("\n");
			for (FoodInfo group : info.SuitFoodList) {
				// Group entries list their alternatives in SuitFoodChangeList; only those with
				// SuitGroupSaleQty above zero are chosen and printed.
				if (group.isGroup()) {
					if (group.SuitFoodChangeList != null) {
						for (FoodInfo food : group.SuitFoodChangeList) {
							if (food.SuitGroupSaleQty > 0) {
								// The leading two spaces inherit whatever style was stored last,
								// such as a closing taste bracket or a previous quantity.
								builder.appendTxtToSpannableStrings("  ")
										.appendTxtToSpannableStrings(food.foodNameWithSize(), 14, R.color.txt_gray)
										.appendTxtToSpannableStrings(" x ", 14, R.color.food_qty)
										.appendTxtToSpannableStrings(NumberFormatUtil.getShortString(food.FoodQtyInSuit * food.SuitGroupSaleQty));

								appendTastes(builder, food);

								builder.appendTxtToSpannableStrings("\n");
							}
						}
					}
				} else {
					// A non-group entry is a fixed suit item, so its per-suit quantity is shown
					// without a multiplier.
					builder.appendTxtToSpannableStrings("  ")
							.appendTxtToSpannableStrings(group.foodNameWithSize(), 14, R.color.txt_gray)
							.appendTxtToSpannableStrings(" x ", 14, R.color.food_qty)
							.appendTxtToSpannableStrings(NumberFormatUtil.getShortString(group.FoodQtyInSuit));

					appendTastes(builder, group);
					builder.appendTxtToSpannableStrings("\n");
				}
			}

			// Removes the final "\n", so the text ends on the last suit line.
			builder.removeTxtSpannableStrings("\n");
		}

		return builder.toSpannableStringBuilder();
	}

	/**
	 * Group header: name, a dash, the "required" label, the required count in red and the unit
	 * word. Pieces between styled ones inherit 13 gray.
	 */
	public static SpannableStringBuilder groupTitleForMenu(Context context, FoodInfo info) {
		FoodSpanBuilder builder = new FoodSpanBuilder(context);
		builder.createSpannableStringBuilder().appendTxtToSpannableStrings(info.FoodName, 13, R.color.txt_gray)
				.appendTxtToSpannableStrings("  -  ").appendTxtToSpannableStrings(getString2(context, R.string.require_choose))
				.appendTxtToSpannableStrings(" ").appendTxtToSpannableStrings(NumberFormatUtil.formatNum(info.GroupChooseQty, 2, true), 14, R.color.ele_red)
				.appendTxtToSpannableStrings(" ").appendTxtToSpannableStrings(getString2(context, R.string.unit_xiang), 13, R.color.txt_gray);

		info.multipleChoose();

		return builder.toSpannableStringBuilder();
	}

	/**
	 * Group remark: the "chosen" label, the chosen count SuitGroupSaleQty in red and the unit
	 * word.
	 */
	public static SpannableStringBuilder groupRemarkForMenu(Context context, FoodInfo info) {
		FoodSpanBuilder builder = new FoodSpanBuilder(context);
		builder.createSpannableStringBuilder().appendTxtToSpannableStrings(getString2(context, R.string.choosed), 13, R.color.txt_gray)
				.appendTxtToSpannableStrings(" ").appendTxtToSpannableStrings(NumberFormatUtil.formatNum(info.SuitGroupSaleQty, 2, true), 14, R.color.ele_red)
				.appendTxtToSpannableStrings(" ").appendTxtToSpannableStrings(getString2(context, R.string.unit_xiang), 13, R.color.txt_gray);

		return builder.toSpannableStringBuilder();
	}

	/**
	 * Price for a menu cell: the currency symbol, then either a market-price or temporary-food
	 * label or the short sale price, then "/" and the unit.
	 */
	public static SpannableStringBuilder foodPriceWithUnitSpanForMenu(Context context, FoodInfo info) {
		FoodSpanBuilder builder = new FoodSpanBuilder(context);

		String txtFoodPrice;
		if (info.isShiJia()) {
			txtFoodPrice = context.getString(R.string.shi_jia);
		} else if (info.isTempFood()) {
			txtFoodPrice = context.getString(R.string.temp_food);
		} else {
			txtFoodPrice = info.getShortDisplaySalePrice();
		}
		builder.createSpannableStringBuilder().appendTxtToSpannableStrings(getString2(context, R.string.currency_symbol), 16, R.color.red_dark)
				.appendTxtToSpannableStrings(txtFoodPrice, 18, R.color.red_dark);
		// A blank UnitName falls back to the generic unit string; both branches style "/" and let
		// the unit inherit 16 dark gray.
		if (StringUtils.isNullOrTrimEmpty(info.UnitName)) {
			builder.appendTxtToSpannableStrings("/", 16, R.color.txt_dark_gray2).appendTxtToSpannableStrings(getString2(context, R.string.unit_food));
		} else {
			builder.appendTxtToSpannableStrings("/", 16, R.color.txt_dark_gray2).appendTxtToSpannableStrings(info.UnitName);
		}

		return builder.toSpannableStringBuilder();
	}

	/**
	 * Detail price: gift items show the short price struck through in gray, then the full display
	 * price in red; other items show only the red price.
	 */
	public static SpannableStringBuilder foodPriceWithUnitSpanForMenuDetail(Context context, FoodInfo info) {
		FoodSpanBuilder builder = new FoodSpanBuilder(context);

		if (info.IsGiftFoodInfo) {
			builder.createSpannableStringBuilder().appendStrikethroughTxtToSpannableStrings(getString2(context, R.string.currency_symbol), 16, R.color.txt_gray)
					.appendStrikethroughTxtToSpannableStrings(info.getShortDisplaySalePrice(), 18, R.color.txt_gray)
					.appendTxtToSpannableStrings(" ", 16, R.color.red_dark)
					.appendTxtToSpannableStrings(getString2(context, R.string.currency_symbol), 16, R.color.red_dark)
					.appendTxtToSpannableStrings(info.getDisplaySalePrice(), 18, R.color.red_dark);
		} else {
			builder.createSpannableStringBuilder().appendTxtToSpannableStrings(getString2(context, R.string.currency_symbol), 16, R.color.red_dark)
					.appendTxtToSpannableStrings(info.getDisplaySalePrice(), 18, R.color.red_dark);
		}
		if (StringUtils.isNullOrTrimEmpty(info.UnitName)) {
			builder.appendTxtToSpannableStrings("/", 16, R.color.txt_dark_gray2).appendTxtToSpannableStrings(getString2(context, R.string.unit_food));
		} else {
			builder.appendTxtToSpannableStrings("/", 16, R.color.txt_dark_gray2).appendTxtToSpannableStrings(info.UnitName);
		}

		return builder.toSpannableStringBuilder();
	}

	/**
	 * Like the menu price, but the "/" and the unit are 15 instead of 16.
	 */
	public static SpannableStringBuilder foodPriceForBottomList(Context context, FoodInfo info) {
		FoodSpanBuilder builder = new FoodSpanBuilder(context);
		builder.createSpannableStringBuilder().appendTxtToSpannableStrings(getString2(context, R.string.currency_symbol), 16, R.color.red_dark)
				.appendTxtToSpannableStrings(info.getShortDisplaySalePrice(), 18, R.color.red_dark);
		if (StringUtils.isNullOrTrimEmpty(info.UnitName)) {
			builder.appendTxtToSpannableStrings("/", 15, R.color.txt_dark_gray2).appendTxtToSpannableStrings(getString2(context, R.string.unit_food));
		} else {
			builder.appendTxtToSpannableStrings("/", 15, R.color.txt_dark_gray2).appendTxtToSpannableStrings(info.UnitName);
		}

		return builder.toSpannableStringBuilder();
	}

	/**
	 * Order row: a price or giveaway label, the sale quantity, an optional unit in parentheses and
	 * at most one print-state tag.
	 */
	public static SpannableStringBuilder foodInfoSpanForOrder(Context context, FoodInfo info) {
		FoodSpanBuilder builder = new FoodSpanBuilder(context);
		builder.createSpannableStringBuilder();

		// The giveaway flag is checked first, so it wins over the gift flag when both are set.
		if (info.IsZengsong) {
			builder.appendTxtToSpannableStrings(context.getString(R.string.zengsong), 15, R.color.orange);
		} else if (info.IsGiftFoodInfo) {
			builder.appendStrikethroughTxtToSpannableStrings(context.getString(R.string.currency_symbol), 13, R.color.txt_gray)
					.appendStrikethroughTxtToSpannableStrings(info.getShortDisplaySalePrice(), 15, R.color.txt_gray)
					.appendTxtToSpannableStrings(" ", 13, R.color.orange)
					.appendTxtToSpannableStrings(context.getString(R.string.currency_symbol), 13, R.color.orange)
					.appendTxtToSpannableStrings("0.00", 15, R.color.orange);
		} else {
			builder.appendTxtToSpannableStrings(context.getString(R.string.currency_symbol), 13, R.color.orange)
					.appendTxtToSpannableStrings(info.getDisplaySalePrice(), 15, R.color.orange);
		}
		builder.appendTxtToSpannableStrings("  x ", 14, R.color.txt_dark_gray2).appendTxtToSpannableStrings(NumberFormatUtil.formatNum(info.SaleQty, 2, true), 18, R.color.orange);
		if (!StringUtils.isNullOrTrimEmpty(info.UnitName)) {
			// Only "(" is styled 13 gray; the unit and ")" inherit it.
			builder.appendTxtToSpannableStrings("(", 13, R.color.txt_gray).appendTxtToSpannableStrings(info.UnitName).appendTxtToSpannableStrings(")");
		}

		// These two spaces inherit the unit style or, with no unit, the 18 orange quantity style.
		builder.appendTxtToSpannableStrings("  ");
		// The checks run in this order and stop at the first match, so only one tag shows.
		if (info.isPrintStateDengJiao()) {
			builder.appendTxtToSpannableStrings(getString2(context, R.string.deng_jiao), 13, R.color.deng_jiao);
		} else if (info.isPrintStateJiQi()) {
			builder.appendTxtToSpannableStrings(getString2(context, R.string.ji_qi), 13, R.color.ji_qi);
		} else if (info.isPrintStateBuChu()) {
			builder.appendTxtToSpannableStrings(getString2(context, R.string.bu_chu), 13, R.color.bu_chu);
		}

		return builder.toSpannableStringBuilder();
	}

	/**
	 * Order-detail name: name, optional size, quantity, optional surcharge and print-state tag, a
	 * step smaller than foodInfoSpanForOrder.
	 */
	public static SpannableStringBuilder foodNameSpanForOrderDetail(Context context, FoodInfo info) {
		FoodSpanBuilder builder = new FoodSpanBuilder(context);
		builder.createSpannableStringBuilder();

		builder.appendTxtToSpannableStrings(info.FoodName, 14, R.color.txt_dark_gray3);
		if (!StringUtils.isNullOrTrimEmpty(info.ItemSize)) {
			builder.appendTxtToSpannableStrings("(", 13, R.color.orange).appendTxtToSpannableStrings(info.ItemSize).appendTxtToSpannableStrings(")");
		}
		builder.appendTxtToSpannableStrings("  x ", 14, R.color.food_qty);

		// Items in a suit group show per-suit quantity times the group's chosen count; others show
		// the per-suit quantity alone.
		if (info.InSuitGroup) {
			builder.appendTxtToSpannableStrings(NumberFormatUtil.formatNum(info.FoodQtyInSuit * info.SuitGroupSaleQty, 2, true));
		} else {
			builder.appendTxtToSpannableStrings(NumberFormatUtil.formatNum(info.FoodQtyInSuit, 2, true));
		}

		if (info.ChangeAmt > 0) {
			builder.appendTxtToSpannableStrings(" ");
			builder.appendTxtToSpannableStrings(getString2(context, R.string.jia), 12, R.color.red_dark).appendTxtToSpannableStrings(getString2(context, R.string.currency_symbol), 12, R.color.red_dark)
					.appendTxtToSpannableStrings(NumberFormatUtil.formatNum(info.ChangeAmt, 2, true), 13, R.color.red_dark);
		}
		builder.appendTxtToSpannableStrings("  ");
		if (info.isPrintStateDengJiao()) {
			builder.appendTxtToSpannableStrings(getString2(context, R.string.deng_jiao), 12, R.color.deng_jiao);
		} else if (info.isPrintStateJiQi()) {
			builder.appendTxtToSpannableStrings(getString2(context, R.string.ji_qi), 12, R.color.ji_qi);
		} else if (info.isPrintStateBuChu()) {
			builder.appendTxtToSpannableStrings(getString2(context, R.string.bu_chu), 12, R.color.bu_chu);
		}

		return builder.toSpannableStringBuilder();
	}
	/**
	 * Appends the selected tastes as "[A、Bx2]". The first loop checks that at least one is
	 * selected, so empty brackets are never written.
	 */
	private static void appendTastes(FoodSpanBuilder builder, FoodInfo info) {
		if (info.TasteList != null && !info.TasteList.isEmpty()) {
			boolean isTasteSelected = false;
			for (int i = 0; i < info.TasteList.size(); i++) {
				if (info.TasteList.get(i).IsSelected) {
					isTasteSelected = true;
				}
			}

			if (isTasteSelected) {
				builder.appendTxtToSpannableStrings("[", 14, R.color.txt_gray);

				for (TasteInfo ti : info.TasteList) {
					if (ti.IsSelected) {
						// Counts above one get a suffix, e.g. SelectedQty 2 on "Spicy" gives
						// "Spicyx2".
						if (ti.SelectedQty > 1) {
							builder.appendTxtToSpannableStrings(ti.TasteName, 14, R.color.txt_gray)
									.appendTxtToSpannableStrings(String.format(Locale.getDefault(), "x%d", ti.SelectedQty))
									.appendTxtToSpannableStrings("、");
						} else {
							builder.appendTxtToSpannableStrings(ti.TasteName, 14, R.color.txt_gray).appendTxtToSpannableStrings("、");
						}
					}
				}
				// Safe to delete one trailing separator: at least one taste was selected and each
				// one ended in "、".
				builder.removeTxtSpannableStrings("、");

				builder.appendTxtToSpannableStrings("]", 14, R.color.txt_gray);
			}
		}
	}

	/**
	 * Builds the spans from the parallel arrays and sets them on the TextView in one call.
	 */
	public static void setText(Context context, TextView textView, String[] txts, int txtSizes[], int txtColors[]) {
		SpannableStringBuilder spannable = convertTxtToSpannableStrings(context, txts, txtSizes, txtColors);
		textView.setText(spannable);

	}

	public static SpannableStringBuilder convertTxtToSpannableStrings(Context context, String[] txts, int txtSizes[],
			int txtColors[]) {
		// The loop below reads sizes and colors by the text index, so shorter arrays are widened
		// to txts.length first.
		if (txtSizes.length < txts.length) {
			txtSizes = ArrayUtils.expandToSizeWithLastElement(txtSizes, txts.length);
		}

		if (txtColors.length < txts.length) {
			txtColors = ArrayUtils.expandToSizeWithLastElement(txtColors, txts.length);
		}

		SpannableStringBuilder builder = new SpannableStringBuilder();
		int strLength = 0;
		for (int i = 0; i < txts.length; i++) {
			// Blank or whitespace-only texts are skipped with their style, e.g. {"¥", " ", "5"}
			// gives "¥5", with "5" still using index 2.
			if (!StringUtils.isNullOrTrimEmpty(txts[i])) {
				builder.append(txts[i]);
				builder.setSpan(new AbsoluteSizeSpan(txtSizes[i], true), strLength, txts[i].length() + strLength,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder.setSpan(new ForegroundColorSpan(FoodSpanBuilder.getColor2(context, txtColors[i])), strLength, txts[i].length() + strLength,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Tracks the end of the text appended so far, so the next spans start there and
				// skipped entries leave no gap.
				strLength += txts[i].length();
			}
		}

		return builder;
	}

	/**
	 * The currency size defaults to half the amount size but not below 12, e.g. 30 gives 15 and 20
	 * gives 12.
	 */
	public static void setAmountText(Context context, TextView textView, String amt, int amtSize, int color) {
		setAmountText(context, textView, amt, amtSize, Math.max(amtSize / 2, 12), color);
	}

	public static void setAmountText(Context context, TextView textView, String amt, int amtSize, int curreySize,
			int color) {
		// With a null prefix, the full overload takes the two-part branch, so the prefix size and
		// color passed as 0 are never read.
		setAmountText(context, textView, null, amt, 0, amtSize, curreySize, 0, color, color);
	}

	public static void setAmountText(Context context, TextView textView, String amountPrefix, String amount,
			int amountSize, int curreySize, int color) {
		// The prefix takes the amount's size, and all three parts share one color.
		setAmountText(context, textView, amountPrefix, amount, amountSize, amountSize, curreySize, color, color,
				color);
	}

	public static void setAmountText(Context context, TextView textView, String amountPrefix, String amount,
			int amountPrefixSize, int amountSize, int curreySize, int amountPrefixColor, int currencySymbolColor,
			int amountColor) {

		// A null or blank prefix gives "symbol+amount"; otherwise "prefix+symbol+amount", each
		// part with its own size and color.
		if (StringUtils.isNullOrTrimEmpty(amountPrefix)) {
			setText(context, textView, new String[] { getString2(context, R.string.currency_symbol), amount },
					new int[] { curreySize, amountSize }, new int[] { currencySymbolColor, amountColor });
		} else {
			setText(context, textView, new String[] { amountPrefix, getString2(context, R.string.currency_symbol), amount },
					new int[] { amountPrefixSize, curreySize, amountSize },
					new int[] { amountPrefixColor, currencySymbolColor, amountColor });
		}

	}

	/**
	 * Bill row: the sequence number in gray, "、", the name, an optional size and " x " with the
	 * quantity.
	 */
	public static SpannableStringBuilder billFoodNameWithSizeAndQtySpan(Context context, BillItem billItem) {
		FoodSpanBuilder builder = new FoodSpanBuilder(context);
		builder.createSpannableStringBuilder();

		// The "、" separator inherits the sequence number's 13 gray.
		builder.appendTxtToSpannableStrings(billItem.getItemSeq(), 13, R.color.txt_gray).appendTxtToSpannableStrings("、");
		builder.appendTxtToSpannableStrings(billItem.getPluName(), 14, R.color.black);
		if (!StringUtils.isNullOrTrimEmpty(billItem.getItemSize())) {
			builder.appendTxtToSpannableStrings("(", 14, R.color.orange).appendTxtToSpannableStrings(billItem.getItemSize()).appendTxtToSpannableStrings(")");
		}
		// The raw sale quantity inherits the food_qty style set by " x ".
		builder.appendTxtToSpannableStrings(" x ", 14, R.color.food_qty).appendTxtToSpannableStrings(billItem.getSaleQty());

		return builder.toSpannableStringBuilder();
	}

	public static SpannableStringBuilder billFoodNameWithSizeSpan(Context context, BillItem billItem) {
		FoodSpanBuilder builder = new FoodSpanBuilder(context);
		builder.createSpannableStringBuilder();

		builder.appendTxtToSpannableStrings(billItem.getPluName(), 14, R.color.black);
		if (!StringUtils.isNullOrTrimEmpty(billItem.getItemSize())) {
			builder.appendTxtToSpannableStrings("(", 14, R.color.orange).appendTxtToSpannableStrings(billItem.getItemSize()).appendTxtToSpannableStrings(")");
		}

		return builder.toSpannableStringBuilder();
	}

	/**
	 * The quantity and unit are joined with no space, both 14 in txt_color1.
	 */
	public static SpannableStringBuilder billFoodSaleQtyWithUnitSpan(Context context, BillItem billItem) {
		FoodSpanBuilder builder = new FoodSpanBuilder(context);
		builder.createSpannableStringBuilder();

		builder.appendTxtToSpannableStrings(NumberFormatUtil.getShortString(billItem.getSaleQty()), 14, R.color.txt_color1);
		if (!StringUtils.isNullOrTrimEmpty(billItem.getUnitName())) {
			builder.appendTxtToSpannableStrings(billItem.getUnitName(), 14, R.color.txt_color1);
		}

		return builder.toSpannableStringBuilder();
	}

	/**
	 * Three labeled lines (name, mobile, card ID), each label 14 dark gray and each value 18
	 * black.
	 */
	public static SpannableStringBuilder searchCardInfo(Context context, FwyzlSearchCardInfo searchCardInfo) {
		FoodSpanBuilder builder = new FoodSpanBuilder(context);
		builder.createSpannableStringBuilder();
		builder.appendTxtToSpannableStrings(context.getString(R.string.mb_name2), 14, R.color.txt_dark_gray2);
		builder.appendTxtToSpannableStrings(searchCardInfo.MbName, 18, R.color.black);
		// The newline inherits the value's 18 black style.
		builder.appendNewLine();
		builder.appendTxtToSpannableStrings(context.getString(R.string.mb_mobile2), 14, R.color.txt_dark_gray2);
		builder.appendTxtToSpannableStrings(searchCardInfo.Mobile, 18, R.color.black);
		builder.appendNewLine();
		builder.appendTxtToSpannableStrings(context.getString(R.string.card_yccy_s), 14, R.color.txt_dark_gray2);
		// The card ID passes through StringUtils.splitStringWith with a group size of 4 and a
		// space character before display.
		builder.appendTxtToSpannableStrings(StringUtils.splitStringWith(searchCardInfo.CardID, 4, ' ', true), 18, R.color.black);

		return builder.toSpannableStringBuilder();
	}

	/**
	 * A URL ending in ".gif" in any case gets a controller with auto-play so it animates; other
	 * URLs are set directly. A null url throws.
	 */
	public static void loadGifImage(String url, SimpleDraweeView draweeView) {
		if (url.toLowerCase().endsWith(".gif")) {
			DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequest.fromUri(url)).setAutoPlayAnimations(
					true).build();
			draweeView.setController(controller);
		} else {
			draweeView.setImageURI(Uri.parse(url));
		}
	}

	/**
	 * Always builds an auto-playing controller, with no check on the extension.
	 */
	public static void loadLocalGifImage(String url, SimpleDraweeView draweeView) {
		DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequest.fromUri(url)).setAutoPlayAnimations(true).build();
		draweeView.setController(controller);
	}
}
