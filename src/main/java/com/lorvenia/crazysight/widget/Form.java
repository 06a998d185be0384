/*
 * Wraps a login or registration layout and finds the phone, password and repeat-password fields
 * after inflation. It checks them in order and returns the first error message, or null when all
 * checks pass.
 */
package com.lorvenia.crazysight.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lorvenia.crazysight.R;
import com.lorvenia.crazysight.util.ValidateUtil;

/**
 * 1、手机号校验 2、密码是否符合要求 3、注册时，确认密码是否相同
 * 
 * 
 */
public class Form extends LinearLayout {
	private EditText mTelView;
	private EditText mPasswordView;
	private EditText mRepeatPasswordView;

	public Form(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		mTelView = (EditText) findViewById(R.id.tel);
		mPasswordView = (EditText) findViewById(R.id.secret);
		mRepeatPasswordView = (EditText) findViewById(R.id.repeat_secret);
	}

	public String validate(Boolean isRegister) {
		String errMsg = null;
		if (!ValidateUtil.validateNumber(getTel())) {
			errMsg = "请输入正确的手机号码";
		} else if (TextUtils.isEmpty(getPassword())) {
			errMsg = "您还没有填写密码噢";
		} else if (isRegister && !TextUtils.equals(getPassword(), getRepeatPassword())) {
			errMsg = "两次输入的密码不一致";
		}
		return errMsg;
	}

	public void setTel(String phone) {
		mTelView.setText(phone);
	}

	public String getTel() {
		return mTelView.getText().toString();
	}

	public String getPassword() {
		return mPasswordView.getText().toString();
	}

	public void setPassword(String password) {
		mPasswordView.setText(password);
	}

	public String getRepeatPassword() {
		return mRepeatPasswordView.getText().toString();
	}
}
