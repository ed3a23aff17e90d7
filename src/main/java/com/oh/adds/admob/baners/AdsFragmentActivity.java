package com.oh.adds.admob.baners;

import android.support.v7.app.ActionBarActivity;

/**
 * The base of the app's ad-showing activities.
 */
public class AdsFragmentActivity extends ActionBarActivity {
}
