/*
 * Lets the user confirm the quantity of a weighable dish on the current table, either by typing it
 * or by scanning a barcode that encodes an amount. onCreate requests the table's sale list, and
 * the callback keeps only items whose canChengZhong is true before showing them in the list.
 * Pressing confirm loads the menu client setting once, and its HaveUnWeightOtBcp flag picks
 * scanning (request 10, answered through a CaptureEvent) or typed entry (request 11). Both paths
 * end in submitConfirmedQty for the row in selectedIndex, and a successful submit closes the
 * screen with RESULT_OK.
 */
package com.telvebex.fwyzl.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.core.domain.FoodCate;
import com.telvebex.core.domain.MenuClientSetting;
import com.telvebex.core.domain.predicate.IParseBillListPredicate;
import com.telvebex.fwyzl.activity.share.BaseDialogTableManagerActivity;
import com.telvebex.fwyzl.activity.share.CaptureActivity;
import com.telvebex.fwyzl.activity.share.ConfirmBoxActivity;
import com.telvebex.fwyzl.activity.share.PopEditorActivity;
import com.telvebex.fwyzl.event.CaptureEvent;
import com.telvebex.fwyzl.saas.R;

import clientsetting.ClientSettingCallback;
import clientsetting.ClientSettingPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import telvebex.model.system.Action;

import model.ApiResult;
import model.BillItem;

import cashier.ClientSettingPresenterImpl;

import util.NumberFormatUtil;
import util.StringUtils;

import app.adapter.ReturnFoodAdapter2;

//桌台确认重量
public class TableConfirmQtyActivity extends BaseDialogTableManagerActivity
		implements ClientSettingCallback {
	@Override
	protected boolean isBackAllowed() {
		// Back closes the dialog with a cancel result so the caller sees an explicit
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED, new Intent());
		finish();
		return false;
	}

	/**
	 * The context must be an Activity because of the cast below, and the caller receives the
	 * outcome in its onActivityResult under requestCode.
	 */
	public static void actionStartForResult(Context context, String title, int requestCode) {
		Intent intent = new Intent(context, TableConfirmQtyActivity.class);
		intent.putExtra("title", title);
		((Activity) context).startActivityForResult(intent, requestCode);
	}

	private String title;
	/**
	 * Replaced wholesale by the filtered list from getTableSaleListCallback, so it holds only
	 * weighable items.
	 */
	private List foodList = new ArrayList<>();

	private ReturnFoodAdapter2 adapter;

	/**
	 * Starts at 0, so the first row counts as selected once the list loads; the bounds checks in
	 * confirmByQty and confirmByScan catch an empty list.
	 */
	private int selectedIndex;

	private ClientSettingPresenter presenter;
	/**
	 * Cached after the first successful fetch, so later confirm presses skip the network; after a
	 * failed fetch it stays null and the next press asks again.
	 */
	private MenuClientSetting clientSetting;

	/*
	 * 释放网络请求的资源
	 */
	private void releasePresenter() {
		if (null != presenter) {
			presenter.onDestroy();
		}
	}
	/*
	 * 装载客户端设置，请求网络
	 */
	private void requestClientSetting() {
		showLoading();
		// The answer arrives in getClientSettingCallback, which hands it to applyClientSetting on
		// the UI thread.
		presenter.getClientSetting(backEnabled, getAppConfig().DogNo);
	}
	/*
	 * 装载桌台点单列表，请求网络
	 */
	private void requestTableSaleList() {
		showLoading();
		// Asks for the current table's bill; getTableSaleListCallback fills the list from the
		// result.
		tablePresenter.getTableSaleList(backEnabled, getAppConfig().DogNo, getAppConfig().DogPwd,
				getFWYZLApplication().getLoginUser().getAccount(),
				getFWYZLApplication().getLoginUser().getPassword(),
				getAppConfig().isKuaiCanMode(),
				application.getTableManager().getCurrTableNo(),
				StringUtils.emptyString());
	}
	/*
	 * 装载标题
	 */
	private void loadTitle(){
		title = getIntent().getStringExtra("title");
	}
	/*
	 * 初始化网络请求
	 */
	private void initPresenter(){
		if(null == presenter){
			presenter = new ClientSettingPresenterImpl(this, this);
		}
	}
	/*
	 * 前端交互
	 */
	private void proceedWithSetting() {
		// With a cached setting the choice is made at once; otherwise it is made in
		// applyClientSetting after the request returns.
		if (null != clientSetting) {
			if ("Y".equals(clientSetting.HaveUnWeightOtBcp)) {
				confirmByScan();
			} else {
				confirmByQty();
			}
		} else {
			initPresenter();
			requestClientSetting();
		}
	}
	private void applyClientSetting(boolean suc, MenuClientSetting resp) {
		hideLoading();
		if (suc) {
			clientSetting = resp;
			if ("Y".equals(resp.HaveUnWeightOtBcp)) {
				confirmByScan();
			} else {
				confirmByQty();
			}
		} else {
			// If the setting cannot be loaded, typed entry is used as a fallback so the user can
			// still confirm.
			confirmByQty();
		}
	}

	/*
	 * 刷新菜品列表
	 */
	private void refreshFoodList() {
		adapter.updateDataSource(foodList);
		adapter.notifyDataSetChanged();
	}

	private void confirmByQty() {
		if (selectedIndex < 0 || selectedIndex >= foodList.size()) {
			showToastOrMsgBox(getString(R.string.tb_return_no_food));
			return;
		}
		showQtyEditor();
	}

	// 条码第8至12位为金额（单位：分）
	private void handleBarcode(String barcode){
		if (barcode.length() != 13) {
			showLongOrShortToast(getString(R.string.barcode_length_err_13));
			return;
		}
		double qtyPri = StringUtils.parseToDouble(barcode.substring(7, 12), 0.00) / 100.00;
		// A zero or negative price would make the division below meaningless, so the scan is
		// rejected.
		if (((BillItem) foodList.get(selectedIndex)).getSalePriceVal() <= 0.00) {
			showLongOrShortToast(getString(R.string.divisor_non_zero));
			return;
		}
		double qty = qtyPri / ((BillItem) foodList.get(selectedIndex)).getSalePriceVal();
		// Shows the amount for approval and carries the unformatted quantity, such as "0.5", as
		// extra info; on OK, request 12 returns it through onActivityResult.
		showConfirm(getString(R.string.tb_confirm_food_qty),
				String.format(Locale.CHINA,
						"%s：%.2f",
						getString(R.string.tb_confirm_price),
						qtyPri),
				getString(com.sunmi.paylib.R.string.cancel),
				getString(com.sunmi.paylib.R.string.ok),
				"" + qty, 12);
	}
	private void confirmByScan() {
		if (selectedIndex < 0 || selectedIndex >= foodList.size()) {
			showToastOrMsgBox(getString(R.string.tb_return_no_food));
			return;
		}
		startBarcodeScan();
	}
	private void submitConfirmedQty(String qty) {
		showLoading();
		// Sends the chosen item's PLU number and item sequence with the quantity, using whatever
		// row is selected at submit time.
		tablePresenter.confirmTableFoodQty(backEnabled, getAppConfig().DogNo, getAppConfig().DogPwd,
				getFWYZLApplication().getLoginUser().getAccount(),
				getFWYZLApplication().getLoginUser().getPassword(),
				application.getTableManager().getCurrTableNo(),
				((BillItem) foodList.get(selectedIndex)).getPluNo(), qty,
				((BillItem) foodList.get(selectedIndex)).getItemSeq());
	}
	private void initFoodList(){
		RecyclerView rvFoodList = findViewById(R.id.listFoodView);
		rvFoodList.setLayoutManager(new LinearLayoutManager(this));

		adapter = new ReturnFoodAdapter2(this, new ReturnFoodAdapter2.ItemSelectListener() {
			@Override
			public void onItemSelected(int position) {
				// The adapter's highlight and this field must move together so the submitted item
				// matches the highlighted row.
				selectedIndex = position;
				adapter.updateSelectedIndex(position);
				adapter.notifyDataSetChanged();
			}
		});
		adapter.updateSelectedIndex(selectedIndex);
		rvFoodList.setAdapter(adapter);
	}

	private void showQtyEditor(){
		// Opens a numeric editor whose title includes the dish name, passing both the raw and the
		// two-decimal sale quantity; request 11 returns the entered value.
		PopEditorActivity.actionStartForResult(
				this,
				getString(R.string.tb_confirm_no_qty) + "(" + ((BillItem) foodList.get(selectedIndex)).getPluName() + ")",
				"" + ((BillItem) foodList.get(selectedIndex)).getSaleQtyVal(),
				NumberFormatUtil.formatNum(((BillItem) foodList.get(selectedIndex)).getSaleQtyVal(), 2, false),
				null, "numberic", 11);
	}
	private void startBarcodeScan(){
		// The scanner opens only if the camera permission check succeeds; the scan result comes
		// back as a CaptureEvent rather than an activity result.
		checkPermissionByXX(
				Manifest.permission.CAMERA,
				this,
				new Action() {
					@Override
					public void doAction() {
						CaptureActivity.actionStart(
								TableConfirmQtyActivity.this,
								getString(R.string.scan_barcode2),
								10);
					}
				});
	}
	@Override
	public void confirmTableFoodQtyCallback(boolean suc, String message, ApiResult resp) {
		// On failure the message shows for two seconds and the screen stays open so the user can
		// retry.
		if (!suc) {
			hideLoading(message, 2000L);
			return;
		}
		hideLoading(message, 2000L, new Action() {
			@Override
			public void doAction() {
				// The finishing steps run on the UI thread because the loading callback gives no
				// such guarantee.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
		});
	}

	@Override
	public void getClientSettingCallback(boolean suc, String message, boolean forCoupon, int tag, MenuClientSetting setting, HashMap<String, Object> customData) {
		runOnUiThread(()->{
			TableConfirmQtyActivity.this.applyClientSetting(suc, setting);
		});
	}
	@Override
	public void getTableSaleListCallback(boolean suc, String message, ApiResult resp, List<BillItem> itemList) {
		if (!suc) {
			hideLoading(message, 2000L);
			return;
		}
		hideLoadingImmediately();
		foodList = BillItem.filterBillList(itemList,
				new IParseBillListPredicate() {
					@Override
					public boolean add(BillItem billItem, FoodCate cate, FoodCate sideCate) {
						return billItem.canChengZhong();
					}
				});
		runOnUiThread(()->{
			TableConfirmQtyActivity.this.refreshFoodList();
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled editor or confirm box does nothing, leaving the user on the list.
		if (requestCode == 11) {// 称量重量输入
			if (resultCode == RESULT_OK) {
				submitConfirmedQty(PopEditorActivity.getVal(data));
			}
		} else if (requestCode == 12) {
			if (resultCode == RESULT_OK) {
				submitConfirmedQty(ConfirmBoxActivity.getExtInfo(data));
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_table_confirm_qty);
		// Must be registered before a scan can be started, and is unregistered in onDestroy, to
		// receive CaptureEvent from the scanner.
		EventBus.getDefault().register(this);
		loadTitle();
		initTablePresenter();
		((TextView) findViewById(R.id.tvTitle)).setText(title);
		findViewById(R.id.btnCancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						setResult(RESULT_CANCELED, intent);
						finish();
					}
				});
		findViewById(R.id.btnManualConfirm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						proceedWithSetting();
					}
				});
		initFoodList();
		requestTableSaleList();
	}
	@Override
	public void onDestroy() {
		// Unregistering first stops scan events from reaching a screen that is being torn down.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
		releasePresenter();
		releaseTablePresenter();
	}
	@Subscribe
	public void onEventMainThread(CaptureEvent e) {
		// The scanner screen is closed here and the reference dropped so the event does not keep
		// it alive.
		if (null != e.captureActivity) {
			e.captureActivity.finish();
			e.captureActivity = null;
		}
		// Only scans started with code 10 from startBarcodeScan are handled; any other code just
		// shows a notice.
		if (e.requestCode == 10) {
			handleBarcode(StringUtils.notNullString(e.result));
		} else {
			showLongOrShortToast(getString(R.string.scan_unhandle));
		}
	}
}
