/*
 * A dialog that cannot be cancelled, built from the mb_dialog layout with a title, a message and
 * two buttons. It is set up through chained setters that each return the dialog, and a button
 * given a null listener simply closes it.
 */
package com.lorvenia.crazysight.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorvenia.crazysight.R;

public class MBDialog extends Dialog {
	private Context context;

	private Button posButton;
	private Button negButton;
	private TextView msgText;
	private TextView titleText;

	/**
	 * Fallback for buttons given a null listener; it only dismisses the dialog.
	 */
	private android.view.View.OnClickListener defaultOnClickListener = new android.view.View.OnClickListener() {
		public void onClick(View v) {
			dismiss();
		}
	};

	public MBDialog(Context context) {
		this(context, R.style.MyDialog);
	}

	public MBDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		setContentView(R.layout.mb_dialog);
		posButton = (Button) findViewById(R.id.dialog_button_sure);
		negButton = (Button) findViewById(R.id.dialog_button_cancel);
		msgText = (TextView) findViewById(R.id.dialog_message);
		titleText = (TextView) findViewById(R.id.dialog_title);
		// The back key and taps outside the dialog do not close it, so a button listener must
		// dismiss it.
		setCancelable(false);
	}

	/**
	 * Sizes the dialog_main root in pixels or LayoutParams constants by editing the params it
	 * already received from the layout.
	 */
	public MBDialog setDialogSize(int width, int height) {
		ViewGroup.LayoutParams params = findViewById(R.id.dialog_main)
				.getLayoutParams();

		params.width = width;
		params.height = height;

		findViewById(R.id.dialog_main).setLayoutParams(params);
		return this;
	}

	public MBDialog setPositiveButton(String text,
									  android.view.View.OnClickListener onClickListener) {
		if (onClickListener == null) {
			onClickListener = defaultOnClickListener;
		}
		posButton.setOnClickListener(onClickListener);
		posButton.setText(text);
		return this;
	}

	public MBDialog setNegativeButton(String text,
									  android.view.View.OnClickListener onClickListener) {
		if (onClickListener == null) {
			onClickListener = defaultOnClickListener;
		}
		negButton.setOnClickListener(onClickListener);
		negButton.setText(text);
		return this;
	}

	public MBDialog setMessage(String message) {
		msgText.setText(message);
		return this;
	}

	public MBDialog setTitle(String title) {
		titleText.setText(title);
		return this;
	}
}
