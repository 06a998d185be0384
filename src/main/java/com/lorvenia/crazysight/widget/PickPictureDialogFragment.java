/*
 * Shows a dialog offering two choices, gallery or camera, and passes the choice to the host
 * Activity through PickPictureListener before dismissing. The listener is taken from the Activity
 * when the fragment attaches. If the Activity does not implement it, an error is logged, the
 * listener stays null, and either button just closes the dialog.
 */
package com.lorvenia.crazysight.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;

import com.lorvenia.crazysight.R;
import com.lorvenia.crazysight.util.MB;

public class PickPictureDialogFragment extends DialogFragment {

	private PickPictureListener mListener;

	public interface PickPictureListener {
		public void pickFromGallery();

		public void pickFromCamera();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The cast is the only way the listener is set; there is no setter.
			mListener = (PickPictureListener) activity;
		} catch (ClassCastException e) {
			MB.error("Cast to PickPictureListener failed.");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
		dialog.setContentView(R.layout.mb_get_picture);

		ViewGroup.LayoutParams dialogParams = dialog.findViewById(R.id.dialog_main).getLayoutParams();
		// The dialog is 17/20 of the screen width, for example 918 px on a 1080 px screen; its
		// height wraps its content.
		dialogParams.width = getResources().getDisplayMetrics().widthPixels * 17 / 20;
		dialogParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		dialog.findViewById(R.id.dialog_main).setLayoutParams(dialogParams);

		dialog.findViewById(R.id.dialog_xc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.pickFromGallery();
				// Dismisses after calling the listener, whether or not a listener is set.
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.dialog_xj).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.pickFromCamera();
				dialog.dismiss();
			}
		});

		return dialog;
	}
}
