package com.telvebex.fwyzl.activity.lakala;

import com.telvebex.fwyzl.activity.share.BaseActivity;

public class LakalaBaseActivity extends BaseActivity {
}
