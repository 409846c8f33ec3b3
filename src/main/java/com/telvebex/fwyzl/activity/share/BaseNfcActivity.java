package com.telvebex.fwyzl.activity.share;

public class BaseNfcActivity extends BaseActivity {
}
