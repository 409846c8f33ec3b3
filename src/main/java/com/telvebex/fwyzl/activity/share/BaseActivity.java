/*
 * Shared base activity that registers each screen with the application, then gives subclasses
 * toolbar setup, a repeating tick timer, a one-second countdown, dialogs, toasts, message and
 * confirm screens, a loading overlay, permission requests and printing. Printing cleans the text,
 * then starts whichever print activity matches the device flags in the app config. Permission
 * requests go through XXPermissions, and denials turn into readable permission names shown in a
 * toast. Most UI helpers post their work with runOnUiThread, so they can be called from worker
 * threads once onCreate has created loadingHud.
 */
package com.telvebex.fwyzl.activity.share;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.Toaster;
import com.telvebex.fwyzl.FWYZLApplication;
import com.telvebex.fwyzl.activity.ipos.IPosPrintActivity;
import com.telvebex.fwyzl.activity.lakala.LakalaPrintActivity;
import com.telvebex.fwyzl.activity.newland.NewlandPrintActivity;
import com.telvebex.fwyzl.activity.shangrui.ShangruiPrintActivity;
import com.telvebex.fwyzl.activity.woyouxinxi.WoyouxinxiPrintActivity;
import com.telvebex.fwyzl.config.AppConfig;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import telvebex.model.system.Action;
import telvebex.model.system.ActionWith;
import telvebex.model.system.ActionWith2;
import telvebex.model.system.IAction;

import permissions.PermissionNames;
import callbacks.PermissionCallback;
import util.StringUtils;

public class BaseActivity extends AppCompatActivity
{
   /**
    * Set in onCreate and used in onDestroy to add and remove this activity from the application's
    * list, so it is null before onCreate runs.
    */
   protected FWYZLApplication application;
   public SVProgressHUD loadingHud;
   protected boolean backEnabled = true;
   /**
    * Cache that maps permission strings to readable names, loaded on first use by
    * getFriendlyPermissionNames and kept for the life of the activity.
    */
   private Hashtable permissionNames;
   /**
    * Starts true and is then flipped by onPause and onResume, so isActivityForeground reports true
    * before the first resume.
    */
   private boolean foreground = true;

   private Toolbar toolbar;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Registration must come after super.onCreate, and every subclass must call super, or the
      // matching removeActivity in onDestroy has nothing to remove.
      application = (FWYZLApplication) getApplication();
      application.addActivity(this);
      // The loading helpers use this HUD without a null check (except the hide variants), so they
      // need onCreate to have run first.
      loadingHud = new SVProgressHUD(this);
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      application.removeActivity(this);
   }

   protected Toolbar initToolbar(String title)
   {
      return setupToolbar(title, true);
   }

   protected Toolbar setupToolbar(String title, boolean showNav)
   {
      // The layout set by the subclass must contain a view with id toolbar, and setContentView
      // must run before this call, otherwise the cast result is null and setTitle or
      // setSupportActionBar fails.
      toolbar = (Toolbar) findViewById(R.id.toolbar);
      // A null or blank title keeps whatever title the toolbar already has.
      if (!StringUtils.isNullOrTrimEmpty(title))
         toolbar.setTitle(title);
      setSupportActionBar(toolbar);
      if (showNav)
      {
         // With showNav the back arrow simply finishes this activity and does not go through
         // isBackAllowed.
         toolbar.setNavigationIcon(R.drawable.nav_back_w);
         toolbar.setNavigationOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               finish();
            }
         });
      }
      return toolbar;
   }

   private int tickInterval = 1000;
   /**
    * Created during construction on the main thread, so ticks run on the main looper.
    */
   private Handler tickHandler = new Handler();
   private Runnable tickTask;

   protected void startTick()
   {
      // The Runnable is built once and reused, so it can be removed by identity later.
      if (tickTask == null)
      {
         tickTask = new Runnable()
         {
            @Override
            public void run()
            {
               // The callback runs first and the next tick is scheduled after it, so a slow onTick
               // pushes later ticks back.
               onTick();
               tickHandler.postDelayed(this, tickInterval);
            }
         };
      }
      // Removing any pending post first keeps only one chain running, and a second startTick call
      // restarts the wait from zero. For example, with 1000 ms, calling startTick at 0 ms and
      // again at 600 ms gives the first tick at 1600 ms.
      tickHandler.removeCallbacks(tickTask);
      tickHandler.postDelayed(tickTask, tickInterval);
   }

   protected void stopTick()
   {
      if (tickTask != null && tickHandler != null)
      {
         tickHandler.removeCallbacks(tickTask);
         // Clearing the task means the next startTick builds a fresh Runnable.
         tickTask = null;
      }
   }

   protected void onTick() {}

   protected boolean isBackAllowed()
   {
      return true;
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // Subclasses block the hardware back key by overriding isBackAllowed. Returning false here
      // skips the default key handling in super, so the key press is not handled by this activity.
      if (KeyEvent.KEYCODE_BACK == keyCode && !isBackAllowed())
         return false;
      return super.onKeyDown(keyCode, event);
   }

   private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         onBroadcast();
      }
   };

   protected void onBroadcast() {}

   protected void showDialog(Context context, String title, String content, String buttonYes, String buttonNo, DialogInterface.OnClickListener onYesClick, DialogInterface.OnClickListener onNoClick)
   {
      // Always non-warning and cancelable, so back or an outside touch can dismiss it without
      // calling either listener.
      showAlertDialog(context, title, content, buttonYes, buttonNo, onYesClick, onNoClick, true, false);
   }

   public void showAlertDialog(Context context, String title, String message, String buttonYesText, String buttonNoText, DialogInterface.OnClickListener clickYesListener, DialogInterface.OnClickListener clickNoListener, boolean visibleCancelBtn, boolean isWarning)
   {
      AlertDialog.Builder builder = null;
      // Warning dialogs use the WarningAlertDialogTheme style, and all other dialogs use the
      // default theme for the context.
      if (isWarning)
      {
         builder =
               new AlertDialog.Builder(context, R.style.WarningAlertDialogTheme);
      } else
      {
         builder = new AlertDialog.Builder(context);
      }

      builder.setTitle(title);
      builder.setMessage(message);

      builder.setPositiveButton(buttonYesText, clickYesListener);

      // 添加取消
      if (!StringUtils.isNullOrTrimEmpty(buttonNoText))
              builder.setNegativeButton(buttonNoText, clickNoListener);

      Dialog alertDialog = builder.create();
      // visibleCancelBtn only sets whether the dialog can be cancelled by back or an outside
      // touch. Whether a negative button appears depends only on buttonNoText.
      alertDialog.setCancelable(visibleCancelBtn);
      alertDialog.show();
   }

   protected void printText(Context context, String text, int dankuan, int jumpline)
   {
      // Passes 0 as the request code for every device.
      printOnDevice(context, text, dankuan, jumpline, 0, 0, 0, 0, 0, 0);
   }

   protected void printTextSame(Context context, String text, int dankuan, int jumpline, int qingqiuma)
   {
      // Uses the same request code for every device, so the result handler does not depend on
      // which printer path ran.
      printOnDevice(context, text, dankuan, jumpline, qingqiuma, qingqiuma, qingqiuma, qingqiuma, qingqiuma, qingqiuma);
   }

   protected void printOnDevice(Context context, String text, int dankuan, int jumpline, int qingqiumaMobile, int qingqiumaLakala, int qingqiumaShangmi, int qingqiumaShangrui, int qingqiumaIpos, int qingqiumaNewland)
   {
      // Null becomes an empty string, and each non-overlapping pair of newlines collapses to one.
      // For example, three newlines become two, not one.
      text = StringUtils.notNullString(text).replace("\n\n", "\n");
      for (int i = 1; i <= jumpline; i++)
      {
         // Adds jumpline extra line endings: a carriage return when isXindaluDevice() is true, and
         // a newline otherwise.
         text += (getAppConfig().isXindaluDevice() ? "\r" : "\n");
      }
      for (int i = 1; i < dankuan; i++)
      {
         // The text is appended to itself on each pass, so the copy count doubles rather than
         // growing by one. A dankuan of 3 runs two passes and yields 4 copies, and a dankuan of 0
         // or 1 leaves one copy.
         text += text;
      }
      // The first matching flag wins, in this order. If no flag is set, nothing is started and the
      // call has no visible effect.
      if (getAppConfig().isMobile())
      {
         // The mobile path opens the Bluetooth device search screen with the prepared text instead
         // of a built-in printer activity.
         BluetoothDeviceSearchActivity.actionStartForResult(context, text, true, qingqiumaMobile);
      }
      else if (getAppConfig().isLakalaDevice())
         LakalaPrintActivity.actionStartForResult(context, text, qingqiumaLakala);
      else if (getAppConfig().isShangMiDevice())
         WoyouxinxiPrintActivity.actionStartForResult(context, text, qingqiumaShangmi);
      else if (getAppConfig().isShangruiDevice())
         ShangruiPrintActivity.actionStartForResult(context, text, qingqiumaShangrui);
      else if (getAppConfig().isiPosDevice())
         IPosPrintActivity.actionStartForResult(context, text, qingqiumaIpos);
      else if (getAppConfig().isXindaluDevice())
         NewlandPrintActivity.actionStartForResult(context, text, qingqiumaNewland);
   }

   /**
    * Remaining seconds, shared between startCountdown and the Runnable it posts. Only one
    * countdown runs at a time, because a new start replaces the value.
    */
   private int countdown = 0;
   private Handler countdownHandler;
   private Runnable countdownTask;
   /**
    * Used by scaleAnimateToView for both the scale-out and the return to normal size.
    */
   private TimeInterpolator interpolator = new DecelerateInterpolator();

   protected void startCountdown(int duration, final IAction.With1 onTick, final Action onFinish)
   {
      countdown = duration;
      if (countdownHandler == null)
      {
         countdownHandler = new Handler();
      }
      // A pending task from an earlier countdown is removed, so restarting does not leave two
      // chains decrementing the same counter.
      if (countdownTask != null)
         countdownHandler.removeCallbacks(countdownTask);
      countdownTask = new Runnable()
      {
         @Override
         public void run()
         {
            // The finish check runs on the tick after the counter reaches zero. With duration 3,
            // onTick gets 2, 1 and 0 at one, two and three seconds, and onFinish runs at four
            // seconds.
            if (countdown <= 0)
            {
               countdownHandler.removeCallbacks(countdownTask);
               if (onFinish != null)
                  onFinish.doAction();
            }
            else
            {
               countdown--;
               if (onTick != null)
                  onTick.doAction(countdown);
               // postDelayed returns false when the message cannot be queued. In that case the
               // countdown ends early and onFinish is called directly.
               if (!countdownHandler.postDelayed(this, 1000))
               {
                  if (onFinish != null)
                     onFinish.doAction();
               }
            }
         }
      };
      // The first decrement happens one second after the start, not right away.
      if (!countdownHandler.postDelayed(countdownTask, 1000))
      {
         if (onFinish != null)
            onFinish.doAction();
      }
   }

   protected void stopCountdown()
   {
      if (countdownHandler != null && countdownTask != null)
      {
         // Only removes the pending post. onFinish is not called, and the counter keeps its value
         // until the next startCountdown.
         countdownHandler.removeCallbacks(countdownTask);
      }
   }

   public void scaleAnimateToView(float ratio, long duration, View targetView)
   {
      scaleAnimateToView(ratio, duration, targetView, null);
   }

   public void scaleAnimateToView(float ratio, long duration, final View targetView, final Action onFinish)
   {
      // Starts the scale animation at once. The matching return to scale 1 is scheduled
      // separately, not chained to the animation's end.
      targetView.animate().scaleX(ratio).scaleY(ratio).setDuration(duration).setInterpolator(interpolator);

      // After duration ms the view scales back to 1. For example, ratio 1.2 and duration 200 grow
      // the view to 120 percent over 200 ms, then shrink it back.
      new Handler().postDelayed(new Runnable()
      {
         public void run()
         {
            targetView.animate().scaleX(1f).scaleY(1f).setInterpolator(interpolator);
            // onFinish fires when the return animation starts, not when it completes.
            if (onFinish != null)
               onFinish.doAction();
         }
      }, duration);
   }

   public void checkPermissionByXX(String permission, final Context context, final Action onGranted)
   {
      checkPermissionByXX(permission, context, onGranted, null);
   }

   public void checkPermissionByXX(String permission, final Context context, final Action onGranted, final ActionWith<Exception> onError)
   {
      // Wraps the single permission in an array and supplies a denial handler that shows readable
      // names in a toast.
      checkPermissionByXX(new String[]{permission}, onGranted, new ActionWith2<List<String>, Boolean>()
      {
         public void doAction(List<String> permissions, Boolean never)
         {
            // When the user chose never to be asked again, the same toast is shown and, three
            // seconds later, the permission settings page is opened so the permission can be
            // granted there.
            if (never)
            { // 若选择了不再询问
               showLongOrShortToast(getFriendlyPermissionTips(getFriendlyPermissionNames(permissions)));
               new Handler().postDelayed(new Runnable()
               {
                  public void run()
                  {
                     XXPermissions.startPermissionActivity(context, permissions);
                  }
               }, 3000);
            } else
            {
               showLongOrShortToast(getFriendlyPermissionTips(getFriendlyPermissionNames(permissions)));
            }
         }
      }, onError);
   }

   public void checkPermissionByXX(String[] permissions, final Context context, final Action onGranted)
   {
      checkPermissionByXX(permissions, context, onGranted, null);
   }

   public void checkPermissionByXX(String[] permissions, final Context context, final Action onGranted, final ActionWith<Exception> onError)
   {
      // A null or empty list counts as already granted, so onGranted runs synchronously and no
      // request is made.
      if (permissions == null || permissions.length == 0)
      {
         onGranted.doAction();
         return;
      }
      checkPermissionByXX(permissions, onGranted, new ActionWith2<List<String>, Boolean>()
      {
         public void doAction(List<String> permissions, Boolean never)
         {
            if (never)
            { // 若选择了不再询问
               showLongOrShortToast(getFriendlyPermissionTips(getFriendlyPermissionNames(permissions)));
               new Handler().postDelayed(new Runnable()
               {
                  public void run()
                  {
                     XXPermissions.startPermissionActivity(context, permissions);
                  }
               }, 3000);
            } else
            {
               showLongOrShortToast(getFriendlyPermissionTips(getFriendlyPermissionNames(permissions)));
            }
         }
      }, onError);
   }

   public void checkPermissionByXX(String permission, Action onGranted, ActionWith2<List<String>, Boolean> onCancel)
   {
      checkPermissionByXX(permission, onGranted, onCancel, null);
   }

   public void checkPermissionByXX(String permission, Action onGranted, ActionWith2<List<String>, Boolean> onCancel, ActionWith<Exception> onError)
   {
      checkPermissionByXX(new String[]{permission}, onGranted, onCancel, onError);
   }

   public void checkPermissionByXX(String[] permissions, final Action onGranted, final ActionWith2<List<String>, Boolean> onCancel, final ActionWith<Exception> onError)
   {
      try
      {
         // Results arrive later through the callback. The try block only catches exceptions thrown
         // while the request is being built or started.
         XXPermissions.with(this).permission(permissions).request(new PermissionCallback()
         {
            public void onGranted(List<String> permissions, boolean all)
            {
               // A partial grant is treated as nothing: onGranted only runs once every requested
               // permission is granted, and the denial callback reports the rest.
               if (!all)
               {
                  return;
               }
               if (onGranted != null)
                  onGranted.doAction();
            }

            public void onDenied(List<String> permissions, boolean never)
            {
               if (onCancel != null)
               {
                  onCancel.doAction(permissions, never);
               } else
               {
                  // Without an onCancel handler, a denial shows a generic disagreement tip and
                  // nothing else happens.
                  showLongOrShortToast(getString(R.string.permission_disagree_tip));
               }
            }
         });
      }
      catch (Exception ex)
      {
         // If onError is null, the exception is dropped and none of the callbacks run.
         if (onError != null)
            onError.doAction(ex);
      }
   }

   public String[] getFriendlyPermissionNames(List<String> permissions)
   {
      if (permissionNames == null)
         permissionNames = PermissionNames.getPermissionNames(this);
      List<String> friendlyNameList = new ArrayList<String>();
      // Keeps the order of the input list and skips permissions missing from the map. An empty
      // list gives an empty array.
      for (String name : permissions)
      {
         if (permissionNames.containsKey(name))
            friendlyNameList.add((String) permissionNames.get(name));
      }
      return friendlyNameList.toArray(new String[0]);
   }

   public String getFriendlyPermissionTips(String[] permissionNames)
   {
      StringBuilder tipBuilder = new StringBuilder();
      // The tip always begins with the forward-to-settings text and a newline, even when no names
      // are added.
      tipBuilder.append(getString(R.string.permission_forward_setting)).append('\n');
      for (String name : permissionNames)
      {
         // Blank names are skipped, but they still go through the size check below.
         if (!(StringUtils.isNullOrTrimEmpty(name)))
            tipBuilder.append(name).append('\n');
         // The check runs after each append, so the name that makes isStringWithinSize return false
         // is kept, and later names are dropped.
         if (!StringUtils.isStringWithinSize(tipBuilder.toString(), 0.9, "GB2312"))
            break;
      }
      return tipBuilder.toString();
   }

   public void showLongToast(String message)
   {
      Toaster.showLong(message);
   }

   public void showLongToast(int messageId)
   {
      Toaster.showLong(messageId);
   }

   public void showShortToast(String message)
   {
      Toaster.showShort(message);
   }

   public void showShortToast(int messageId)
   {
      Toaster.showShort(messageId);
   }

   public void showLongOrShortToast(String message)
   {
      if (StringUtils.isNullOrTrimEmpty(message))
         return;
      // The length threshold picks the toast duration: 16 or more characters use the long toast,
      // and 15 or fewer use the short one. Null or blank messages show nothing.
      if (message.length() > 15)
         Toaster.showLong(message);
      else
         Toaster.showShort(message);
   }

   public void showMessageBox(int messageId, boolean autoClose)
   {
      showMessageBox(getString(messageId), autoClose, false, 0, -1);
   }

   public void showMessageBox(int messageId, boolean autoClose, boolean isWarning, int displaySeconds)
   {
      showMessageBox(getString(messageId), autoClose, isWarning, displaySeconds, -1);
   }

   public void showMessageBox(int messageId, boolean autoClose, boolean isWarning, int displaySeconds, int requestCode)
   {
      showMessageBox(getString(messageId), autoClose, isWarning, displaySeconds, requestCode);
   }

   public void showMessageBox(final String message, final boolean autoClose, final boolean isWarning, final int displaySeconds, final int requestCode)
   {
      runOnUiThread(new Runnable()
      {
         public void run()
         {
            // The request code is passed through so the caller can match the result. The overloads
            // without one use -1.
            MessageBoxActivity.actionStartForResult(BaseActivity.this, message, autoClose, isWarning, displaySeconds, requestCode);
         }
      });
   }

   public void showMessageBox(final String message, final boolean autoClose, final boolean isWarning, final int displaySeconds, final int requestCode, final String confirmText, final String cancelText)
   {
      runOnUiThread(new Runnable()
      {
         public void run()
         {
            MessageBoxActivity.actionStartForResult(BaseActivity.this, message, autoClose, isWarning, displaySeconds, requestCode, confirmText, cancelText);
         }
      });
   }

   public void showMessageBox(String message, boolean autoClose)
   {
      showMessageBox(message, autoClose, false, 0, -1);
   }

   public void showMessageBox(String message, boolean autoClose, boolean isWarning, int displaySeconds)
   {
      showMessageBox(message, autoClose, isWarning, displaySeconds, -1);
   }

   public void showConfirm(String message, String yaktTranslateText, String yaktConfirmText, int requestCode)
   {
      // These lambda overloads take the message and button texts directly. Like the others, they
      // post the start to the UI thread.
      runOnUiThread(() -> ConfirmBoxActivity.actionStart(this, message, yaktTranslateText, yaktConfirmText, requestCode));
   }

   public void showConfirm(int messageId, String yaktTranslateText, String yaktConfirmText, int requestCode)
   {
      // getString runs inside the posted lambda, on the UI thread.
      runOnUiThread(() -> ConfirmBoxActivity.actionStart(this, getString(messageId), yaktTranslateText, yaktConfirmText, requestCode));
   }

   public void showConfirm(final int messageId, final int requestCode)
   {
      runOnUiThread(new Runnable()
      {
         public void run()
         {
            ConfirmBoxActivity.actionStart(BaseActivity.this, getString(messageId), requestCode);
         }
      });
   }

   public void showConfirm(final int messageId, final int requestCode, final String upText)
   {
      runOnUiThread(new Runnable()
      {
         public void run()
         {
            ConfirmBoxActivity.actionStart(BaseActivity.this, getString(messageId), upText, requestCode);
         }
      });
   }

   public void showConfirm(final String message, final int requestCode)
   {
      runOnUiThread(new Runnable()
      {
         public void run()
         {
            ConfirmBoxActivity.actionStart(BaseActivity.this, message, requestCode);
         }
      });
   }

   public void showConfirm(final String title, final String message, final String yaktTranslatePhrase, final String yaktTranslateText, final String yaktConfirmText, final int requestCode)
   {
      runOnUiThread(new Runnable()
      {
         public void run()
         {
            ConfirmBoxActivity.actionStart(BaseActivity.this, title, message, yaktTranslatePhrase, yaktTranslateText, yaktConfirmText, requestCode);
         }
      });
   }

   public void showConfirm(final String title, final String message, final String yaktTranslatePhrase, final String yaktTranslateText, final int requestCode)
   {
      runOnUiThread(new Runnable()
      {
         public void run()
         {
            ConfirmBoxActivity.actionStart(BaseActivity.this, title, message, yaktTranslatePhrase, yaktTranslateText, requestCode);
         }
      });
   }

   public void showToastOrMsgBox(int messageId)
   {
      showToastOrMsgBox(getString(messageId));
   }

   public void showToastOrMsgBox(String message)
   {
      // Messages under 20 characters become toasts, and with the 15-character rule an 18-character
      // message shows as a long toast. Longer messages open a warning message box that closes
      // itself after 8 seconds.
      if (message.length() < 20)
         showLongOrShortToast(message);
      else
         showMessageBox(message, true, true, 8);
   }

   public void showLoading()
   {
      runOnUiThread(new Runnable()
      {
         public void run()
         {
            // Posts to the UI thread, which posts again inside showDftLoading. The HUD appears
            // after both posts run.
            showDftLoading(R.string.default_loading);
         }
      });
   }

   public void showDftLoading(int messageId)
   {
      runOnUiThread(new Runnable()
      {
         public void run()
         {
            // Gradient masks the screen behind the HUD, and the soft keyboard is hidden so it does
            // not cover the overlay.
            loadingHud.showWithStatus(getString(messageId), SVProgressHUD.SVProgressHUDMaskType.Gradient);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
               imm.hideSoftInputFromWindow(BaseActivity.this.getWindow().getDecorView().getWindowToken(), 0);
         }
      });
   }

   public void setLoadingMessage(final String message)
   {
      runOnUiThread(new Runnable()
      {
         public void run()
         {
            // Changes only the text of the HUD already on screen. It does not show the HUD if it
            // is hidden.
            loadingHud.setText(message);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
               imm.hideSoftInputFromWindow(BaseActivity.this.getWindow().getDecorView().getWindowToken(), 0);
         }
      });
   }

   public void hideLoading()
   {
      runOnUiThread(new Runnable()
      {
         public void run()
         {
            // Both this and hideLoadingImmediately dismiss at once with no message delay. The
            // timed variants below first show a message.
            if (loadingHud != null)
               loadingHud.dismissImmediately();
         }
      });
   }

   public void hideLoadingImmediately()
   {
      runOnUiThread(new Runnable()
      {
         public void run()
         {
            if (loadingHud != null)
               loadingHud.dismissImmediately();
         }
      });
   }

   public void hideLoading(String message)
   {
      hideLoading(message, 1500);
   }

   public void hideLoading(String message, long displayMseconds)
   {
      hideLoading(message, displayMseconds, null);
   }

   public void hideLoading(String message, int errorCode, long displayMseconds)
   {
      // The code is appended to the message. For example, "Failed" with 12 becomes
      // "Failed(code:12)".
      hideLoading(message + "(code:" + errorCode + ")", displayMseconds);
   }

   public void hideLoading(int messageId, long displayMseconds)
   {
      hideLoading(getString(messageId), displayMseconds);
   }

   public void hideLoading(int messageId, int errorCode, long displayMseconds)
   {
      hideLoading(getString(messageId) + "(code:" + errorCode + ")", displayMseconds);
   }

   public void hideLoading(final String message, final long displayMseconds, final Action onFinish)
   {
      // 如果内容过长，则延迟更长的时间
      final long finalDisplayMseconds = (message.length() > 80) ? Math.max(displayMseconds, 3000) : displayMseconds;
      runOnUiThread(new Runnable()
      {
         public void run()
         {
            if (loadingHud != null)
            {
               // The final message replaces the loading text on the still-visible HUD, so the user
               // sees it for the whole delay.
               loadingHud.setText(message);
            }

            new Handler().postDelayed(new Runnable()
            {
               public void run()
               {
                  if (loadingHud != null)
                     loadingHud.dismissImmediately();
                  // onFinish runs after the HUD is gone and on the UI thread, so callers can chain
                  // navigation or further UI work.
                  if (onFinish != null)
                     onFinish.doAction();
               }
            }, finalDisplayMseconds);
         }
      });
   }

   public void doActionDelay(final Action action, long millis)
   {
      // new Handler() binds to the calling thread's Looper, so this must be called from a thread
      // that has one, such as the main thread.
      new Handler().postDelayed(new Runnable()
      {
         public void run()
         {
            if (action != null)
               action.doAction();
         }
      }, millis);
   }

   public AppConfig getAppConfig()
   {
      // Reads the shared config held by the application class, so every activity sees the same
      // instance.
      return FWYZLApplication.getAppConfig();
   }

   public void saveAppConfig()
   {
      // Saves the shared config through the application class with the flag set to true.
      FWYZLApplication.saveAppConfig(true);
   }

   public FWYZLApplication getFWYZLApplication()
   {
      return application;
   }

   public boolean isActivityForeground()
   {
      return foreground;
   }

   public void hideKeyboard()
   {
      InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null)
      {
         imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
      }
   }

   public void hideKeyboard(Activity activity)
   {
      View view = activity.getCurrentFocus();
      // Only acts when something in the given activity has focus. Otherwise there is no window
      // token to use, and the keyboard is left alone.
      if (view != null)
      {
         InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
         if (imm != null)
         {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
         }
      }
   }

   public void keepScreenOn()
   {
      // The flag stays on the window until it is cleared, so the screen stays awake for the rest
      // of this activity's life.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Cleared on pause rather than stop, so a partly covered activity already counts as not in
      // the foreground.
      foreground = false;
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      foreground = true;
   }
}
