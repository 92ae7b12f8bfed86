package com.brivoto.totalguide;

import android.app.Activity;

/**
 * Base of the screens shown without the sliding menu: the start, provider choice, sign-in
 * helpers, blockers and settings that work before a user is signed in.
 */
public class NonSlidingBaseActivity extends Activity {
}
