/*
 * Stand-in for the outside consent SDK's login screen. It does no login and reaches no server;
 * its result goes back like any activity's (back press answers RESULT_CANCELED).
 */
package com.onemoney.android.commonsdk.activity;

import android.app.Activity;

public class OnemoneyLoginActivity extends Activity {
}
