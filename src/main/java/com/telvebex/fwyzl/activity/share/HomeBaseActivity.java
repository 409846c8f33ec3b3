package com.telvebex.fwyzl.activity.share;

public class HomeBaseActivity extends BaseTableManagerActivity {
}
