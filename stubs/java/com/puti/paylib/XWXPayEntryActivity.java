// Stand-in for the pay library's WeChat pay callback (billing is not rebuilt): it answers unpaid and closes.
package com.puti.paylib;

import android.app.Activity;
import android.os.Bundle;

public class XWXPayEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
