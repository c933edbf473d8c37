package com.velbevo.wxapi;

import com.puti.paylib.XWXPayEntryActivity;

/**
 * 微信回调类
 */
public class WXPayEntryActivity extends XWXPayEntryActivity {
}
