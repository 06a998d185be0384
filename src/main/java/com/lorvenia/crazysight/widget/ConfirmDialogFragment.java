/*
 * Shows a custom two-button dialog and reports a positive answer to the activity it is attached
 * to. onAttach captures that activity as the listener before onCreateDialog wires the buttons, and
 * the OK handler reads the captured listener when it is clicked.
 */
package com.lorvenia.crazysight.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.lorvenia.crazysight.R;
import com.lorvenia.crazysight.util.MB;

/**
 * A yes/no dialog: "确定" calls the host activity's confirm(), "取消" only closes it. The host
 * must implement ConfirmDialogListener.
 */
public class ConfirmDialogFragment extends DialogFragment {

	private ConfirmDialogListener mListener;

	public interface ConfirmDialogListener {
		void confirm();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mListener = (ConfirmDialogListener) activity;
		} catch (ClassCastException e) {
			// A host that does not implement the interface only logs an error. mListener then
			// stays null, and OK just closes the dialog.
			MB.error("Cast to ConfirmDialogListener failed.");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
		dialog.setContentView(R.layout.confirm_dialog);

		dialog.findViewById(R.id.confirm_dialog_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.confirm();
				// Dismissal comes after confirm(), so the callback runs while the dialog is still
				// showing.
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.confirm_dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		return dialog;
	}
}
