/*
 * Base screen for taking a payment on an order. readIntentExtras loads the shared extras.
 * submitPay builds a list of OrderPay entries: used group-buy coupons, the main tender, a
 * rounding-off line, or a zero line. It saves the submission to the local database before sending
 * the payment XML, and stops there if that save fails. On success it clears used coupons, removes
 * the saved record, marks the screen finished and shows a message box with request code 213;
 * onActivityResult then prints or returns home. Back navigation is gated by payStep, canGoBack and
 * finished, and subclasses supply the data manager, intent parsing and message display.
 */
package com.telvebex.fwyzl.activity.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvebex.core.domain.OrderPay;
import com.telvebex.core.domain.coupon.DouyinCouponItem;
import com.telvebex.core.domain.coupon.MeituanCouponItem;
import com.telvebex.fwyzl.FWYZLApplication;
import com.telvebex.fwyzl.activity.share.BaseActivity;
import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.model.SendOrderPackFlow;

import coupon.CouponPresenter;
import couponcontract.MeituanCouponService;
import f1.PayHelper;
import payresult.PayCheckResult;
import i1.PayEndInfo;
import httpcallback.CheckPayInfoCallback;
import couponimpl.CouponPresenterImpl;
import couponpresenter.MeituanCouponPresenterImpl;
import util.NumberFormatUtil;
import util.AppLogger;
import util.StringUtils;
import t1.BillManager;
import app.spannable.SoundPlayer;
import http.HttpClient;
import order.PayFlowManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public abstract class PayBaseActivity  extends BaseActivity {
	/**
	 * Chooses how submitPay sets the back-navigation state and whether buildPayList adds a main
	 * tender entry; PayZero adds none.
	 */
	public static enum SubmitType {
		CardPay,//银行卡支付
		OnlinePay,//在线支付（即时）
		CashPay,//现金支付
		PayZero //支付金额为0
	}
	
	/**
	 * Progress of the current submission: Default before submitting,
	 * PrepareSubmitOnlinePaySuccessInfo once a card or online submit starts, Finished after
	 * success; handleBackPress picks its toast from it.
	 */
	protected static enum PayStep {
		Default,
		PrepareSubmitOnlinePaySuccessInfo,
		Finished
	}
	protected PayHelper dataManager;
	
	protected PayStep payStep = PayStep.Default;
	/**
	 * Value returned by handleBackPress; submitPay clears it for card and online pay so the screen
	 * cannot be left while the result is pending, and sets it for cash.
	 */
	protected boolean canGoBack = true;
	/**
	 * Set once the payment is confirmed; from then on back navigation goes to the home root
	 * instead of a normal back.
	 */
	private boolean finished;
	/**
	 * Latest status or error text, repeated as a toast on back press and emptied on success.
	 */
	protected String lastMessage;
	/**
	 * Return text from a successful submission, printed by printOnDevice after the 213 message box
	 * closes.
	 */
	protected String returnMessage;
	
	
	protected String title;
	protected String tableNo;
	protected String payNo;
	protected String payCardNo;
	protected String bizText;
	protected String uniqueFlowNo;
	
	////出单份数
	protected int prtBillCount;
	/**
	 * This class only reads these payment-detail fields, copying them as they are into the main
	 * entry and the zero-amount entry.
	 */
	protected String changeAmt;
	protected String discAmt;
	protected boolean printEnabled;
	protected String payMbName;
	protected String payMbMobile;
	protected String payMbLeftAmt;
	protected String payMbLeftScore;
	protected String extraTag;
	/**
	 * Written as OutFlowNo on every entry buildPayList creates, coupon entries included.
	 */
	protected String outFlowNo;
	
	/**
	 * Created in onCreate and destroyed in onDestroy; plays the trade-success sound only when
	 * isKuaiCanMode() is true.
	 */
	protected SoundPlayer soundPlayer;
					
	///抖音团购
	private CouponPresenter douyinCouponManager;
	//美团团购
	private MeituanCouponService meituanCouponManager;
	
	/**
	 * Called once in onCreate; the result is kept in dataManager.
	 */
	protected abstract PayHelper createDataManager();
	
	/**
	 * 要实现这个方法，并从Intent中读取参数值
	 * */
	protected abstract void parseIntent(Intent data);
	
	/**
	 * Used when saving the submission fails, when the server rejects it, and when the request
	 * fails.
	 */
	protected abstract void showErrorMessage(String message);
			
	/**
	 * Receives the parsed result before coupons are cleared and the finished state is set.
	 */
	protected abstract void handlePayResult(PayEndInfo data);
	
	protected abstract void showPayMessage(String message);
		
	@Override
	protected boolean isBackAllowed() {
		return handleBackPress();
	}
	
	/**
	 * Shows a toast matching payStep, then allows back only if canGoBack, except after success,
	 * when it jumps home itself.
	 */
	protected boolean handleBackPress() {
		if(finished) {
			// Returning false stops the default back, since navigation to the home root already
			// happened.
			FWYZLApplication.navToHomeOnRoot(this);
			return false; 
		}
		if(payStep == PayStep.Default) {
			if(!StringUtils.isNullOrTrimEmpty(lastMessage)) {
				showLongToast(lastMessage);
			}
		} else if(payStep == PayStep.PrepareSubmitOnlinePaySuccessInfo) {
			// Card and online submissions that have not succeeded get the navigate-back failure
			// text, with the last message in brackets when there is one.
			if(!StringUtils.isNullOrTrimEmpty(lastMessage)) {
				showLongToast(getString(com.telvebex.fwyzl.saas.R.string.report_pay_finish_failed_navback)
						+ "(" + lastMessage +")");
			} else {
				showLongToast(getString(com.telvebex.fwyzl.saas.R.string.report_pay_finish_failed_navback));;
			}
		}
		return canGoBack;
	}
	
	/**
	 * Static accessors called from the anonymous pay callback in submitPay.
	 */
	static void setFinished(PayBaseActivity activity, boolean finished) {
		activity.finished = finished;
	}
	
	static boolean clearUsedCouponsFor(PayBaseActivity activity, String dogNo) {
		return activity.clearUsedCoupons(dogNo);
	}
	
	protected static void startPayActivity(Context ctx, String title, String tableNo, String payNo, String payCardNo, String bizText, String uniqueFlowNo, int prtBillCount, Class activityClass) {
		Intent intent = buildPayIntent(ctx,title, tableNo,payNo, payCardNo, bizText, uniqueFlowNo, prtBillCount, activityClass);
		ctx.startActivity(intent);		
	}
	
	/**
	 * The extra keys must match those read in readIntentExtras.
	 */
	protected static Intent buildPayIntent(Context ctx, String title, String tableNo,String payNo, String payCardNo, String bizText, String uniqueFlowNo, int prtBillCount, Class activityClass) {
		Intent intent = new Intent(ctx, activityClass);
		intent.putExtra("title", title);
		intent.putExtra("tableNo", tableNo);
		intent.putExtra("payNo", payNo);
		intent.putExtra("payCardNo", payCardNo);
		intent.putExtra("bizText", bizText);
		intent.putExtra("uniqueFlowNo", uniqueFlowNo);
		intent.putExtra("prtBillCount", prtBillCount);
		return intent;
	}
	
	protected void readIntentExtras() {
		Intent data = this.getIntent();
		this.title = data.getStringExtra("title");
		this.tableNo = data.getStringExtra("tableNo");	
		this.payNo = data.getStringExtra("payNo");
		this.payCardNo = data.getStringExtra("payCardNo");
		this.bizText= data.getStringExtra("bizText");
		this.uniqueFlowNo = data.getStringExtra("uniqueFlowNo");
		// Defaults to one copy when the extra is absent; used as the print count in
		// onActivityResult.
		this.prtBillCount = data.getIntExtra("prtBillCount", 1);
		
		// Runs after the shared fields are set, so subclass parsing can rely on them.
		this.parseIntent(data);
	}
	
	
	/**
	 * True only for 210, 211, 212, 217 and 213; onActivityResult checks its own set, which adds
	 * 215 and 216 and handles 213 apart.
	 */
	protected boolean isPayResultCode(int requestCode) {
		return requestCode == 210
		    || requestCode == 211
		    || requestCode == 212
		    || requestCode == 217
		    || requestCode == 213;
	}
	
	/**
	 * Both managers are always asked to clear; the result is true only when both exist and both
	 * report success.
	 */
	private boolean clearUsedCoupons(String dogNo) {
		boolean d = douyinCouponManager == null ? false : douyinCouponManager.clearUsedCouponList(dogNo);
		boolean m = meituanCouponManager == null ? false : meituanCouponManager.clearUsedCouponList(dogNo);
		return d && m;
	}
	
	private void destroyDouyinManager() {
		if(douyinCouponManager != null) {
			douyinCouponManager.onDestroy();
		}
	}
	
	private void destroyMeituanManager() {
		if(meituanCouponManager != null) {
			meituanCouponManager.onDestroy();
		}
	}
	
	/**
	 * Makes one entry per used coupon for dogNo, the Douyin coupons before the Meituan ones. Face
	 * value goes to PayAmt and paid price to BuyPrice, both formatted with two decimals.
	 */
	private List buildCouponPayList(String dogNo, String uniqueFlowNo) {
		List data=new ArrayList();
		
		if(douyinCouponManager != null) {
			for(DouyinCouponItem couponItem : douyinCouponManager.getUsedCouponList(dogNo)) {
				OrderPay orderPay = new OrderPay();
				orderPay.PayNo = "DY";
				orderPay.PayAmt = NumberFormatUtil.formatNum(couponItem.marketPrice, 2, false);
				orderPay.BuyPrice = NumberFormatUtil.formatNum(couponItem.payAmount, 2, false);
				orderPay.OutFlowNo = uniqueFlowNo;
				orderPay.ChangeAmt = StringUtils.emptyString();
				// Joins the two IDs with a bar, e.g. verifyId "v1" and certificateId "c9" give
				// "v1|c9".
				orderPay.PayCardNo = String.format("%s|%s", couponItem.verifyId, couponItem.certificateId);	
				
				orderPay.DiscAmt = StringUtils.emptyString();
				orderPay.PayMbName = StringUtils.emptyString();
				orderPay.PayMbMobile = StringUtils.emptyString();
				orderPay.PayMbLeftAmt = StringUtils.emptyString();
				orderPay.PayMbLeftScore = StringUtils.emptyString();
				
				data.add(orderPay);
			}			
		}
		
		if(meituanCouponManager != null) {
			for(MeituanCouponItem couponItem : meituanCouponManager.getUsedCouponList(dogNo)) {
				OrderPay orderPay = new OrderPay();
				orderPay.PayNo = "MT";
				orderPay.PayAmt = NumberFormatUtil.formatNum(couponItem.dealValue, 2, false);
				orderPay.BuyPrice = NumberFormatUtil.formatNum(couponItem.dealPrice, 2, false);
				orderPay.OutFlowNo = uniqueFlowNo;
				orderPay.ChangeAmt = StringUtils.emptyString();
				orderPay.PayCardNo = couponItem.couponCode;
				
				orderPay.DiscAmt = StringUtils.emptyString();
				orderPay.PayMbName = StringUtils.emptyString();
				orderPay.PayMbMobile = StringUtils.emptyString();
				orderPay.PayMbLeftAmt = StringUtils.emptyString();
				orderPay.PayMbLeftScore = StringUtils.emptyString();
				
				data.add(orderPay);
			}				
		}
		
		return data;
	}
	
	/**
	 * Entry order: coupons, then the main tender unless PayZero, then rounding-off when positive,
	 * or a zero entry if nothing else was added. The main amount is the bill's remaining amount
	 * due, taken from BillManager.
	 */
	private List buildPayList(SubmitType submitType, String payAmt) {
		List data = buildCouponPayList(getAppConfig().DogNo,this.outFlowNo);
				
		if(submitType != SubmitType.PayZero) {
			OrderPay orderPay = new OrderPay();
			if(submitType == SubmitType.CashPay) {
				orderPay.PayNo = this.payNo;
				orderPay.PayAmt = BillManager.getDefaultManager().getLeftShouldPayAmtString();
				orderPay.OutFlowNo = this.outFlowNo;
				orderPay.ChangeAmt = this.changeAmt;
				orderPay.PayCardNo = this.payCardNo;
				orderPay.DiscAmt = this.discAmt;
				orderPay.PayMbName = payMbName;
				orderPay.PayMbMobile = payMbMobile;
				orderPay.PayMbLeftAmt = payMbLeftAmt;
				orderPay.PayMbLeftScore = payMbLeftScore;					
			} else {
				orderPay.PayNo = this.payNo;
				orderPay.PayAmt = BillManager.getDefaultManager().getLeftShouldPayAmtString();				
				orderPay.OutFlowNo = this.outFlowNo;
				orderPay.ChangeAmt = this.changeAmt;
				orderPay.PayCardNo = this.payCardNo;
				orderPay.DiscAmt = this.discAmt;
				orderPay.PayMbName = payMbName;
				orderPay.PayMbMobile = payMbMobile;
				orderPay.PayMbLeftAmt = payMbLeftAmt;
				orderPay.PayMbLeftScore = payMbLeftScore;					
			}	
			data.add(orderPay);
		}
		
		
		//抹零支付信息
		if(BillManager.getDefaultManager().getMolingAmt() > 0) {
			OrderPay molingPay =  new OrderPay();
			molingPay.PayNo = "SC0";
			molingPay.PayAmt = BillManager.getDefaultManager().getMolingAmtString();
			molingPay.BuyPrice = StringUtils.emptyString();;
			molingPay.OutFlowNo = this.outFlowNo;
			molingPay.ChangeAmt = StringUtils.emptyString();
			molingPay.PayCardNo = StringUtils.emptyString();
			molingPay.DiscAmt = StringUtils.emptyString();
			molingPay.PayMbName = StringUtils.emptyString();
			molingPay.PayMbMobile = StringUtils.emptyString();
			molingPay.PayMbLeftAmt = StringUtils.emptyString();
			molingPay.PayMbLeftScore = StringUtils.emptyString();	
			data.add(molingPay);
		}
		
		// Reached only for PayZero with no used coupons and no rounding-off amount, since every
		// other path adds an entry; the submission then still carries one zero-amount line.
		if(data.isEmpty()){
			OrderPay orderPay = new OrderPay();
			orderPay.PayNo = StringUtils.notNullString(this.payNo,"SCA");
			orderPay.PayAmt = "0";
			orderPay.OutFlowNo = this.outFlowNo;
			orderPay.ChangeAmt = this.changeAmt;
			orderPay.PayCardNo = this.payCardNo;
			orderPay.DiscAmt = this.discAmt;
			orderPay.PayMbName = payMbName;
			orderPay.PayMbMobile = payMbMobile;
			orderPay.PayMbLeftAmt = payMbLeftAmt;
			orderPay.PayMbLeftScore = payMbLeftScore;	
			data.add(orderPay);			
		}
		
		return data;
	}
	
	/**
	 * Loads the used-coupon list for DogNo here, so buildCouponPayList can read it when paying.
	 */
	private void initDouyinManager() {
		douyinCouponManager = new CouponPresenterImpl(this, null);
		douyinCouponManager.initUsedCouponList(this.getAppConfig().DogNo);
	}
	
	private void initMeituanManager() {
		meituanCouponManager = new MeituanCouponPresenterImpl(this, null);
		meituanCouponManager.initUsedCouponList(this.getAppConfig().DogNo);
	}
	
	/*刷卡支付*/
	protected void submitCardPay() {
		submitPay(SubmitType.CardPay, StringUtils.emptyString());
	}
	
	/*现金支付*/
	protected void submitCashPay(String returnAmt) {
		submitPay(SubmitType.CashPay, returnAmt);
	}
	
	/*在线支付*/
	protected void submitOnlinePay() {
		submitPay(SubmitType.OnlinePay, StringUtils.emptyString());

	}
	
	/*支付金额为0*/
	protected void submitPayZero() {
		submitPay(SubmitType.PayZero, StringUtils.emptyString());
	}
	
	/*提交支付信息*/
	private void submitPay(final SubmitType submitType, final String returnAmt) {		
		
		// PayZero leaves canGoBack and payStep unchanged.
		if(submitType==SubmitType.CardPay || submitType == SubmitType.OnlinePay) {
			canGoBack = false;
			payStep = PayStep.PrepareSubmitOnlinePaySuccessInfo;
		} else if(submitType==SubmitType.CashPay) {
			canGoBack = true;
		}
		
		List data = buildPayList(submitType, returnAmt);
		
		// The XML carries the entries plus the StepPay value of the current order pay context.
		String payInfo = application.getTableManager().getSendPayInfoToClientXml(this, backEnabled, 
				getAppConfig().DogNo, getAppConfig().DogPwd, 
				getAppConfig().isKuaiCanMode(),
				this.tableNo, 
				getAppConfig().NetPrinterName, 
				this.uniqueFlowNo, 
				getAppConfig().useLocalPrinter(), 
				printEnabled,
				data,
				PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().StepPay);
		
		// The submission is stored under flowNo, which is uniqueFlowNo, before any network call.
		// Success removes the record, a server rejection updates it with the error text, and a
		// transport failure leaves it unchanged.
		final SendOrderPackFlow packFlow = new SendOrderPackFlow();
		packFlow.biz_type = backEnabled ? 1 : 0;
		packFlow.dogNo = getAppConfig().DogNo;
		packFlow.cmdName = "PayDesk";
		packFlow.content = payInfo;
		packFlow.flowNo = this.uniqueFlowNo;
		// If the local save fails, nothing is sent and payStep and canGoBack keep the values set
		// above.
		if(!BillManager.getDefaultManager().saveOrderPaySubmitInfoItem(application.getDatabase(), packFlow)) {
			this.showErrorMessage(getString(com.telvebex.fwyzl.saas.R.string.save_submit_pay_info_failed));
			return;			
		}
		// Stored as lastMessage so a back press during the request repeats it.
		lastMessage = getString(com.telvebex.fwyzl.saas.R.string.report_pay_finish_loading);
		this.showPayMessage(lastMessage);
		showDftLoading(com.telvebex.fwyzl.saas.R.string.report_pay_finish_loading);	
		
		if(DebugConfig.PrintSendPayInfoToClient) {
			AppLogger.LogD("test", "payinfo: "+payInfo);
		}
		// Debug path: skips the request but runs the same success steps, without handlePayResult
		// and with an empty return message.
		if(DebugConfig.TestNotSubmitOrderPayInfo) {
			clearUsedCoupons(getAppConfig().DogNo);
			if(!DebugConfig.TestNotRemoveOrderPaySubmitInfo) {
				BillManager.getDefaultManager().removeOrderPaySubmitInfoItem(application.getDatabase(), packFlow.flowNo);
			}
			finished = true;
			lastMessage = StringUtils.emptyString();
			payStep = PayStep.Finished;
			returnMessage = StringUtils.emptyString();
			if(getAppConfig().isKuaiCanMode()) {
			    application.getOrderManager().finishOrderList();
			    
			    this.soundPlayer.playTradeSuccessSound();
			}
			// Request code 213 sends control to onActivityResult once the box closes, which prints
			// or goes home.
			this.showMessageBox(com.telvebex.fwyzl.saas.R.string.report_pay_finish_success,false, true, 5, 213);
			this.showPayMessage(getString(com.telvebex.fwyzl.saas.R.string.report_pay_finish_success));
			return;
		}		
		application.getTableManager().sendPayDeskInfoXmlToClient(this, backEnabled,getAppConfig().DogNo,payInfo,new CheckPayInfoCallback(){
			@Override
			public void onSuccess(Call call, Response response, boolean success, String resultString) {
				PayBaseActivity.this.hideLoading();
				PayCheckResult otherValue=new PayCheckResult();
				PayEndInfo info = new PayEndInfo();
				// parseResult fills info.data from the response text; info.parse then reads the
				// parsed result.
				otherValue.parseResult(resultString,info.data);
				if(otherValue.isSuccess()){	
					info.parse(otherValue);
					PayBaseActivity.this.handlePayResult(info);
					
					PayBaseActivity.clearUsedCouponsFor(PayBaseActivity.this, getAppConfig().DogNo);
					
					//清除付款请求
					if(!DebugConfig.TestNotRemoveOrderPaySubmitInfo) {
					    BillManager.getDefaultManager().removeOrderPaySubmitInfoItem(application.getDatabase(), packFlow.flowNo);
					}
					
					
					// Setting finished makes the next back press go to the home root, even though
					// canGoBack stays false for card and online pay.
					PayBaseActivity.setFinished(PayBaseActivity.this, true);
					lastMessage = StringUtils.emptyString();
					payStep = PayStep.Finished;
					returnMessage = otherValue.getReturnMsg();
					if(getAppConfig().isKuaiCanMode()) {
					    application.getOrderManager().finishOrderList();
					    
					    PayBaseActivity.this.soundPlayer.playTradeSuccessSound();
					}
					PayBaseActivity.this.showMessageBox(com.telvebex.fwyzl.saas.R.string.report_pay_finish_success,false, true, 5, 213);						
					PayBaseActivity.this.showPayMessage(getString(com.telvebex.fwyzl.saas.R.string.report_pay_finish_success));
				} else {
					// On rejection payStep is not changed, so a card or online payment still
					// blocks back and shows the failure toast.
					lastMessage = otherValue.getReturnMsg();
					
					//更新的错误信息
					BillManager.getDefaultManager().updateOrderPaySubmitInfoItemClientContent(application.getDatabase(), packFlow.flowNo, otherValue.getReturnMsg());
					
					PayBaseActivity.this.showPayMessage(lastMessage);
					PayBaseActivity.this.showErrorMessage(otherValue.getReturnMsg());		
				}																			
			}					
			@Override
			public void onFailure(Call call, Response response, String msg, Exception error) {
				// lastMessage takes the failure text, so the back-press toast shows it.
				PayBaseActivity.this.hideLoading();
				
				lastMessage = msg;
				PayBaseActivity.this.showPayMessage(msg);	
				
				PayBaseActivity.this.showErrorMessage(msg);									
			}
		});
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent extraData) {
		super.onActivityResult(requestCode, resultCode, extraData);
		
		// Results of the print started for code 213; both success and failure end at the home
		// root, and failure first shows print_failed.
		if(requestCode == 210
				|| requestCode == 211
				|| requestCode == 212
				|| requestCode == 217
				|| requestCode == 215
				|| requestCode == 216
				) {
			if(resultCode == Activity.RESULT_OK) {
				FWYZLApplication.navToHomeOnRoot(this);	
			} else { 
				showToastOrMsgBox(com.telvebex.fwyzl.saas.R.string.print_failed);
				FWYZLApplication.navToHomeOnRoot(this);
			}
		} else if(requestCode == 213) {
			// With a local printer, prints returnMessage prtBillCount times, adds the configured
			// blank tail lines and passes the six result codes handled above; otherwise goes
			// straight home.
			if(this.getAppConfig().useLocalPrinter()) {
				int tailBlankLines = this.getAppConfig().PrtTailBlankLines;	
				this.printOnDevice(this, this.returnMessage, this.prtBillCount, tailBlankLines, 210, 211, 212, 217, 215, 216);								
			} else {
				FWYZLApplication.navToHomeOnRoot(this);
			}			
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		this.dataManager = this.createDataManager();
		// The coupon managers must exist before any submit, since buildCouponPayList and
		// clearUsedCoupons skip a null manager.
		this.initDouyinManager();
		this.initMeituanManager();
		this.soundPlayer = new SoundPlayer(this);		
	}
			
	@Override
	protected void onDestroy() { 
		super.onDestroy();
		// Cancels HTTP requests registered for this activity, then releases both coupon managers
		// and the sound player.
		HttpClient.cancelRequest(this);
		this.destroyDouyinManager();
		this.destroyMeituanManager();
		if(this.soundPlayer != null) {
			this.soundPlayer.destroy();
		}
	} 
}
