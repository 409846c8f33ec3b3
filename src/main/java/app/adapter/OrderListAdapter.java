/*
 * Builds an order list that mixes three row kinds from one FoodInfo list: category placeholder
 * rows, ordinary food rows and suit detail rows, chosen by flags on each item in getItemViewType.
 * getView finds or inflates the matching holder, stores the row position in it, and passes it to
 * the matching bind method. Food and suit detail rows also rebuild a tag cloud of the item's
 * selected tastes, wired through a TagConstraintHelper. User actions such as delete, edit, print
 * state change, and taste quantity or choice changes go out through OrderListListener, using the
 * position stored in the holder.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.spannable.FoodSpanBuilder;

import tag.TagCallback;
import tag.TagConstraintHelper;

import com.telvebex.core.domain.FoodInfo;
import com.telvebex.core.domain.TasteInfo;
import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusTagTextView;

import java.util.ArrayList;
import java.util.List;

import me.next.tagview.TagCloudView;

import util.StringUtils;

public class OrderListAdapter extends BaseAdapter {
	
	private final Context context;
	/**
	 * Raw list of FoodInfo that stays null until updateDataSource is called. getCount treats null
	 * as empty.
	 */
	private ArrayList items;
	private OrderListListener listener;

	public interface OrderListListener {
		public abstract void onDelete(int index);
		public abstract void onEdit(int index);
		public abstract void onTasteQtyChanged(CusTagTextView tagView, TasteInfo tasteInfo, List<CusTagTextView> tagViews, List<TasteInfo> tasteInfos);
		public abstract void onTasteChooseChanged();
		public abstract void onCatPrintStateChanged(int index);
	}
	
	public OrderListAdapter(Context context, OrderListListener listener) {
		super();
		this.context = context;
		this.listener = listener; 
	}
	
	// food item holder
	static class OrderItemHolder extends OrderTagHolder {
		/**
		 * The TYPE constants are the view type ids returned by getItemViewType: 0 for category
		 * rows, 1 for food rows and 2 for suit detail rows.
		 */
		static final int TYPE = 1;
		ImageView delView;
		ImageView detailView;
		View bottomLine;
		TextView nameView;
		TextView infoView;
		
		/**
		 * Both the detail icon and the info text call onEdit, so either one opens editing for the
		 * row stored in position.
		 */
		public OrderItemHolder(View view, final OrderListListener listener) {
            delView = (ImageView) view.findViewById(R.id.imgDel);
            detailView = (ImageView) view.findViewById(R.id.imgDetail);
            bottomLine = view.findViewById(R.id.bottomLine);
            nameView = (TextView) view.findViewById(R.id.tvName);
            infoView = (TextView) view.findViewById(R.id.tvInfo);
            tagCloud = (TagCloudView) view.findViewById(R.id.tcvTaste);
            tagConstraints = new TagConstraintHelper();
            
            delView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onDelete(position);
				}
			});
            
            detailView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onEdit(position);
				}
			});
            
            infoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onEdit(position);
				}
			});
        }
	}
	
	// category holder
	static class OrderCatHolder {
		static final int TYPE = 0;
		int position;
		TextView nameView;
		TextView printStateView;

		/**
		 * Only the print state label is clickable. It reports the category row's stored position.
		 */
		public OrderCatHolder(View view, final OrderListListener listener) {
            nameView = (TextView) view.findViewById(R.id.tvName);
            printStateView = (TextView) view.findViewById(R.id.tvPrintState);
            printStateView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onCatPrintStateChanged(position);
				}
			});
        }
	}
	
	// suit detail holder
	static class OrderSuitHolder extends OrderTagHolder {
		static final int TYPE = 2;
		View bottomLine;
        TextView nameView;
        TextView infoView;

		/**
		 * Suit detail rows get no click handlers here. Their only interaction is through the tag
		 * cloud built in setupTagView.
		 */
		public OrderSuitHolder(View view, final OrderListListener listener) {
			bottomLine = view.findViewById(R.id.bottomLineSuit);
            nameView = (TextView) view.findViewById(R.id.tvName);
            infoView = (TextView) view.findViewById(R.id.tvInfo);
            tagCloud = (TagCloudView) view.findViewById(R.id.tcvTaste);
            tagConstraints = new TagConstraintHelper();
        }
	}
	
	/**
	 * Base class shared by food and suit detail holders. It holds the row position, the tag cloud
	 * and the constraint helper that links each tag view to its taste.
	 */
	abstract static class OrderTagHolder {
		int position;
		TagCloudView tagCloud;
		protected TagConstraintHelper tagConstraints;
		
		public void setupTagView(final Context context,
				final OrderListListener listener, ArrayList<TasteInfo> tastes) {
			// Old constraints and tags are cleared first, so a recycled holder carries nothing
			// over from its previous row. A null or empty taste list leaves the cloud empty.
			tagConstraints.clearAll();
			tagCloud.removeAllViews();
			if (tastes == null || tastes.isEmpty())
				return;
			// Labels are built only for selected tastes. The second loop therefore counts only
			// selected tastes in index, so the nth selected taste is matched with the nth child of
			// the cloud.
			List<String> tastesName = new ArrayList<String>();
			for (int i = 0; i < tastes.size(); i++) {
				TasteInfo each = tastes.get(i);
				if (each.IsSelected)
					tastesName.add(each.nameWithPriceAndQty(context.getString(R.string.currency_symbol)));
			}
			tagCloud.setTags(tastesName);
			int index = 0;
			for (TasteInfo each : tastes) {
				if (!each.IsSelected)
					continue;
				final CusTagTextView view = (CusTagTextView) tagCloud.getChildAt(index);
				if (view.isAddMoreTag())
					continue;
				view.setChoose(each.IsSelected);
				view.setRequired(each.IsRequired);
				view.setManual(each.IsManual);
				tagConstraints.addConstraintBetween(view, each);
				// Each loop pass replaces the cloud's single click listener. Every instance
				// behaves the same way, looking up the clicked child by position and passing it to
				// the constraint helper.
				tagCloud.setOnTagClickListener(new TagCloudView.OnTagClickListener() {
					@Override
					public void onTagClick(int position) {
						CusTagTextView view = (CusTagTextView) tagCloud.getChildAt(position);
						tagConstraints.notifyChanged(0, view, new TagCallback.TagCallbackAdapter<CusTagTextView, TasteInfo>() {
							@Override
							public void callback(TagCallback action,
									CusTagTextView view, TasteInfo taste,
									int index, List<CusTagTextView> views,
									List<TasteInfo> tastes,
									CusTagTextView regularView,
									TasteInfo regularTaste) {
								// A taste with QuantityEnable hands the change to the listener for
								// quantity handling. Any other taste is toggled here, both on the
								// view and in the taste data.
								if (taste.QuantityEnable) {
									// add quantity
									if (listener != null)
										listener.onTasteQtyChanged(view, taste, views, tastes);
								} else {
									// set tag view choose status
									view.setChoose(!view.isChoose());
									// set choose status
									taste.setTasteChoosedAndQty(!taste.IsSelected);
									// When the toggle just selected a taste that is not
									// MultiCheck, every view and taste in the lists supplied by
									// the helper is set back to unchosen.
									if (taste.IsSelected && !taste.MultiCheck) {
										for (int m = 0; m < views.size(); m++) {
											views.get(m).setChoose(false); 
										}
										for (int n = 0; n < tastes.size(); n++) {
											tastes.get(n).setTasteChoosedAndQty(false);
										}
									}
									if (listener != null)
										listener.onTasteChooseChanged();
								}
							}
						});
					}
				});
				index++;
			}
		}

	}
	
	/**
	 * If none of the three print states applies, the label and background are cleared.
	 */
	private void bindCatCell(OrderCatHolder holder, FoodInfo item) {
		if (holder == null)
			return;
		holder.nameView.setText(item.getFoodCatInfo().CatName);
		// The print states are checked in a fixed order, BuChu, then DengJiao, then JiQi, so the
		// first true one decides the label and background.
		if (item.isPrintStateBuChu()) {
			holder.printStateView.setText(context
					.getString(R.string.bu_chu));
			holder.printStateView.setBackground(context.getResources()
					.getDrawable(R.drawable.bg_button_buchu_round));
		} else if (item.isPrintStateDengJiao()) {
			holder.printStateView.setText(context
					.getString(R.string.deng_jiao));
			holder.printStateView.setBackground(context.getResources()
					.getDrawable(R.drawable.bg_button_dengjiao_round));
		} else if (item.isPrintStateJiQi()) {
			holder.printStateView.setText(context
					.getString(R.string.ji_qi));
			holder.printStateView.setBackground(context.getResources()
					.getDrawable(R.drawable.bg_button_jiqi_round));
		} else {
			holder.printStateView.setText(StringUtils.emptyString());
			holder.printStateView.setBackground(null);
		}
	}
	
	private void bindFoodCell(OrderItemHolder holder, FoodInfo item) {
		if (holder == null)
			return;
		holder.nameView.setText(FoodSpanBuilder.foodNameWithSizeForOrder(context, item));
		holder.infoView.setText(FoodSpanBuilder.foodInfoSpanForOrder(context, item));
		// tag view
		holder.setupTagView(context, listener, item.TasteList);
	}
	
	private void bindSuitDetail(OrderSuitHolder holder, FoodInfo item) {
		if (holder == null)
			return;
		holder.nameView.setText(FoodSpanBuilder.foodNameSpanForOrderDetail(context, item));
		// The info text is set to empty explicitly, because a recycled suit row could otherwise
		// keep text from an earlier bind.
		holder.infoView.setText(StringUtils.emptyString());
		// tag view
		holder.setupTagView(context, listener, item.TasteList);
	}

	@Override
	public int getCount() {
		if (items == null)
			return 0;
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		FoodInfo item = (FoodInfo) items.get(position);
		// The placeholder flag is checked before the suit flag, so an item with both flags set is
		// shown as a category row.
		if (item.IsCatPlaceHolder)
			return OrderCatHolder.TYPE; // 0
		if (item.IsSuitDetail)
			return OrderSuitHolder.TYPE; // 2
		return OrderItemHolder.TYPE; // 1
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OrderCatHolder itemCatHolder = null;
		OrderItemHolder itemItemHolder = null;
		OrderSuitHolder itemSuitHolder = null;
		int viewType = getItemViewType(position);
		FoodInfo item = (FoodInfo) items.get(position);
		
		// init
		if (viewType == OrderCatHolder.TYPE) {
			// The tag's exact class is checked because a recycled view may come from another row
			// kind. On a mismatch, a fresh cell of the right layout is inflated.
			if (convertView != null && convertView.getTag() != null
					&& convertView.getTag().getClass() == OrderCatHolder.class) {
				itemCatHolder = (OrderCatHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.order_list_cell_cat, parent, false);
				itemCatHolder = new OrderCatHolder(convertView, listener);
				convertView.setTag(itemCatHolder);
			}
		} else if (viewType == OrderItemHolder.TYPE) {
			if (convertView != null && convertView.getTag() != null
					&& convertView.getTag().getClass() == OrderItemHolder.class) {
				itemItemHolder = (OrderItemHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.order_list_cell, parent, false);
				itemItemHolder = new OrderItemHolder(convertView, listener);
				convertView.setTag(itemItemHolder);
			}
		} else if (viewType == OrderSuitHolder.TYPE) {
			if (convertView != null && convertView.getTag() != null 
					&& convertView.getTag().getClass() == OrderSuitHolder.class) {
				itemSuitHolder = (OrderSuitHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.order_list_cell_food_detail, parent, false);
				itemSuitHolder = new OrderSuitHolder(convertView, listener);
				convertView.setTag(itemSuitHolder);
			}
		}
		
		// display
		if (viewType == OrderCatHolder.TYPE) {
			// The position is stored before binding so that the holder's click handlers report
			// this row.
			itemCatHolder.position = position;
			bindCatCell(itemCatHolder, item);
		} else if (viewType == OrderItemHolder.TYPE) {
			itemItemHolder.position = position;
			bindFoodCell(itemItemHolder, item);
		} else if (viewType == OrderSuitHolder.TYPE) {
			itemSuitHolder.position = position;
			bindSuitDetail(itemSuitHolder, item);
		}
		
		return convertView;
	}
	
	/**
	 * Stores the caller's list reference and does not notify the list, so a redraw depends on the
	 * caller.
	 */
	public void updateDataSource(ArrayList<FoodInfo> items) {
		this.items = items;
	}
	
}
