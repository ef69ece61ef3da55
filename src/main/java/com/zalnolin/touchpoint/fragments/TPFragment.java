/*
 * Each time the view appears while attached to an activity, requests sensor-driven portrait
 * orientation if the application locks rotation to portrait, and unrestricted sensor orientation
 * otherwise.
 */
package com.zalnolin.touchpoint.fragments;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.touchpoint.bll.TPApplication;

public class TPFragment extends FMSFragment {

	@Override
	public void viewDidAppear(boolean animated) {
		super.viewDidAppear(animated);
		
		Activity activity = getActivity();
		if (activity == null) return;

		
		if (TPApplication.getInstance().shouldLockRotationToPortrait()) {
    		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    	} else {
    		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	}
	}
}
