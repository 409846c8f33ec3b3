/*
 * Confirms returning (cancelling) the current table. The prompt shows the table number and name,
 * and confirming asks the table presenter to cancel it. The reply arrives in cancelTableCallback:
 * on success it shows the server message for two seconds, then finishes with RESULT_OK. Back and
 * the cancel button both leave with RESULT_CANCELED.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvebex.fwyzl.activity.share.BaseDialogTableManagerActivity;
import com.telvebex.fwyzl.saas.R;

import java.util.Locale;

import telvebex.model.system.Action;
import model.ApiResult;

/**
 * 退桌确认对话框
 */
public class TableCancelActivity extends BaseDialogTableManagerActivity {

    /**
     * Dialog heading taken from the "title" extra; null if the launcher did not set it.
     */
    private String title;

    /**
     * 提交退桌
     */
    private void doCancelTable() {
        // Hidden again by cancelTableCallback through hideLoading on both outcomes.
        showLoading();
        // Only the current table number identifies what is cancelled; no flow number is sent.
        tablePresenter.cancelTable(backEnabled,
                getAppConfig().DogNo,
                getAppConfig().DogPwd,
                getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                application.getTableManager().getCurrTableNo());
    }

    /**
     * 读取对话框标题
     */
    private void readTitle() {
        title = getIntent().getStringExtra("title");
    }

    /**
     * 启动本活动并等待结果
     *
     * @param activity    来源活动
     * @param title       对话标题
     * @param requestCode 请求代码
     */
    public static void actionStartForResult(Context activity,
                                            String title,
                                            int requestCode) {
        // The context must be an Activity, because it is cast to start this screen for a result.
        Intent intent = new Intent(activity, TableCancelActivity.class);
        intent.putExtra("title", title);
        ((Activity) activity).startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean isBackAllowed() {
        // Back behaves like the cancel button: RESULT_CANCELED is set before finish, then false is
        // returned.
        Intent resultIntent = new Intent();
        setResult(RESULT_CANCELED, resultIntent);
        finish();
        return false;
    }

    @Override
    public void cancelTableCallback(boolean success, final String message, ApiResult apiResult) {
        // On failure the message shows for 2000 ms and the dialog stays open.
        if (!success) {
            hideLoading(message, 2000L);
            return;
        }
        // The action runs after the message has shown; finishing is posted with runOnUiThread, so
        // it happens on the main thread whichever thread runs the action.
        hideLoading(message, 2000L, new Action() {
            @Override
            public void doAction() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent resultIntent = new Intent();
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_cancel);

        // 读取参数
        readTitle();

        // 初始化
        initTablePresenter();
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        ((TextView) findViewById(R.id.tvText)).setText(String.format(Locale.CHINA, "%s:%s ?",
                getString(R.string.tb_cancel_confirm), application.getTableManager().getCurrTableNoAndName()));

        // 按钮事件
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent resultIntent = new Intent();
                setResult(RESULT_CANCELED, resultIntent);
                finish();
            }
        });
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConfirmCancel(TableCancelActivity.this);
            }
        });
    }

    // 确认退桌
    static void onConfirmCancel(TableCancelActivity activity) {
        activity.doCancelTable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the table presenter created by initTablePresenter, after the base teardown.
        releaseTablePresenter();
    }
}
