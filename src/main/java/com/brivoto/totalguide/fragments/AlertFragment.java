/*
 * Displays a message in a themed alert view that removes itself when its root view is tapped. It
 * then notifies the host activity through OnAlertDismissedListener, if the activity implements it.
 * The text travels in the arguments Bundle under "message", written in newInstance and read back
 * in onCreate.
 */
package com.brivoto.totalguide.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivoto.totalguide.OnAlertDismissedListener;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.services.ThemeService;

public class AlertFragment extends Fragment {
	
	String message;	
	OnAlertDismissedListener mCallback;

	public static AlertFragment newInstance(String text){
		AlertFragment f = new AlertFragment();
		Bundle args = new Bundle();
		args.putString("message", text);
		f.setArguments(args);
		return f;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		message = getArguments().getString("message");
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that doesn't implement the listener leaves mCallback null, and dismissal then
			// skips the callback.
			mCallback = (OnAlertDismissedListener) activity;
	        } catch (ClassCastException e) {
	        	mCallback = null;
	        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_alert, container, false);
		View tv = v.findViewById(R.id.message);
		View topbar = v.findViewById(R.id.listTopBar);
		topbar.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
		View bottombar = v.findViewById(R.id.listBottomBar);
		bottombar.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
				((TextView)tv).setText(message);
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The removal is committed before the callback runs, so the listener is called
				// after the fragment has been scheduled for removal.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(AlertFragment.this);
				ft.commit();
				if(mCallback!=null){
					mCallback.onAlertDismiss();
				}
			}
		});
		return v;
	}

}
