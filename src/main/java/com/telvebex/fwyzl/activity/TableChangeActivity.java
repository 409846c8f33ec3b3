/*
 * Changes the current dine-in table to another table number. The target is typed into a text field
 * or picked from a table chooser screen started with request code 10, and the chooser's result
 * fills the field. On confirm, the current and target numbers go to the table presenter.
 * changeTableCallback shows the server message for two seconds and, only on success, finishes with
 * RESULT_OK.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvebex.fwyzl.activity.share.BaseDialogTableManagerActivity;
import com.telvebex.fwyzl.activity.share.PopTableChooseActivity;
import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusClearTitleEditText;

import telvebex.model.system.Action;
import model.ApiResult;

/**
 * 更换堂吃桌号的对话框
 */
public class TableChangeActivity extends BaseDialogTableManagerActivity {

    private String title;
    /**
     * Holds the target table number; its text is read only when confirm is pressed.
     */
    private CusClearTitleEditText tableNoInput;

    /**
     * 提交更换桌号
     */
    private void doChangeTable() {
        // Hidden again in changeTableCallback on both outcomes.
        showLoading();
        // The target is sent as the field's text exactly as shown.
        tablePresenter.changeTable(backEnabled,
                getAppConfig().DogNo,
                getAppConfig().DogPwd,
                getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                application.getTableManager().getCurrTableNo(),
                tableNoInput.editor().getText().toString());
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
        // The cast requires an Activity caller; the title travels in the "title" extra.
        Intent intent = new Intent(activity, TableChangeActivity.class);
        intent.putExtra("title", title);
        ((Activity) activity).startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean isBackAllowed() {
        // Back sets RESULT_CANCELED before finishing, like the cancel button.
        Intent resultIntent = new Intent();
        setResult(RESULT_CANCELED, resultIntent);
        finish();
        return false;
    }

    @Override
    public void changeTableCallback(boolean success, final String message, ApiResult apiResult) {
        // A failed change shows the message for 2000 ms and keeps the dialog open with the typed
        // number.
        if (!success) {
            hideLoading(message, 2000L);
            return;
        }
        // On success the dialog finishes only after the message has shown, posted with
        // runOnUiThread so finish runs on the main thread.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 is the chooser started from the choose-table button.
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                PopTableChooseActivity.getTableName(data);
                // Only the chosen table number goes into the field, replacing whatever was typed.
                String tableNo = PopTableChooseActivity.getTableNo(data);
                tableNoInput.editor().setText(tableNo);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_change);

        // 读取参数
        readTitle();

        // 初始化
        initTablePresenter();
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        // Looked up after setContentView; both the chooser result and the confirm button use it.
        tableNoInput = findViewById(R.id.editText);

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
                onConfirmChange(TableChangeActivity.this);
            }
        });
        findViewById(R.id.btnChooseTable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Of the three arguments 2, 10 and false, only 10, the request code, is matched in
                // onActivityResult.
                PopTableChooseActivity.actionStartForResult(
                        TableChangeActivity.this, 2, 10, false);
            }
        });
    }

    // 确认更换桌号
    static void onConfirmChange(TableChangeActivity activity) {
        activity.doChangeTable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the presenter from initTablePresenter, after the base teardown.
        releaseTablePresenter();
    }
}
