/*
 * Shows a scenic spot's ticket booking page as one ListView built from two independent HTTP
 * requests: the spot detail fills mDetail and the ticket policies fill mTicket, and each response
 * calls notifyDataSetChanged so the inner TicketAdapter rebuilds its rows. The adapter lists
 * nothing until mDetail is set, which leaves the status view (the list's empty view) showing
 * loading, error or empty states. getCount works out which optional rows exist and sets the flags
 * that getItemViewType then uses to map positions to row types. Rows open maps, photo, order,
 * login, feedback, dial and detail screens, logging analytics events along the way.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.api.Tongcheng;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.enums.ImageSize;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.SightDetail;
import com.lorvenia.crazysight.model.SightDetail.Image;
import com.lorvenia.crazysight.model.SightDetailTicket;
import com.lorvenia.crazysight.model.ViewHolder;
import com.lorvenia.crazysight.util.DeviceUtil;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.MyStyleSpan;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.util.TCImageUtil;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.MBDialog;
import com.lorvenia.crazysight.widget.NumberProgressBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 门票预订页面.
 */
public final class TicketFragment extends BaseFragment implements OnClickListener {
	/**
	 * Ticket policies from the ticket request; null until it succeeds, and cleared again in
	 * onDestroy.
	 */
	private SightDetailTicket mTicket;
	/**
	 * Spot detail from the detail request; the adapter reports zero rows while this is null.
	 */
	private SightDetail mDetail;
	private long mSightId;
	private String mSightName;
	private TicketAdapter mAdapter;
	private ListView mListView;
	/**
	 * Status container used as the list's empty view, so it is visible only while the adapter
	 * count is 0.
	 */
	private View mStatus;
	private boolean mRequestedTicket = false; // 是否已请求过门票信息(请求完成后显示暂无门票文案)
	/**
	 * Coordinates used in the map intents; they default to the profile's stored location and are
	 * overridden by the fragment arguments.
	 */
	private double sightLat=0.0,sightLon=0.0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// An existing fragment view is returned as is, so the listeners and adapter are set up
		// only when a new view is inflated.
		View view = getView();
		if (view == null) {
			view = inflater.inflate(R.layout.ticket_fragment, container, false);
			mStatus = view.findViewById(R.id.status_ticket);
			mStatus.findViewById(R.id.status_network_error).setOnClickListener(this);
			mStatus.findViewById(R.id.status_exception).setOnClickListener(this);
			mStatus.findViewById(R.id.status_empty).setOnClickListener(this);

			mListView = (ListView) view.findViewById(R.id.list);
			// getCount returns 0 while mDetail is null, so this status view stays on screen until
			// the detail request succeeds.
			mListView.setEmptyView(mStatus);
			mAdapter = new TicketAdapter();
			mListView.setAdapter(mAdapter);
			// The adapter is both the data source and the row click handler, since it alone knows
			// which type sits at each position.
			mListView.setOnItemClickListener(mAdapter);
		}

		return view;
	}

	/**
	 * Reads the spot id and name plus optional coordinates, falling back to the profile location
	 * for each coordinate that is absent.
	 */
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);

		mSightId = args.getLong("sightId");
		mSightName = args.getString("sightName");
		sightLat=ProfileConstant.getInstance(getActivity()).getLat();
		sightLon=ProfileConstant.getInstance(getActivity()).getLng();
		// getDouble's second argument is returned when the key is missing, so only passed values
		// replace the profile defaults.
		sightLat=args.getDouble("sightLat",sightLat);
		sightLon=args.getDouble("sightLon",sightLon);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only mTicket is cleared; the separate ticket field keeps the last parsed response.
		mTicket = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		loadDetail();
		// ticket holds the last parsed ticket response, so the ticket request is skipped once one
		// has been stored, while detail is requested every time.
		if(ticket==null){
			loadTicket();
		}
		
	}

	/**
	 * Refetches both detail and ticket without the stored-ticket check used at start-up; triggered
	 * by tapping any of the three status views.
	 */
	@Override
	protected void reloadData() {
		super.reloadData();

		loadDetail();
		loadTicket();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.status_network_error:
		case R.id.status_exception:
		case R.id.status_empty:
			reloadData();
			break;
		}
	}
	
	
	/**
	 * Sets the status to loading, requests the spot detail by id and hands the parsed result to
	 * setDetail; each callback updates the status view first.
	 */
	public void loadDetail() {
		ViewUtils.statusLoading(mStatus);
		
		Params params = new Params(getActivity());
		params.put("sight_id", String.valueOf(mSightId));

		HTTPREQ.SIGHT_DETAIL_INFO.execute("", params, new MBJsonHttpResponseHandler(getActivity()) {
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);

				if (getActivity() != null) {
					// The empty state only becomes visible if the adapter still has no rows, that
					// is if no usable detail gets stored below.
					ViewUtils.statusEmpty(mStatus);
					
					SightDetail detail = PojoParser.parseSightDetail(response.toString());
					// A detail without sceneryName counts as missing; passing null to setDetail
					// leaves any earlier detail in place.
					if (detail != null&&detail.sceneryName!=null) {
						setDetail(detail);
					}else{
						setDetail(null);
					}
				}
			}

			@Override
			protected void onMBRequestError() {
				super.onMBRequestError();
				// Shows the network error status; setDetail(null) keeps the previous detail, so
				// earlier rows stay listed.
				onNetworkError();
				ViewUtils.statusNetworkError(mStatus);
				setDetail(null);
			}

			@Override
			protected void onMBRequestException() {
				super.onMBRequestException();
				ViewUtils.statusException(mStatus);
				setDetail(null);
			}
		});
	}
	/**
	 * Last parsed ticket response, checked by onActivityCreated to decide whether to request
	 * tickets again.
	 */
	private SightDetailTicket ticket;
	/**
	 * Requests ticket policies by spot id and stores the parsed result, null included, through
	 * setTicket.
	 */
	private void loadTicket() {
		Params params = new Params(getActivity());
		params.put("sight_id", String.valueOf(mSightId));

		HTTPREQ.SIGHT_TICKET.execute("", params, new MBJsonHttpResponseHandler(getActivity()) {
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);

				if (getActivity() != null) {
					ticket = PojoParser.parseSightDetailTicket(response.toString());
					MB.print("MBDebug", "ticket is "+ticket);
					setTicket(ticket);
					
					// A response missing scenery or policy is logged as a "ticket_null" analytics
					// event tagged with the spot id and the current time.
					if(ticket==null||ticket.scenery==null||ticket.scenery.policy==null){
						SimpleDateFormat sDateFormat    =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
						String date    =    sDateFormat.format(new    Date());
						MB.d("timedate", date);
						
						MobclickAgent.onEvent(getActivity(), "ticket_null","sight+id="+mSightId+"//"+date);
					
					}
				}
			}

			@Override
			protected void onMBRequestError() {
				super.onMBRequestError();

				onNetworkError();
			}

			@Override
			protected void onMBRequestFinish() {
				super.onMBRequestFinish();
				// Marks that a ticket response has come back whatever its outcome; the loading row
				// shows its no-sale text only once this is true.
				mRequestedTicket = true;
			}
		});
	}

	/**
	 * Ignores null, so a failed or unusable reload never erases detail already on screen.
	 */
	public void setDetail(SightDetail sd) {
		if (sd != null) {
			mDetail = sd;
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Stores the ticket, null included, and redraws so ticket rows replace the loading row or the
	 * reverse.
	 */
	private void setTicket(SightDetailTicket ticket) {
		mTicket = ticket;
		mAdapter.notifyDataSetChanged();
	}

	public interface OnArticleSelectedListener {
		void onArticleSelected(Uri articleUri);
	}

	/**
	 * Builds the rows in a fixed order: picture, name, address, tips, then either one row per
	 * ticket policy plus saver and included-items rows, or a single loading row, then optional
	 * notice and traffic rows, and finally the feedback/phone row.
	 */
	public class TicketAdapter extends BaseAdapter implements OnItemClickListener, OnClickListener {
		/**
		 * Row type ids double as the positions of the first four rows, because getItemViewType
		 * returns positions 0 to 3 unchanged.
		 */
		private static final int TYPE_PIC = 0;
		private static final int TYPE_SIGHTNAME = 1;
		private static final int TYPE_ADDRESS = 2;
		private static final int TYPE_TIPS = 3;
		private static final int TYPE_TICKET = 4;
		private static final int TYPE_SAVER = 5;
		private static final int TYPE_CONTAIN_ITEMS = 6;
		private static final int TYPE_NOTICE = 7;
		private static final int TYPE_TRAFFIC = 8;
		private static final int TYPE_FEEDBACK_TEL = 9;
		private static final int TYPE_LOADING = 10;
		private static final int TYPE_COUNT = 11;

		/**
		 * Set as a side effect of getCount and read by getItemViewType to lay out positions after
		 * the first four rows.
		 */
		private boolean hasTicket = false;
		private boolean hasNotice = false;

		/**
		 * Each of these holds the text view of the last bound row of its type.
		 */
		private TextView saverContent = null;
		private TextView containItemsContent = null;
		private TextView ruleContent = null;
		private TextView trafficContent = null;
		
		/**
		 * Handles order buttons that carry their P in the view tag; -1 tells toOrderView to read
		 * that tag.
		 */
		private OnClickListener mOrderListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				toOrderView(v, -1);
			}
		};

		/**
		 * Starts from 5 fixed rows (four header rows and the feedback row), adds p.size()+2 for
		 * ticket, saver and included-items rows or 1 for the loading row, plus 1 each for a notice
		 * and for traffic info; e.g. 2 policies with notice and traffic give 5+4+1+1 = 11. With no
		 * detail it returns 0.
		 */
		@Override
		public int getCount() {
			int count = 0;
			count = 5;
			int position = 0;

			// Any null link from mTicket down to the policy list counts as no tickets and switches
			// the layout to the loading row.
			Boolean isTicketEmpty = mTicket == null || mTicket.scenery == null || mTicket.scenery.policy == null
					|| mTicket.scenery.policy.p == null;

			if (!isTicketEmpty) {
				position += mTicket.scenery.policy.p.size() + 2;
				hasTicket = true;
			} else {
				hasTicket = false;
				position++;
			}

			// 小区别有无公告、特惠
			if (mDetail != null && mDetail.buyNotice != null && mDetail.buyNotice.size() > 0
					&& mDetail.buyNotice.get(0).nInfo != null && mDetail.buyNotice.get(0).nInfo.info != null
					&& mDetail.buyNotice.get(0).nInfo.info.hasContent()) {
				// hasNotice is set here only when the first buy notice has content.
				hasNotice = true;
				position++;
			}
			
			// 是否有交通指引
			if(mDetail != null && !TextUtils.isEmpty(mDetail.trafficInfo)){
				position++;
			}

			// Extra rows count only once detail exists; otherwise the list is empty and the status
			// view shows.
			if (mDetail != null) {
				count += position;
			} else {
				count = 0;
			}

			return count;
		}

		/**
		 * Maps positions above 3 using getCount, which also refreshes the flags read here; with 2
		 * tickets, notice and traffic (count 11): 4-5 ticket, 6 saver, 7 included items, 8 notice,
		 * 9 traffic, 10 feedback. Without tickets but with notice and traffic (count 8): 4
		 * loading, 5 notice, 6 traffic, 7 feedback.
		 */
		@Override
		public int getItemViewType(int position) {
			if (position > 3) {
				// The last position is always the feedback/phone row, whichever optional rows come
				// before it.
				if (position == getCount() - 1) {
					position = TYPE_FEEDBACK_TEL;
				} else {
					if (hasTicket) {
						int numTicket = mTicket.scenery.policy.p.size();

						// 由于前面有不同的四个Item，所以后面的position要从4开始算
						if (position >= 4 && position < 4 + numTicket) {
							position = TYPE_TICKET;
						} else if (position == 4 + numTicket) {
							position = TYPE_SAVER;
						} else if (position == 4 + numTicket + 1) {
							position = TYPE_CONTAIN_ITEMS;
						} else if (position == 4 + numTicket + 2) {
							// The row after included items is the notice when there is one;
							// otherwise traffic moves up into that slot.
							if (hasNotice) {
								position = TYPE_NOTICE;
							} else {
								position = TYPE_TRAFFIC;
							}
						} else {
							position = TYPE_TRAFFIC;
						}
					} else {
						// Without tickets the single loading row takes the slot the ticket rows
						// would have used, and the optional rows shift up to 5 and 6.
						if (position == 4) {
							position = TYPE_LOADING;
						} else if (position == 5) {
							if (hasNotice) {
								position = TYPE_NOTICE;
							} else {
								position = TYPE_TRAFFIC;
							}
						} else {
							position = TYPE_TRAFFIC;
						}
					}
				}
			}

			return position;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new view for every call without reusing convertView, then fills it according
		 * to its row type from mDetail, mTicket and the coordinates.
		 */
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// Once the fragment is detached there is no context to inflate with, so the recycled
			// view, possibly null, is returned unchanged.
			if (getActivity() == null) {
				return convertView;
			}
			int type = getItemViewType(position);

			View ret = null;
			LayoutInflater mInflater = LayoutInflater.from(getActivity());
			if (type == TYPE_PIC) {
				ret = mInflater.inflate(R.layout.list_item_ticket_pic, parent, false);
			} else if (type == TYPE_SIGHTNAME) {
				ret = mInflater.inflate(R.layout.list_item_ticket_sightname, parent, false);
			} else if (type == TYPE_ADDRESS) {
				ret = mInflater.inflate(R.layout.list_item_ticket_address, parent, false);
			} else if (type == TYPE_TIPS) {
				ret = mInflater.inflate(R.layout.list_item_ticket_tips, parent, false);
			} else if (type == TYPE_TICKET) {
				ret = mInflater.inflate(R.layout.list_item_ticket, parent, false);
			} else if (type == TYPE_SAVER) {
				ret = mInflater.inflate(R.layout.list_item_ticket_saver, parent, false);
			} else if (type == TYPE_CONTAIN_ITEMS) {
				ret = mInflater.inflate(R.layout.list_item_ticket_contain_item, parent, false);
			} else if (type == TYPE_NOTICE) {
				ret = mInflater.inflate(R.layout.list_item_ticket_notice, parent, false);
			} else if (type == TYPE_TRAFFIC) {
				ret = mInflater.inflate(R.layout.list_item_ticket_traffic, parent, false);
			} else if (type == TYPE_FEEDBACK_TEL) {
				ret = mInflater.inflate(R.layout.list_item_ticket_feedback_tel, parent, false);
			} else {
				ret = mInflater.inflate(R.layout.list_item_ticket_loading, parent, false);
			}
			final View view = ret;

			if(type == TYPE_PIC){
				// 景区图片
				final ImageView sightPic = ViewHolder.get(view, R.id.sight_pic);
				ImageView clickView=ViewHolder.get(view, R.id.ticket_click_bg);
				
				// The picture spans the screen width at a 72:35 ratio; on a 1080 px wide screen
				// the height is 1080*35/72 = 525 px.
				ViewGroup.LayoutParams lp = sightPic.getLayoutParams(); 
				lp.width = getResources().getDisplayMetrics().widthPixels;
				lp.height = lp.width * 35 / 72;
				sightPic.setLayoutParams(lp);
				
				// lp2 is the params object sightPic returns, so the click overlay gets the same
				// size as the picture.
				ViewGroup.LayoutParams lp2 = sightPic.getLayoutParams(); 
				lp2.width = getResources().getDisplayMetrics().widthPixels;
				lp2.height = lp.width * 35 / 72;
				clickView.setLayoutParams(lp2);
				final NumberProgressBar numberProgressBar=ViewHolder.get(view, R.id.num_progressbar);

				// 大图集点击事件，用于传递图集链接集合
				clickView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),SightPhotoGridActivity.class);
						// Without detail the photo grid opens with no image list extra.
						if (mDetail!=null){
							ArrayList<String> imgUrls = new ArrayList<String>();
							for(Image image: mDetail.imageList){
								imgUrls.add(image.imagePath);
							}
							Bundle bundle = new Bundle();
							bundle.putStringArrayList("imgUrls", imgUrls);
							intent.putExtras(bundle);
						}
						startActivity(intent);
						
					}
				});
				
				final TextView sightPicCount=  ViewHolder.get(view, R.id.sight_pic_count);
				
				// Only the first image is loaded, at the large size, onto a light gray background
				// that is cleared once loading completes.
				if (mDetail != null && mDetail.imageList.size()>0) {
					MB.print("MBDebug", "image path is "+TCImageUtil.getSightURIBySize(getActivity(), ImageSize.ImageSizeL.getSize(), mDetail.imageList.get(0).imagePath));
					sightPic.setBackgroundColor(Color.rgb(240, 240, 240));

					ImageLoader.getInstance().displayImage(TCImageUtil.getSightURIBySize(getActivity(), ImageSize.ImageSizeL.getSize(),mDetail.imageList.get(0).imagePath), sightPic,null,new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String arg0, View arg1) {
							numberProgressBar.setProgress(0);
							
							
						}
						
						@Override
						public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
							
						}
						
						@Override
						public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
							numberProgressBar.setVisibility(View.GONE);
							sightPic.setBackgroundColor(Color.argb(0, 0, 0, 0));

						}
						
						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
							
						}
					}, new ImageLoadingProgressListener() {						
						@Override
						public void onProgressUpdate(String imageUri, View view, int current, int total) {							
							// Progress is a whole percentage, e.g. 300 of 1200 bytes gives 25;
							// when the total size is unknown (0 or less) it jumps to 100.
							if(total>0){
								numberProgressBar.setProgress(current*100/total);
							}else{
								numberProgressBar.setProgress(100);
							}
						}
					});
					
					// The thumbnail URL of the first image is stored as an extra on the host
					// activity's intent under "imageSrc".
					String imageSrc = "http://upload.17u.com/uploadfile/scenerypic_common/134_100/"+mDetail.imageList.get(0).imagePath;
					sightPicCount.setText("图集:" + mDetail.imageList.size() + "张");
					
					getActivity().getIntent().putExtra("imageSrc", imageSrc);
				}
				
			}else if(type == TYPE_SIGHTNAME){
				
				
				final TextView sight_name = ViewHolder.get(view, R.id.sight_name);	
				if (mDetail != null) {
					sight_name.setText(mDetail.sceneryName);
				}
				
			}else if(type == TYPE_ADDRESS){
				
				TextView address = ViewHolder.get(view, R.id.address);	
				if (mDetail != null) {
					address.setText(mDetail.address);
					// The click handler is attached only when detail exists, because it reads the
					// spot name and address.
					view.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							String appName = getString(R.string.app_name);
							// Builds a Baidu Maps marker URI and an Amap view URI from the same
							// coordinates and encoded name, address and app name.
							String bdUrlApi = "intent://map/marker?location="+sightLat+","+sightLon+"&title="+Uri.encode(mDetail.sceneryName)+"&content="+Uri.encode(mDetail.address)+"&coord_type=gcj02&src="+Uri.encode(appName)+"#Intent;scheme=bdapp;end";
							String gdUrlApi = "androidamap://viewMap?sourceApplication="+Uri.encode(appName)+"&poiname="+Uri.encode(mDetail.address)+"&lat="+sightLat+"&lon="+sightLon+"&dev=0";
							Intent intent = null;
							// Indexes R.array.maps for the dialog text: 0 for Baidu, 1 for Amap.
							int mapType = 0x00;
							// The Baidu intent is tried first, aimed at the pad package when that
							// is installed; Amap is tried only when parsing the Baidu URI throws.
							try {
								intent = Intent.parseUri(bdUrlApi, Intent.FLAG_ACTIVITY_NEW_TASK);
								if(DeviceUtil.existsPackage(getActivity(), "com.baidu.BaiduMap.pad")) {
									intent.setPackage("com.baidu.BaiduMap.pad");
								}else{
									intent.setPackage("com.baidu.BaiduMap");
								}
								mapType = 0x00;
							} catch (Exception e) {
								e.printStackTrace();
								intent = null;
							}
							
							if (intent==null) {
								try {
									intent = Intent.parseUri(gdUrlApi, Intent.FLAG_ACTIVITY_NEW_TASK);
									if(DeviceUtil.existsPackage(getActivity(), "com.autonavi.minimap.custom")) {
										intent.setPackage("com.autonavi.minimap.custom");
									}else{
										intent.setPackage("com.autonavi.minimap");
									}
									mapType = 0x01;
								} catch (Exception e) {
									e.printStackTrace();
									intent = null;
								}
							}
							
							// 判断是安装了相应应用
							if (intent!=null&&DeviceUtil.existsPackage(getActivity(), intent.getPackage())) {
								// Only the package of the intent that parsed is checked; if it is
								// missing a toast explains that no map app was found, otherwise
								// the user confirms in a dialog.
								final Intent mapIntent = intent;
								final MBDialog dialog = new MBDialog(getActivity());
								// The dialog is four fifths of the screen width, e.g. 864 px on a
								// 1080 px screen.
								dialog.setDialogSize(getResources().getDisplayMetrics().widthPixels * 4/5, ViewGroup.LayoutParams.WRAP_CONTENT)
								.setMessage("是否允许打开"+getResources().getStringArray(R.array.maps)[mapType]+"?").setPositiveButton("是", new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// The activity is resolved again at tap time, so a toast
										// is shown instead of starting an intent nothing can
										// handle.
										if (mapIntent.resolveActivity(getActivity().getPackageManager())!=null) {
											startActivity(mapIntent);
										}else{
											Toast.makeText(getActivity(), "无法启动", Toast.LENGTH_SHORT).show();
										}
										dialog.dismiss();
									}
									
								}).setNegativeButton("否", null).show();
							}else{
								Toast.makeText(getActivity(), getString(DeviceUtil.isPad(getActivity()) ? R.string.no_map_hd : R.string.no_map), Toast.LENGTH_LONG).show();
							}
							
						}
					});
					
				}
				
				
				
			}else if(type == TYPE_TIPS){
				
				// The tip appears only when the ticket response includes an advance booking time;
				// otherwise the row keeps its layout default.
				if(mTicket!=null&&!TextUtils.isEmpty(mTicket.getAhead())){
					
					String pref="友情提示：为了能成功提交订单，您最晚要在游玩",postf="预订，请尽早预订。";
					String content=mTicket.getAhead();
					SpannableStringBuilder ssb = new SpannableStringBuilder(pref+content+postf);
					ForegroundColorSpan colorSpan = new ForegroundColorSpan(mRes.getColor(R.color.orange));
					// Colors just the inserted time orange, from the end of the prefix to the end
					// of the time, so a 2-character time covers pref.length() to pref.length()+2.
					ssb.setSpan(colorSpan,pref.length(),pref.length()+content.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					TextView tip=(TextView) ViewHolder.get(view, R.id.tip);
					tip.setText(ssb);
					
				}
				
				
			}else if(type == TYPE_LOADING){
				
				
				// Shows the no-sale message only after the ticket request has finished without
				// scenery or policy data; before that the row keeps its loading image.
				if (mRequestedTicket && (mTicket == null || mTicket.scenery == null || mTicket.scenery.policy == null)) {
					// 加载状态设为不可见
					view.findViewById(R.id.loading_img).setVisibility(View.GONE);
					// 设置加载文字
					TextView loadingDesc = ViewHolder.get(view, R.id.loading_desc);
					loadingDesc.setText("客官.该景区暂停售票,请稍后再来看看吧.");
				}
				
				
			}else if(type == TYPE_TICKET){
				// Ticket rows start at list position 4, so position 4 reads policy 0 and is
				// numbered "1." in the title.
				SightDetailTicket.P p = getP(position - 4);
				int tiketNum=position-4+1;
				// 门票名称
				TextView name = ViewHolder.get(view, R.id.ticket_name);
				final ImageView ob=(ImageView) ViewHolder.get(view, R.id.order);
				name.setText(tiketNum+"."+p.policyName);
				
				// pMode 0 shows the pay-at-site badge; any other value shows the online-pay badge.
				if(p.pMode==0){
					
					ob.setImageResource(R.drawable.ticket_scene_pay);
				}else{
					ob.setImageResource(R.drawable.ticket_online_pay);
				}

				// 门票费用信息
				String preTips = "优惠价: ";
				// cost holds price, shown after the original-price label, while orginCost holds
				// tcPrice, shown after the discount label.
				String cost = String.valueOf(p.price);
				String orginCost=String.valueOf(p.tcPrice);
				String postTips = preTips + orginCost + "元  原价: " + cost + "元";
				SpannableStringBuilder ssb = new SpannableStringBuilder(postTips);
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(mRes.getColor(R.color.orange));
				ForegroundColorSpan grayColorSpan=new ForegroundColorSpan(mRes.getColor(R.color.darkGray));
				// Orange covers the label, the tcPrice digits and the "元" after them: with tcPrice
				// 80.0 that is 5+4+1 = 10 characters, and the original price part that follows is
				// gray.
				ssb.setSpan(colorSpan, 0, orginCost.length() + preTips.length() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				ssb.setSpan(grayColorSpan, orginCost.length() + preTips.length() + 1, postTips.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

				TextView ticketCost = ViewHolder.get(view, R.id.ticket_cost);
				ticketCost.setText(ssb);

			}else if(type == TYPE_SAVER){
				
				
				// The saver text comes from the first buy notice's preferential field and is
				// filled only when getCount found a notice.
				if (hasNotice && mDetail != null && mDetail.getNotice(0) != null) {
					saverContent = ViewHolder.get(view, R.id.saver_content);
					String preferential = mDetail.getNotice(0).preferential;
					saverContent.setText(preferential);
				}
				
				
			}else if(type == TYPE_CONTAIN_ITEMS){
				
				
				containItemsContent = ViewHolder.get(view, R.id.contain_items);
				
				// This row exists only when hasTicket is true, so scenery and policy are non-null
				// here.
				List<SightDetailTicket.P> allP = mTicket.scenery.policy.p;
				
				if(allP!=null){
					
					int count=1;
					
					for(SightDetailTicket.P p : allP){
						
						String itemDetail = null;	
						
						// Null names and remarks are replaced with "" on the shared P objects,
						// which also changes what later screens receive.
						if (p.policyName==null) {
							p.policyName="";
						}
						if (p.remark==null) {
							p.remark="";
						}
						// The last policy gets no trailing blank lines, so the text ends on its
						// remark.
						if(count >= allP.size()){
							itemDetail = count + "." + p.policyName 
									+ ":" + "\n" 
									+ "   包含项目:  " + p.containItems 
									+ "\n" + "   预订说明:  "
									+ p.remark;
						}else{
							itemDetail = count + "." + p.policyName 
									+ ":" + "\n" 
									+ "   包含项目:  " + p.containItems 
									+ "\n" + "   预订说明:  "
									+ p.remark + "\n\n";
						}
						// The normal-style and black spans cover length+3 characters, which for a
						// one-digit number is the whole "1.name:" heading, e.g. "1.成人票:" is 3+3 =
						// 6.
						SpannableStringBuilder ssb = new SpannableStringBuilder(itemDetail);
						//取消系统超链接下划线样式
						ssb.setSpan(new MyStyleSpan(Typeface.NORMAL), 0, p.policyName.length() +3,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						//设置颜色
						ssb.setSpan(new ForegroundColorSpan(Color.BLACK), 0,  p.policyName.length() +3,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						
						// Appends to the newly inflated text view, so each bind lists every policy
						// once; LinkMovementMethod makes links in the text clickable.
						containItemsContent.append(ssb);
						containItemsContent.setMovementMethod(LinkMovementMethod.getInstance());
						
						count++;
					}
				}
				
				
			}else if(type == TYPE_NOTICE){
				
				
				
				ruleContent = ViewHolder.get(view, R.id.ticket_rule_content);

				// 交易规则详情
				TextView showDetail = ViewHolder.get(view, R.id.ticket_rule_show_detail);

				if (mDetail != null) {
					String content = mDetail.getNoticeString(0);
					ruleContent.setText(content);
					// Texts over 50 characters get a clickable show-detail link handled by this
					// adapter's onClick; shorter ones hide it.
					if(content.length() > 50){
						// 如果内容超过一定的字数，就显示查看详情
						showDetail.setOnClickListener(this);
					}else{
						// 如果字数少则隐藏查看详情这样的字眼
						showDetail.setVisibility(View.GONE);
					}
					
				}
				
				
			}else if(type == TYPE_TRAFFIC){
				
				
				trafficContent = ViewHolder.get(view, R.id.ticket_traffic_content);
				
				// 交通指引详情
				TextView showDetail = ViewHolder.get(view, R.id.ticket_traffic_show_detail);

				if (mDetail != null) {
					String content = mDetail.trafficInfo;
					trafficContent.setText(content);
					// Same 50-character rule as the notice row, applied to the traffic text.
					if(content.length() > 50){
						// 如果内容超过一定的字数，就显示查看详情
						showDetail.setOnClickListener(this);
					}else{
						// 如果字数少则隐藏查看详情这样的字眼
						showDetail.setVisibility(View.GONE);
					}
					
				}
				
				
			}else if(type == TYPE_FEEDBACK_TEL){
				
				// Both buttons are handled by this adapter's onClick, which tells them apart by
				// view id.
				ViewHolder.get(view, R.id.ticket_feedback).setOnClickListener(this);
				ViewHolder.get(view, R.id.ticket_tel).setOnClickListener(this);
				
			}

			return view;
		}

		/**
		 * Dispatches the detail links, the feedback screen with the spot id, and the phone button,
		 * which logs an analytics event and opens the dialer only when the device can place calls.
		 */
		@Override
		public void onClick(View v) {
			int id = v.getId();

			if (id == R.id.ticket_rule_show_detail) {
				showNoticeDetail();
			} else if (id == R.id.ticket_traffic_show_detail) {
				showTrafficDetail();
			} else if (id == R.id.ticket_feedback) {
				Intent intent = new Intent(getActivity(), FeedbackAsklistActivity.class);
				intent.putExtra("scenery_id", mSightId);
				startActivity(intent);
			} else if (id == R.id.ticket_tel) {
				MobclickAgent.onEvent(getActivity(), "sight_phone");
				
				if(DeviceUtil.canCall(getActivity())){
					Intent intent = new Intent(Intent.ACTION_DIAL);
					// ACTION_DIAL only fills in the number in the dialer, so no call permission is
					// needed.
					Uri data = Uri.parse("tel:" + "4001234567");
					intent.setData(data);
					startActivity(intent);
					ViewUtils.setEnterTransition(getActivity());
				}
			}
		}

		/**
		 * Only ticket, traffic and notice rows respond to taps; list position minus the four
		 * header rows gives the policy index.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int type = getItemViewType(position);

			if (type == TYPE_TICKET) {
				toOrderView(view, position - 4);
			} else if (type == TYPE_TRAFFIC) {
				showTrafficDetail();
			} else if (type == TYPE_NOTICE) {
				showNoticeDetail();
			} 
		}

		// 显示交通指引详情
		private void showTrafficDetail(){
			// Opens the summary screen with the traffic text, or with no extra when detail is
			// missing.
			MobclickAgent.onEvent(getActivity(), "sight_traffic");
			Intent intent = new Intent(getActivity(), SightDetailSummaryActivity.class);
			if (mDetail != null){
				intent.putExtra("traffic", mDetail.trafficInfo);
			}
			startActivity(intent);
			
			ViewUtils.setEnterTransition(getActivity());
		}
		
		// 显示购买须知详情
		private void showNoticeDetail() {
			// Passes the full buy-notice list as a serializable extra for the tips screen.
			MobclickAgent.onEvent(getActivity(), "sight_rule");
			Intent intent = new Intent(getActivity(), OrderTipsActivity.class);
			if (mDetail != null) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("buyNotices", mDetail.getBuyNotice());
				intent.putExtras(bundle);
			}
			startActivity(intent);
			
			ViewUtils.setEnterTransition(getActivity());
		}

		// 显示景区优惠政策详情
		private void showSaverDetail() {
			// Falls back to a fixed no-offer message when the first notice or its preferential
			// text is missing or empty.
			String msg = null;
			if (mDetail != null && mDetail.getNotice(0) != null && !TextUtils.isEmpty(mDetail.getNotice(0).preferential)) {
				msg = mDetail.getNotice(0).preferential;
			} else {
				msg = "暂无特惠政策";
			}

			Intent intent = new Intent(getActivity(), SaverDetailActivity.class);
			intent.putExtra("title", "特惠政策");
			intent.putExtra("msg", msg);
			startActivity(intent);
			
			ViewUtils.setEnterTransition(getActivity());
		}
		
		/**
		 * Picks the P from the button tag when position is -1, otherwise from the policy list,
		 * then opens the order screen, or login with "to_order" set when nobody is logged in,
		 * passing the policy, spot id, name and first notice.
		 */
		private void toOrderView(View orderBtn, int position) {
			SightDetailTicket.P p;
			if(position == -1){
				p = (SightDetailTicket.P) orderBtn.getTag();
			}else{
				p = getP(position);
			}
			
			// Any exception in here, including a null P or a missing ticket, is printed and no
			// screen is opened.
			try {
				if (p.pMode == Tongcheng.PMODE_ONLINE) {
					MobclickAgent.onEvent(getActivity(), "ticket_order_select_pay");
				} else {
					MobclickAgent.onEvent(getActivity(), "ticket_order_select");
				}
				
				Intent intent = null;
				// The login screen gets the same extras as the order screen, so it can carry them
				// on.
				if (ProfileConstant.getInstance(getActivity()).getIsLogin()) {
					intent = new Intent(getActivity(), OrderActivity.class);
				} else {
					intent = new Intent(getActivity(), LoginActivity.class);
					intent.putExtra("to_order", true);
				}
				intent.putExtra("p", p);
				intent.putExtra("scenery_id", mTicket.scenery.sceneryId);
				
				intent.putExtra("scenery_name", mSightName);
				if (mDetail != null) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("notice", mDetail.getNotice(0));
					intent.putExtras(bundle);
				}
				startActivity(intent);
				
				ViewUtils.setEnterTransition(getActivity());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns null when no ticket has been stored; otherwise it assumes scenery and policy are
		 * non-null and that position is a valid policy index.
		 */
		private SightDetailTicket.P getP(int position) {
			return mTicket == null ? null : mTicket.scenery.policy.p.get(position);
		}

		private class ContainItem {
			private String containItems;
			private String policyName;
			private String remark;
		}
	}

}
