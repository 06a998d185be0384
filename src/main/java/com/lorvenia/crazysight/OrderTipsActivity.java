/*
 * Lists booking notes for each ticket type passed in the "buyNotices" extra. For every BuyNotice
 * it appends a title row to the container and then one label/value row per non-empty notice field.
 * The screen is built once in onCreate and is not refreshed afterwards.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvenia.crazysight.model.SightDetail;

import java.util.List;

public class OrderTipsActivity extends BannerActivity implements View.OnClickListener {


    private ViewGroup mContainer;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.order_tips_activity);
        setBannerTitle("预订须知");

        mContainer = (ViewGroup) findViewById(R.id.container);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Precondition: the launching intent carries "buyNotices" as a serialized List of
        // SightDetail.BuyNotice.
        List<SightDetail.BuyNotice> buyNotices = (List<SightDetail.BuyNotice>)extras.getSerializable("buyNotices");

        for (SightDetail.BuyNotice buyNotice : buyNotices) {
            String ticketName = buyNotice.nTypeName;
            // A type with no name is skipped whole, so neither a title nor any rows are added for
            // it.
            if (TextUtils.isEmpty(ticketName)) {
                continue;
            }
            addTitleRow(ticketName);

            SightDetail.BuyNotice.Info.Notice notice = buyNotice.getNotice();
            // A named type whose notice is null keeps its title row but gets no detail rows.
            if (notice == null) {
                continue;
            }
            // Fields are added in this fixed order and each null or empty one is left out. A
            // notice with only opentime and refund set yields two rows under its title.
            if (!TextUtils.isEmpty(notice.opentime)) {
                addRow("开放时间", notice.opentime);
            }
            if (!TextUtils.isEmpty(notice.ticket_address)) {
                addRow("取票地点", notice.ticket_address);
            }
            if (!TextUtils.isEmpty(notice.evidence)) {
                addRow("入园凭证", notice.evidence);
            }
            if (!TextUtils.isEmpty(notice.preferential)) {
                addRow("特惠政策", notice.preferential);
            }
            if (!TextUtils.isEmpty(notice.refund)) {
                addRow("退改规则", notice.refund);
            }
            if (!TextUtils.isEmpty(notice.bill_statement)) {
                addRow("发票说明", notice.bill_statement);
            }
            if (!TextUtils.isEmpty(notice.notice)) {
                addRow("温馨提示", notice.notice);
            }



        }
    }

    private void addTitleRow(String title) {
        // Inflating with attachToRoot false still applies the container's layout params. The root
        // of row_title must itself be a TextView for the cast below.
        View row = LayoutInflater.from(this).inflate(R.layout.row_title, mContainer, false);
        ((TextView)row).setText(title);
        mContainer.addView(row);
    }

    private void addRow(String title, String desc) {
        // row_contract must contain TextViews with ids title and desc, which receive the label and
        // the notice text.
        View row = LayoutInflater.from(this).inflate(R.layout.row_contract, mContainer, false);
        ((TextView)row.findViewById(R.id.title)).setText(title);
        ((TextView)row.findViewById(R.id.desc)).setText(desc);
        mContainer.addView(row);
    }

}
