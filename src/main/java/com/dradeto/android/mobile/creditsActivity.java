package com.dradeto.android.mobile;

import android.app.Activity;
import android.os.Bundle;

/**
 * Credits screen, opened from the home screen's menu.
 */
public class creditsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credits);
	}
}
