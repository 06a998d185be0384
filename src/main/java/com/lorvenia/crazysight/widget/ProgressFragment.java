package com.lorvenia.crazysight.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lorvenia.crazysight.R;

/**
 * A modal loading dialog, shown while a request is out.
 */
public class ProgressFragment extends DialogFragment {

	public static ProgressFragment newInstance() {
		ProgressFragment fragment = new ProgressFragment();
		// Back and outside touches do not close it, so only dismiss does.
		fragment.setCancelable(false);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
		dialog.setContentView(R.layout.mb_progress_dialog_layout);
		return dialog;
	}

	@Override
	public void dismiss() {
		// Answers can come after the host has saved its state.
		if (getFragmentManager() != null) {
			dismissAllowingStateLoss();
		}
	}
}
