/*
 * A Fragment base that keeps an AwesomeActivity reference set through setActivity for subclasses.
 */
package com.quavoto.inhalerlite;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
	protected AwesomeActivity activity;
	public void setActivity(AwesomeActivity a){
		activity=a;
	}
}
