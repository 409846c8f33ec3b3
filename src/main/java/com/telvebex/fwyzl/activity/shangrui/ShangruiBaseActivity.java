package com.telvebex.fwyzl.activity.shangrui;

import com.telvebex.fwyzl.activity.share.BaseActivity;

public class ShangruiBaseActivity extends BaseActivity {
}
