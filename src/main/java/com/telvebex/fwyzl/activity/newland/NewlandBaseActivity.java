package com.telvebex.fwyzl.activity.newland;

import com.telvebex.fwyzl.activity.share.BaseActivity;

public class NewlandBaseActivity extends BaseActivity {
}
