/*
 * Combines a search field, a clear icon and a search/cancel button, and reports to a
 * SearchBarListener. Its child views are inflated and wired in onFinishInflate, which Android
 * calls after inflating the view from XML. Until then the view fields are null. When the field
 * gains focus or holds text, the button becomes "取消"; pressing it clears the field, drops focus,
 * hides the keyboard and restores "搜索". The IME search action or Enter runs search.
 */
package com.lorvenia.crazysight.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvenia.crazysight.R;

public class SearchBar extends LinearLayout {

	/**
	 * These views are set only in onFinishInflate; code that builds a SearchBar with new and never
	 * inflates it leaves them null.
	 */
	private ViewGroup mContentView = null;
	private EditText mSearchField = null;
	private ImageView mClear = null;
	private TextView mDoSearch = null;
	private SearchBarListener mListener = null;

	public SearchBar(Context context) {
		super(context);
	}

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Inflated without attaching so that the wiring below runs before addView adds it as a
		// child.
		mContentView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.widget_search, this, false);

		mSearchField = (EditText) mContentView.findViewById(R.id.search_field);
		mClear = (ImageView) mContentView.findViewById(R.id.clear);
		mDoSearch = (TextView) mContentView.findViewById(R.id.do_search);

		setSearchField();
		setDoSearch(true);
		setClear();

		addView(mContentView);
	}

	private void setSearchField() {
		mSearchField.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus alone switches the button to cancel mode, even with empty text.
				if (hasFocus && mListener != null) {
					mListener.showAutoCompletion(true);
					redefineDoSearch();
				}
			}
		});

		mSearchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String keyword = s.toString();

				// Non-empty text shows the clear icon and hides suggestions; clearing the text
				// hides the icon and shows suggestions again. Only the non-empty branch switches
				// the button to cancel mode.
				if (!TextUtils.isEmpty(keyword)) {
					mClear.setVisibility(View.VISIBLE);

					// change button and auto completion can handle key word
					if (mListener != null) {
						mListener.showAutoCompletion(false);
						redefineDoSearch();
					}
				} else { // clear all keyword
					mClear.setVisibility(View.GONE);
					if (mListener != null)
						mListener.showAutoCompletion(true);
				}
			}
		});

		mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Some IMEs send a null event for actions. Key events count only on ACTION_DOWN,
				// so one Enter press does not search twice.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						if (mListener != null)
							mListener.search();
						handled = true;
					}
				}
				return handled;
			}
		});
	}

	/**
	 * Replaces the button's click listener each time; the flag is captured at the call, so the
	 * button's behavior follows the last call.
	 */
	private void setDoSearch(final boolean searchEnalbed) {
		mDoSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no listener, neither search nor cancel does anything.
				if (mListener == null)
					return;
				if (searchEnalbed)
					mListener.search();
				else {
					// 取消所有搜索
					mSearchField.getText().clear();
					mSearchField.clearFocus();
					hideInputMethod(v.getContext());
					mListener.hideAutoCompletion();
					resetDoSearch();
				}
			}
		});
	}

	private void setClear() {
		mClear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mSearchField.getText().clear();
			}
		});
	}

	private void redefineDoSearch() {
		mDoSearch.setText("取消");
		setDoSearch(false);
	}

	private void resetDoSearch() {
		mDoSearch.setText("搜索");
		setDoSearch(true);
	}

	public void setListener(SearchBarListener listener) {
		mListener = listener;
	}

	/**
	 * 提供给外部进行自定义搜索
	 */
	public EditText getSearchField() {
		return mSearchField;
	}

	public void clearSearchField() {
		mSearchField.getText().clear();
	}

	public String getSearchFieldKeyword() {
		return mSearchField.getText().toString();
	}

	/**
	 * Uses the field's window token, so the field must be attached to a window for this to take
	 * effect.
	 */
	public void hideInputMethod(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
	}

	public interface SearchBarListener {
		public void search();

		public void showAutoCompletion(boolean show);

		public void hideAutoCompletion();
	}
}
