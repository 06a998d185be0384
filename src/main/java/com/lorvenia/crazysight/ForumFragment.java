/*
 * Builds a forum screen that shows a list of discussion groups with a swipeable promo banner as
 * the list's header. onActivityCreated wires up the status view, the banner pager and the list,
 * then starts two independent requests. The banner request fills the pager and starts a
 * five-second auto-advance Runnable on the shared Handler, retrying while maxTries stays positive.
 * The group request adds the first category's groups to the adapter and switches the status view
 * between loading, empty, network-error and exception states. onResume and onPause start and stop
 * the auto-advance, and tapping a row opens GroupActivity.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.Category;
import com.lorvenia.crazysight.model.Category.Group;
import com.lorvenia.crazysight.model.Promo;
import com.lorvenia.crazysight.model.ViewHolder;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.MyTextUtil;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.MBListView;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ForumFragment extends BaseFragment implements View.OnClickListener{
	//本页面包含一个带inidcator的viewpager和一个listview

	private View mStatus;
	private MBListView mListView;
	private ForumAdapter mAdapter;

	/*banner*/
	private ProgressBar bgProgressBar;//banner数据加载前显示
	private ViewPager mPager;
	private PromoBannerFragmentAdapter mPromoAdapter;
	private final Handler handler=new Handler();
	/**
	 * Counts attempts for the banner request across all of its callbacks. Starting at 3, the first
	 * call plus two retries gives three attempts. Calls made from reloadData still run, but once
	 * the count reaches zero a failure no longer retries.
	 */
	private int maxTries=3;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		View v=getView();
		//1.init status
		mStatus=v.findViewById(R.id.status_forum);
		mStatus.findViewById(R.id.status_network_error).setOnClickListener(this);
		mStatus.findViewById(R.id.status_exception).setOnClickListener(this);
		//2.init title
		v.findViewById(R.id.back).setVisibility(View.GONE);
		TextView title=(TextView) v.findViewById(R.id.title);
		title.setText("旅游吧");
		//3.init listview
		//3.1定义banner
		View banner=getActivity().getLayoutInflater().inflate(R.layout.list_header_forum, null, false);
		mPromoAdapter=new PromoBannerFragmentAdapter(getChildFragmentManager());
		mPager=(ViewPager) banner.findViewById(R.id.forum_pager);
		bgProgressBar=(ProgressBar) banner.findViewById(R.id.forum_bg_progress);
		bgProgressBar.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams params=mPager.getLayoutParams();
		DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
		params.width=dm.widthPixels;
		// Keeps the 74:35 image ratio, using integer division; for example, a width of 1080 gives
		// 1080*35/74 = 510.
		params.height=params.width*35/74;//图片的宽高比例
		mPager.setLayoutParams(params);
		mPager.setAdapter(mPromoAdapter);
		CirclePageIndicator indicator = (CirclePageIndicator)banner.findViewById(R.id.forum_indicator);
		indicator.setViewPager(mPager);
		//3.2定义listview
		mListView=(MBListView) v.findViewById(R.id.forum_list);
		// The list uses mStatus as its empty view, and loadGroups switches that same view between
		// its states.
		mListView.setEmptyView(mStatus);
		List<View> list=new ArrayList<View>();
		list.add(banner);
		mAdapter=new ForumAdapter();
		// The banner is passed in as a list header, which is why onItemClick subtracts the header
		// count from row positions.
		mListView.setAdapter(mAdapter, list);
		mListView.setOnItemClickListener(mAdapter);
		//4.load data
		loadPomoData();
		loadGroups();
	}
	
	/**
	 * Runs again when the network-error or exception status is tapped, and repeats both requests.
	 */
	@Override
	protected void reloadData() {
		super.reloadData();
		loadPomoData();
		loadGroups();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.status_network_error:
			reloadData();
			break;
		case R.id.status_exception:
			reloadData();
			break;
		default:
			break;
		}
	}

	private void loadPomoData(){
		//1.set params and execute the task
		Params params=new Params(getActivity());
		params.put("product_id", "2");
		HTTPREQ.FORUM_BANNER.execute("", params, new MBJsonHttpResponseHandler(getActivity()) {
			
			@Override
			protected void onMBRequestSuccess(JSONObject resp) {
				super.onMBRequestSuccess(resp);
				if(getActivity()!=null){
					//1.parse data
					List<Promo> promos=PojoParser.parsePromo(resp.toString());
					//2.notify ui
					if(promos!=null&&promos.size()>0&&mPromoAdapter.getCount()==0){//论坛的banner图一次性获得所有
						mPromoAdapter.setPomoData(promos);
						bgProgressBar.setVisibility(View.GONE);
						//每隔5秒切换一次
						handler.removeCallbacks(incrementPage);
						handler.postDelayed(incrementPage, 5*1000);
					}else if(--maxTries>0){
						loadPomoData();
					}
				}
			}
			
			@Override
			protected void onMBRequestError() {
				// Reports the network error and then retries the banner request while the shared
				// count stays positive.
				onNetworkError();
				if(--maxTries>0){
					loadPomoData();
				}
			}
			
			@Override
			protected void onMBRequestException() {
				if(--maxTries>0){
					loadPomoData();
				}
			}
			
		});
	}
	/**
	 * Moves the banner one page forward and wraps around; with 4 pages, page 3 goes to (3+1)%4 =
	 * 0. It reposts itself every 5 seconds while the pager and its adapter exist, even with zero
	 * pages, until onPause removes it.
	 */
	private Runnable incrementPage = new Runnable()
	{
		public void run()
		{
			if (mPager!=null && mPager.getAdapter()!=null) {
				int maxItems = mPager.getAdapter().getCount();
				if(maxItems!=0){
					int currentItem = mPager.getCurrentItem();
					mPager.setCurrentItem((currentItem + 1) % maxItems, true);
				}
				handler.postDelayed(this, 5 * 1000);// 每隔5s更新一次
			}
		}
	};
	
	private void loadGroups(){
		// Puts the status view into its loading state before the request goes out.
		ViewUtils.statusLoading(mStatus);
		//1.set params and execute the task
		Params params=new Params(getActivity());
		params.put("product_id", "2");
		HTTPREQ.GROUP_LIST.execute("", params, new MBJsonHttpResponseHandler(getActivity()) {

			@Override
			protected void onMBRequestSuccess(JSONObject resp) {
				super.onMBRequestSuccess(resp);
				if(getActivity()!=null){
					//1.parse data
					MB.debug(resp.toString());
					// Sets the status to empty before parsing; since it is the list's empty view,
					// it is meant to appear only if no groups arrive.
					ViewUtils.statusEmpty(mStatus);
					List<Category> categories=PojoParser.parseCategories(resp.toString());
					// Only the first category's groups are shown; an empty category list adds
					// nothing.
					if(!categories.isEmpty()){
						List<Group> groups=categories.get(0).getGroups();
						//2.notify ui
						mAdapter.addGroups(groups);
					}
				}
			}
			
			@Override
			protected void onMBRequestError() {
				super.onMBRequestError();
				onNetworkError();
				ViewUtils.statusNetworkError(mStatus);
			}
			
			@Override
			protected void onMBRequestException() {
				super.onMBRequestException();
				ViewUtils.statusException(mStatus);
			}
			
			@Override
			protected void onMBRequestFinish() {
				// Runs once the group request has completed, and hides the list footer whatever
				// the outcome.
				super.onMBRequestFinish();
				//listview不显示footer
				mListView.setNoFooter(true);
			}
			
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Restarts auto-advance, which onPause stopped, after a 5-second delay.
		handler.postDelayed(incrementPage, 5*1000);
	}
	
	@Override
	public void onPause() {
		handler.removeCallbacks(incrementPage);
		super.onPause();
	}
	
	/*group-list adapter*/
	public class ForumAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
		List<Group> groups;
		
		public ForumAdapter(){
			groups=new ArrayList<Category.Group>();
		}
		
		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The group id becomes the row id, and onItemClick passes it on as the "groupId"
			// extra.
			return groups.get(position).getGroup_id();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=convertView;
			if(v==null){
				v=LayoutInflater.from(getActivity()).inflate(R.layout.list_item_forum, parent, false);
			}
			Group group=groups.get(position);
			//1.init pic
			ImageView pic=ViewHolder.get(v, R.id.item_forum_pic);
			loadPhoto(pic, group.getAvatar_url());
			//2.init title
			TextView groupName=ViewHolder.get(v, R.id.item_forum_group_name);
			groupName.setText(MyTextUtil.ignoreLineFeed(group.getGroup_name()));
			//3.init text
			TextView groupDescription=ViewHolder.get(v, R.id.item_forum_group_description);
			groupDescription.setText(group.getGroup_description());

			return v;
		}
		
		public void addGroups(List<Group> gs){
			this.groups.addAll(gs);
			this.notifyDataSetChanged();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Row positions include header rows. With the single banner header, tapping position 1
			// opens group 0, and tapping the banner gives -1, which is ignored.
			int pos = position - mListView.getHeaderViewsCount();
			if(pos>=groups.size()||pos<0){
				return;
			}
			Group group=groups.get(pos);
			Intent intent=new Intent(getActivity(), GroupActivity.class);
			intent.putExtra("groupId", id);
			intent.putExtra("groupName", group.getGroup_name());
			startActivity(intent);
			ViewUtils.setEnterTransition(getActivity());
			MobclickAgent.onEvent(getActivity(), "bbs_group");
		}
		
	}

}
