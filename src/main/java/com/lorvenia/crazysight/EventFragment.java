/*
 * Hosts a JavaScript-enabled WebView that loads the URL given through setArguments and decides
 * where each link opens. In shouldOverrideUrlLoading, a link whose first resolved element names
 * the detail page opens SightDetailActivity, a site link other than the starting URL opens a new
 * WebViewActivity, and every other link loads in this WebView. onPageStarted opens
 * OrderSuccessActivity for a short payment-callback URL, and onPageFinished closes the optional
 * loading dialog. The fields filled by setArguments are read in onCreateView and
 * onActivityCreated.
 */
package com.lorvenia.crazysight;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvenia.crazysight.listener.MyWebChromeClient;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.URIAdapter;
import com.lorvenia.crazysight.util.URLEncodeUtils;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.BgButton;
import com.lorvenia.crazysight.widget.ProgressFragment;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class EventFragment extends BaseFragment implements  OnClickListener{



	public String mRequestURL;
	public String mTitle;

	public ProgressBar progressBar;
	public WebView webView;
	
	private TextView title;
	/**
	 * Custom scheme prefix; URLs containing it have their query parameters parsed into pramaMap.
	 */
	private static String host = "crazysight://";
	private BgButton back;
	private ImageView right_refresh;
	/**
	 * First resolved URL element that marks a sight-detail link.
	 */
	private static String kDetailHost = "PlaceDetailViewController";
	/**
	 * Both flags default to true, but setArguments overwrites them with Bundle.getBoolean, which
	 * gives false for an absent key.
	 */
	public Boolean mShowBanner = true;
	public Boolean mShowLoading = true;


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.webview_fragment, container,
				false);
		back = (BgButton) rootView.findViewById(R.id.back);
		back.setOnClickListener(this);
		right_refresh = (ImageView) rootView.findViewById(R.id.right_refresh);
		right_refresh.setVisibility(View.VISIBLE);
		right_refresh.setOnClickListener(this);

		if(!mShowBanner) rootView.findViewById(R.id.top_banner).setVisibility(View.GONE);
		title = (TextView) rootView.findViewById(R.id.title);
		// Created even when not shown so onPageFinished can reach it; it is dismissed there only
		// when mShowLoading is set.
		final ProgressFragment progressFragment = ProgressFragment.newInstance();
		if(mShowLoading) progressFragment.show(getFragmentManager(), "progress");

		webView = (WebView) rootView.findViewById(R.id.webView);
		progressBar = (ProgressBar) rootView.findViewById(R.id.webview_progress);
		WebSettings webSettings = webView.getSettings();
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setJavaScriptEnabled(true);

		webView.setWebChromeClient(new MyWebChromeClient(progressBar));
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true tells the WebView the app has handled the URL; false lets the
				// WebView load it itself.
				boolean result = false;

				MB.print("MBDebug","request url is "+EventFragment.this.mRequestURL+" url is "+url);
				if(url.contains("api.online.travel.example/sight/onlinepay/callback"));

				// prarms holds the elements URIAdapter resolves from the URL; pramaMap stays empty
				// unless the URL contains the custom scheme or the site's domain string.
				String[] prarms = URIAdapter.resolveFromUrl(url);
				Map<String,String> pramaMap = new HashMap<String,String>();
				if(url.contains(host) || url.contains("travel.example")){
					pramaMap = URIAdapter.getPramasFromUrl(url);
				}
				if(prarms.length > 0){
					// For a detail link with sightId=42 in its query, SightDetailActivity starts
					// with sight_id 42 and, when a second element exists, its URL-decoded form as
					// sight_name.
					if(prarms[0].equals(kDetailHost)){//景点详情
						// With no attached activity, false is returned and the WebView loads the
						// link itself.
						if(getActivity() == null ) return result;
						Intent intent = new Intent(getActivity(), SightDetailActivity.class);
						// A link whose sightId parameter is missing or not numeric is left to the
						// web view.
						try {
						intent.putExtra("sight_id", Long.parseLong(pramaMap.get("sightId")));
						} catch (NumberFormatException e) {
						return result;
						}
						try {
						if(prarms.length > 1) intent.putExtra("sight_name", URLDecoder.decode(prarms[1],"UTF-8"));
						} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						}
						MobclickAgent.onEvent(getActivity(),"web_to_detail");
						startActivity(intent);
						result = true;
					}else{//当前容器显示
						view.loadUrl(url);
						result = true;
					}
				}else{			
					// A site link other than the starting URL opens a new WebViewActivity with the
					// URL re-encoded and, if present, its title parameter as the title.
					if(!url.equals(mRequestURL) && url.contains("travel.example")){ //不是初始URL而且属于本站系统_打开新的容器显示

						if(getActivity() == null) return result; 
						Intent intent = new Intent(getActivity(),WebViewActivity.class);
						url= URLEncodeUtils.encodeURL(url);
						intent.putExtra("url", url);
						if(pramaMap.get("title") != null){
							intent.putExtra("title",pramaMap.get("title").toString());	
						}
						startActivity(intent);
						result = true;
					}else{//当前容器显示
						view.loadUrl(url);
						result = true;
					}
				}


				return result;

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {//页面开始加载触发
				// Only payment-callback URLs shorter than 70 characters open the success screen;
				// longer callback URLs load without it.
				boolean isPayCallBackUrl = isPayCallbackUrl(url);
				if(isPayCallBackUrl && url.length() < 70){ //正常订单支付成功的回调
					MobclickAgent.onEvent(getActivity(), "ticket_order_pay_submit_success");//添加一个支付成功的统计
					Intent intent = new Intent(getActivity(),OrderSuccessActivity.class);
					startActivity(intent);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {//页面加载结束触发

				super.onPageFinished(view, url);
				if(mShowLoading && progressFragment != null) progressFragment.dismiss();
				right_refresh.setVisibility(View.VISIBLE);
			    
			}

		});

		return rootView;
	}

	/**
	 * True only when the host matches the payment host, ignoring case, and the path starts with
	 * the callback path; null or a URL without a path gives false.
	 */
	private static boolean isPayCallbackUrl(String url) {
		if (url == null) return false;
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		return "api.online.travel.example".equalsIgnoreCase(uri.getHost())
				&& path != null && path.startsWith("/sight/onlinepay/callback");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Title and first load wait until now, after onCreateView has created title and webView.
		title.setText(mTitle);
		webView.loadUrl(mRequestURL);
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		mRequestURL = args.getString("url");
		mTitle = args.getString("title");
		mShowBanner = args.getBoolean("showBanner");
		mShowLoading = args.getBoolean("showLoading");
	}






	/**
	 * Refresh installs a new chrome client on the same progress bar and reloads the starting URL,
	 * not the current page; back finishes the host activity and applies the return transition.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.right_refresh){
			webView.setWebChromeClient(new MyWebChromeClient(progressBar));
			webView.loadUrl(mRequestURL);
		}else if(v.getId() == R.id.back){
			getActivity().finish();
			ViewUtils.setReturnTransition(getActivity());
		}
	}


}
