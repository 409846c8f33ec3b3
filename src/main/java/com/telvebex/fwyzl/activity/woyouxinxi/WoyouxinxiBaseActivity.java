package com.telvebex.fwyzl.activity.woyouxinxi;

import com.telvebex.fwyzl.activity.share.BaseActivity;

public class WoyouxinxiBaseActivity extends BaseActivity {
}
