/*
 * Builds a ticket order form: a +/- counter held between the ticket's min and max, a price label,
 * and, for real-name tickets, one contact-form row per ticket. Edits to the counter flow through
 * one TextWatcher, which clamps the value, updates the buttons and price, and adds or removes rows
 * to match. The constructor order matters: setMode sets the flags that addRow reads, rows are
 * built next, and the watcher is attached last in initCounter. Setting the default count therefore
 * does not trigger a row change.
 */
package com.lorvenia.crazysight.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvenia.crazysight.ContactPickerActivity;
import com.lorvenia.crazysight.R;
import com.lorvenia.crazysight.model.SightDetailTicket;
import com.lorvenia.crazysight.util.ProfileConstant;

// ticket rows container
public class OrderTicketView extends FrameLayout implements View.OnClickListener {

	private LayoutInflater mInflater;
	/**
	 * Holds one form row per ticket in real-name mode, or a single row otherwise. The child count
	 * is compared with the new ticket count to decide how many rows to add or remove.
	 */
	public ViewGroup mTicketContainer;

	private ImageView mMinus, mPlus;
	private EditText mCounterView;
	private TextView mOrderPriceView;

	private SightDetailTicket.P mP;

	public static final int MODE_NORMAL = 0; // 快速选票
	public static final int MODE_NAME = 1; // 实名制

	private int mMode;
	private boolean needCard, needEmail;

	private TextWatcher mTextWatcher;

	public OrderTicketView(Context context, SightDetailTicket.P p, TextView orderPrice) {
		super(context);
		if (p == null)
			throw new RuntimeException("p can't be null");

		mInflater = LayoutInflater.from(context);
		mP = p;

		LayoutInflater.from(context).inflate(R.layout.widget_order_ticket, this);

		mTicketContainer = (ViewGroup) findViewById(R.id.ticket_container);

		mMinus = (ImageView) findViewById(R.id.minus);
		mMinus.setOnClickListener(this);
		mPlus = (ImageView) findViewById(R.id.plus);
		mPlus.setOnClickListener(this);
		mCounterView = (EditText) findViewById(R.id.ticket_count);

		mOrderPriceView = orderPrice;

		mTextWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Read before any clamping, so modifyRow gets the difference between the old row
				// count and the final ticket count.
				int existCount = mTicketContainer.getChildCount();

				// An emptied field falls back to the minimum.
				if (s.toString().length() == 0)
					changeCounter(mP.getMinT());
				int ticketCount = getTicketCount();

				// 所有按钮是否可点击
				if (ticketCount <= mP.getMinT()) {
					disableButton(mMinus);
					enableButton(mPlus);
					ticketCount = mP.getMinT();
					changeCounter(ticketCount);
				} else if (ticketCount >= mP.getMaxT()) {
					disableButton(mPlus);
					enableButton(mMinus);
					ticketCount = mP.getMaxT();
					changeCounter(ticketCount);
				} else {
					enableButton(mMinus);
					enableButton(mPlus);
				}

				// 只有一张票禁用
				if (mP.getMaxT() == mP.getMinT())
					disableButton(mPlus);

				updatePrice();

				// For example, going from 2 rows to a count of 4 adds two rows; going down to 1
				// removes one row from the end.
				modifyRow(ticketCount - existCount);

				selectionUpdate();
			}
		};

		setMode();

		// init ticket rows
		initRows();
		// init counter
		initCounter();
		updatePrice();
	}

	/**
	 * Keeps the cursor after the last digit after the text is rewritten.
	 */
	private void selectionUpdate() {
		mCounterView.setSelection(mCounterView.getText().toString().length());
	}

	private void initCounter() {
		// set default number
		mCounterView.setText(String.valueOf(mP.getMinT()));
		selectionUpdate();
		disableButton(mMinus);
		// 只有一张票禁用
		if (mP.getMaxT() == mP.getMinT())
			disableButton(mPlus);

		// maximum input
		int length = String.valueOf(mP.getMaxT()).length();
		InputFilter[] fs = { new InputFilter.LengthFilter(length) };
		mCounterView.setFilters(fs);
		mCounterView.addTextChangedListener(mTextWatcher);
	}

	/**
	 * Detaches the watcher while writing, so the clamped value does not re-enter afterTextChanged.
	 */
	private void changeCounter(int count) {
		mCounterView.removeTextChangedListener(mTextWatcher);
		mCounterView.setText(String.valueOf(count));
		mCounterView.addTextChangedListener(mTextWatcher);
	}

	private void disableButton(ImageView button) {
		button.setEnabled(false);
		button.setClickable(false);
	}

	private void enableButton(ImageView button) {
		button.setEnabled(true);
		button.setClickable(true);
	}

	// the ticket number being order now
	private int getTicketCount() {
		// Throws NumberFormatException if the field holds non-digits.
		return mCounterView.getText().toString().length() > 0 ? Integer.parseInt(mCounterView.getText().toString()) : mP.getMinT();
	}

	private void updatePrice() {
		// Decimal prices are rounded to one place: "12.5" times 3 gives 37.5, then Math.round(375)
		// / 10 is 37.5. Whole-number prices use integer math.
		if (mP.tcPrice.contains(".")) {
			float totalPrice = getTicketCount() * Float.parseFloat(mP.tcPrice);
			mOrderPriceView.setText(Math.round(totalPrice * 10) / 10F + "元");
		} else
			mOrderPriceView.setText(getTicketCount() * Integer.valueOf(mP.tcPrice) + "元");
	}

	// add the initial ticket rows
	private void initRows() {

		int count = mP.getMinT();
		// Quick-sale mode, or a minimum of 0, still shows one row for the buyer's details.
		if (count == 0 || mMode == MODE_NORMAL)
			count = 1;

		for (int i = 0; i < count; i++) {
			// The first row is prefilled from the stored profile; card and email are filled only
			// when the chosen layout has those fields.
			if (i == 0) {
				// the first one is filled from the profile
				View row = addRow(true);
				((TextView) row.findViewById(R.id.name_field)).setText(ProfileConstant.getInstance(getContext()).getUsername());
				((TextView) row.findViewById(R.id.tel_field)).setText(ProfileConstant.getInstance(getContext()).getMobile());
				if (needCard)
					((TextView) row.findViewById(R.id.user_card_field)).setText(ProfileConstant.getInstance(getContext()).getCard());
				if (needEmail)
					((TextView) row.findViewById(R.id.email_field)).setText(ProfileConstant.getInstance(getContext()).getEmail());

			} else
				addRow(false);

			// 快速票仅一张
			if (mP.realName == 0)
				break;
		}
	}

	/**
	 * Any realName value other than 0 or 1 leaves mMode at its default 0, which is MODE_NORMAL.
	 */
	private void setMode() {
		if (mP.realName == 0)
			mMode = MODE_NORMAL;
		else if (mP.realName == 1)
			mMode = MODE_NAME;

		if (mP.useCard == 1)
			needCard = true;
		else
			needCard = false;

		if (mP.isNeedMail == 1)
			needEmail = true;
		else
			needEmail = false;
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.minus:
			add(-1);
			break;
		case R.id.plus:
			add(1);
			break;
		}
	}

	private void add(int d) {
		int count = 0;
		// Ignores steps that would leave the range. Otherwise the plain setText triggers the
		// watcher, which updates the price and rows.
		if (!checkTicketNumber(d))
			return;
		try {
			count = getTicketCount() + d;
			mCounterView.setText(String.valueOf(count));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void modifyRow(int d) {
		int j = Math.abs(d);
		// Rows change only in real-name mode; in quick mode the single row stays.
		if (mMode == MODE_NAME) {
			if (d > 0) {
				for (int i = 0; i < j; i++)
					addRow(false);
			} else
				for (int i = 0; i < j; i++)
					mTicketContainer.removeViewAt(mTicketContainer.getChildCount() - 1);
		}
	}

	private boolean checkTicketNumber(int d) {
		int count = d;
		count += getTicketCount();
		if (count >= mP.getMinT() && count <= mP.getMaxT())
			return true;
		else
			return false;
	}

	/**
	 * Picks one of four row layouts from the card and email flags. init hides the top divider on
	 * the first row.
	 */
	private View addRow(boolean init) {
		View v;
		if (needCard) {
			if (needEmail)
				v = mInflater.inflate(R.layout.ticket_form_with_card_email, mTicketContainer, false);
			else
				v = mInflater.inflate(R.layout.ticket_form_with_card, mTicketContainer, false);
		} else {
			if (needEmail)
				v = mInflater.inflate(R.layout.ticket_form_with_email, mTicketContainer, false);
			else
				v = mInflater.inflate(R.layout.ticket_form, mTicketContainer, false);
		}

		if (init) // 第一条分割线不显示
			v.findViewById(R.id.first_divider).setVisibility(View.GONE);

		mTicketContainer.addView(v);

		// The index is fixed when the row is added and sent to the contact picker as "child_index"
		// with request code 1. The hosting Activity's result handler uses it to find the row.
		final int index = mTicketContainer.indexOfChild(v);
		v.findViewById(R.id.phonebook).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Assumes the view's context is an Activity.
				Activity act = (Activity) getContext();
				Intent picker = new Intent(act, ContactPickerActivity.class);
				picker.putExtra("child_index", index);
				act.startActivityForResult(picker, 1);

			}
		});

		return v;

	}
}
