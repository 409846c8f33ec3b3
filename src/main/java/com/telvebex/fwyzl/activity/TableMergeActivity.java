/*
 * Asks for a target table and sends it to tablePresenter.mergeTable together with the current
 * table number. The target is typed into targetEditor or filled in from PopTableChooseActivity,
 * whose result arrives in onActivityResult. On success mergeTableCallback shows the message and
 * then closes the dialog with RESULT_OK. On failure it shows the message and leaves the dialog
 * open.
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

public class TableMergeActivity extends BaseDialogTableManagerActivity {

    private String title;
    private CusClearTitleEditText targetEditor;

    private void readTitle() {
        title = getIntent().getStringExtra("title");
    }

    /**
     * The context must be an Activity, because it is cast to start the dialog for a result.
     */
    public static void actionStartForResult(Context c, String title, int requestCode) {
        Intent intent = new Intent(c, TableMergeActivity.class);
        intent.putExtra("title", title);
        ((Activity) c).startActivityForResult(intent, requestCode);
    }

    // Closes the dialog as cancelled.
    @Override
    protected boolean isBackAllowed() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 10 with RESULT_OK is handled. Only the chosen table number is written
        // to the editor, and submitMerge later sends that text as the target.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            PopTableChooseActivity.getTableName(data);
            String tableNo = PopTableChooseActivity.getTableNo(data);
            targetEditor.editor().setText(tableNo);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the table-change layout, which supplies tvTitle, editText, btnChooseTable and the
        // two buttons looked up below.
        setContentView(R.layout.activity_table_change);

        readTitle();

        initTablePresenter();

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        targetEditor = (CusClearTitleEditText) findViewById(R.id.editText);
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                setResult(RESULT_CANCELED, data);
                finish();
            }
        });

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitMerge();
            }
        });

        findViewById(R.id.btnChooseTable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopTableChooseActivity.actionStartForResult(TableMergeActivity.this, 1, 10, false);
            }
        });
    }

    /**
     * Sends the editor text exactly as it stands, with the current table as the other table.
     * mergeTableCallback closes the showLoading opened here.
     */
    private void submitMerge() {
        showLoading();
        tablePresenter.mergeTable(backEnabled,
                getAppConfig().DogNo,
                getAppConfig().DogPwd,
                getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                application.getTableManager().getCurrTableNo(),
                targetEditor.editor().getText().toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseTablePresenter();
    }

    @Override
    public void mergeTableCallback(boolean success, String msg, ApiResult result) {
        // On failure the message stays for 2000 ms and the dialog remains open. On success the
        // dialog finishes with RESULT_OK through runOnUiThread once the message has shown.
        if (!success) {
            hideLoading(msg, 2000L);
            return;
        }

        hideLoading(msg, 2000L, new Action() {
            @Override
            public void doAction() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent data = new Intent();
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            }
        });
    }
}
