/*
 * Hosts child fragments in a ViewPager under a strip of text tabs with a sliding cursor image.
 * Subclasses call addFragmentPage after onActivityCreated, which creates the adapter and reads
 * display metrics. Page events update currentPosition and currentPositionOffset, and cursorDraw
 * turns these and the strip offset paddingX into the cursor's margin and width. When the pager
 * settles, tab colours are updated, an analytics event may be sent, and the strip may be slid by
 * SlowRunnable. With isMaxFour set, tabs get fixed widths and the strip can also be dragged
 * sideways through the GestureDetector; page events are forwarded to an optional outside listener.
 */
package com.lorvenia.crazysight.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvenia.crazysight.BaseFragment;
import com.lorvenia.crazysight.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class FlowTabFragment extends BaseFragment implements
        ViewPager.OnPageChangeListener, View.OnTouchListener, GestureDetector.OnGestureListener {

    public static final String DEBUG = "FlowTabFragment";

    private static final String TAG_TAB = "TAB";
    /**
     * 是否使用固定宽度、可横向滑动的标签栏
     */
    protected boolean isMaxFour =   false;
    private Context mContext;
    private View mainView;
    private LinearLayout tabsContainer;

    /**
     * Number of tabs added so far. It is also the page count the adapter reports, so a page exists
     * only once its tab is added.
     */
    private int tabCount = 0;
    private ImageView mCursor;
    private ViewPager viewPager;
    /**
     * Page at the last idle state. onResume restores it, and it is the index used for the
     * analytics event.
     */
    private int lastPosition;
    private int selectedPosition;
    private int currentPosition;
    /**
     * Fraction from 0 to 1 of the way from currentPosition toward the next page.
     */
    private float currentPositionOffset;
    private FlowTabFragmentAdapter mAdapter;
    private List<View> mTabViews = new ArrayList<View>();
    private List<Fragment> mFragments = new ArrayList<Fragment>();
    private ViewPager.OnPageChangeListener mOnPageChangeListener = null;
    private DisplayMetrics dm = null;
    
    private GestureDetector mGestureDetector = null;
    
	private Handler mHandler = new Handler();
    /**
     * Strip offset last set by SlowRunnable; 0 means the strip has not been slid away from its
     * start.
     */
    private int originX = 0;
    /**
     * Sum of the fixed tab widths, so widthPixels - totalWidth is the most negative strip offset
     * that cursorDraw allows.
     */
    private int totalWidth = 0;
    /**
     * Width of each tab in fixed mode, or 0 in equal mode; cursorDraw may pad this list with
     * zeros.
     */
    private ArrayList<Integer> itemTabWs = new ArrayList<Integer>();
    /**
     * Analytics event id per tab, by index; an empty string means no event is sent.
     */
    private List<String> mobList = new ArrayList<String>();
    
    
    /**
     * Screen-width divisors for fixed tabs, by index. On a 1080 px screen the first three tabs are
     * 225 px and the next three 284 px.
     */
    private float []vp = {4.8f, 4.8f, 4.8f, 3.8f, 3.8f, 3.8f};
    /**
     * Lets the first settle send an event even if the page did not change.
     */
    private boolean isFirstIn = true;
    
    public List<Fragment> getmFragments() {
        return mFragments;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.flowtabfragment_view, container,
                false);
        tabsContainer = (LinearLayout) mainView.findViewById(R.id.cw_tabs);
        mCursor = (ImageView) mainView.findViewById(R.id.cw_cursor);
        viewPager = (ViewPager) mainView
                .findViewById(R.id.near_content_pager);
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mContext = getActivity();
        dm = getResources().getDisplayMetrics();
        
        mGestureDetector = new GestureDetector(mContext, this);
        
        // Uses the child fragment manager, so the pages belong to this fragment.
        mAdapter = new FlowTabFragmentAdapter(getChildFragmentManager());
        viewPager.setAdapter(mAdapter);
        viewPager.setOnPageChangeListener(this);
        // Only fixed mode listens for drags on the whole strip; addTab gives every tab this
        // listener in both modes.
        if(isMaxFour){
        	tabsContainer.setOnTouchListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returns to the page saved at the last idle state, which is 0 on first start.
        viewPager.setCurrentItem(lastPosition);
    }

    protected void addFragmentPage(final Fragment mFragment,
            final String tabName) {
    	// An empty event id means this tab sends no analytics event.
    	addFragmentPage(mFragment, tabName, "");
    }
    
    protected void addFragmentPage(final Fragment mFragment,
            final String tabName, final String mobMark) {
        // Relies on mContext, dm and mAdapter from onActivityCreated, so it must run after that.
        TextView tv = new TextView(mContext);
        tv.setText(tabName);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine();
        tv.setTextSize(16);
        tv.setTextColor(Color.GRAY);
        // The id is the tab's index, which onTouch passes to setCurrentItem.
        tv.setId(mTabViews.size());
        tv.setTag(TAG_TAB);
        // addTab must come first, because initCursor reads the new tabCount and this tab's width.
        // The adapter is notified only after the fragment is in mFragments, since getCount already
        // counts the new tab.
        addTab(tv);
        initCursor();
        mFragments.add(mFragment);
        mobList.add(mobMark);
        mAdapter.notifyDataSetChanged();
    }
    
    protected void notifyDataSetChanged(){
    	mAdapter.notifyDataSetChanged();
    }

    public void addTab(final View tabView) {
        tabView.setOnTouchListener(this);
        LinearLayout.LayoutParams params;
        // In equal mode, width 0 with weight 1 splits the strip evenly among the tabs.
        params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        if(isMaxFour){
        	params = new LinearLayout.LayoutParams((int) (dm.widthPixels/vp[tabCount]), LinearLayout.LayoutParams.MATCH_PARENT);
        	itemTabWs.add(params.width);
        	totalWidth += params.width;
        }else{
        	itemTabWs.add(0);
        }
        tabsContainer.addView(tabView, params);
        mTabViews.add(tabView);
        tabCount++;
    }

    /**
     * Cursor width is the newest tab's fixed width, or the screen width divided by the tab count,
     * e.g. 1080 / 4 = 270 px. Tab 0 is then coloured blue as the selected one.
     */
    private void initCursor() {// 得到动态游标
        DisplayMetrics dm = getResources().getDisplayMetrics();// 得出屏幕宽度来给动态游标适配
        ViewGroup.LayoutParams params = mCursor.getLayoutParams();
        if(isMaxFour){
        	params.width = itemTabWs.get(tabCount -1);
        }else{
        	params.width = dm.widthPixels / tabCount;
        }
        mCursor.setLayoutParams(params);
        tabViewChanged(0, 0);
    }

    private void tabViewChanged(int lastPosition, int currentPosition) {
        ((TextView)mTabViews.get(lastPosition)).setTextColor(Color.GRAY);
        ((TextView)mTabViews.get(currentPosition)).setTextColor(getResources().getColor(R.color.blue));
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            tabViewChanged(lastPosition, currentPosition);
            // Sends the event of the page just left (lastPosition before the update), or of the
            // first page on the first settle; empty ids are skipped.
            if ((lastPosition != currentPosition || isFirstIn) && !"".equals(mobList.get(lastPosition))) {
            	isFirstIn = false;
            	MobclickAgent.onEvent(getActivity(), mobList.get(lastPosition));
			}
            lastPosition = currentPosition;
            // In fixed mode, settling on page 0 slides the strip back to offset 0. Settling on
            // page 4 while at offset 0 slides it to widthPixels - totalWidth, e.g. 1080 - 1527 =
            // -447 with six tabs.
            if (isMaxFour) {
                if (currentPosition == 0) {
                	if(originX != 0){
                		mHandler.post(new SlowRunnable(originX, 0));
                	}
                } else if (currentPosition == 4 && originX == 0) {
                	mHandler.post(new SlowRunnable(originX, dm.widthPixels - totalWidth));
                }
            }
            cursorDraw();
        }
        if (mOnPageChangeListener != null)
            mOnPageChangeListener.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
        // ViewPager passes the left page and the fraction toward the next one, so the cursor is
        // redrawn on every scroll frame.
        this.currentPosition = position;
        this.currentPositionOffset = positionOffset;
        cursorDraw();
        if (mOnPageChangeListener != null)
            mOnPageChangeListener.onPageScrolled(position, positionOffset,
                    positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
    	Log.i("LOG_TAG", lastPosition + " ==" + position);
        // Recolours from the previous selection rather than from lastPosition, which changes only
        // at idle.
        tabViewChanged(selectedPosition,position);
        this.currentPosition = position;
        this.selectedPosition = position;
        this.currentPositionOffset = 0f;
        if (mOnPageChangeListener != null)
            mOnPageChangeListener.onPageSelected(position);
    }

    /**
     * Clamps paddingX to the range [widthPixels - totalWidth, 0] and applies it as the strip's
     * left margin, which requires RelativeLayout params. Cursor left is tab left + offset × tab
     * width + paddingX. For example, in equal mode with 4 tabs on 1080 px and page 1 half
     * scrolled: 270 + 0.5 × 270 + 0 = 405.
     */
    private void cursorDraw() {
        View currentTab = tabsContainer.getChildAt(currentPosition);
        if (isMaxFour) {
            if (paddingX < dm.widthPixels - totalWidth) {
                paddingX = dm.widthPixels - totalWidth;
            }
            if (paddingX > 0) {
                paddingX = 0;
            }
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) tabsContainer.getLayoutParams();
            params1.leftMargin = (int) paddingX;
            tabsContainer.setLayoutParams(params1);
        }
        int lineLeft = currentTab.getLeft();
        int firstX = -1;
        if (isMaxFour) {
            firstX = itemTabWs.get(currentPosition);
        }
        // A width of 0, from equal mode or a padded entry, falls back to the even share.
        if (firstX <= 0) {
            firstX = dm.widthPixels / tabCount;
        }
        lineLeft = (int) (currentPositionOffset * firstX + lineLeft + paddingX);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCursor
                .getLayoutParams();

        if (isMaxFour) {
            // Pads the list so that index currentPosition + 1 exists; a padded next width of 0
            // makes the blend shrink toward 0 as the offset grows.
            while (currentPosition + 1 >= itemTabWs.size()) {
                itemTabWs.add(0);
            }
            // Width blends linearly from this tab to the next: 225 and 284 at offset 0.5 give 254.
            float w = itemTabWs.get(currentPosition);
            w = w * (1 - currentPositionOffset);
            w += (itemTabWs.get(currentPosition + 1))
                    * currentPositionOffset;
            params.width = (int) (w);
        }
        params.leftMargin = lineLeft;
        mCursor.setLayoutParams(params);
    }

    public void setmOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.mOnPageChangeListener = listener;
    }

    private class FlowTabFragmentAdapter extends FragmentPagerAdapter {
        public FlowTabFragmentAdapter(FragmentManager fmanager) {
            super(fmanager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return tabCount;
        }
    }

    /**
     * X of the last press on a tab, used to tell a tap from a drag.
     */
    private float firstDownX = 0;

    /**
     * The GestureDetector is fed only in fixed mode. On a tab, an up that lands under 10 px from
     * the down counts as a tap and selects the page with the tab's id. Returning true consumes
     * every event, so the views' own touch and click handling never runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	if(isMaxFour){
    		mGestureDetector.onTouchEvent(event);
    	}
        if (TAG_TAB.equals(v.getTag())) {
        	
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                firstDownX = event.getX();
                v.setBackgroundResource(R.drawable.grey_bg);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.alpha_white_bg);
                if (Math.abs(firstDownX - event.getX()) < 10) {
                    viewPager.setCurrentItem(v.getId());
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.alpha_white_bg);
            }
        }

        return true;
    }

    /**
     * Horizontal offset of the tab strip in pixels; cursorDraw keeps it between widthPixels -
     * totalWidth and 0.
     */
    private float paddingX = 0;
    
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
    private boolean scrollFlag = false;
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
        // The flag flips on every call, so only every second scroll event moves the strip, and
        // doubling distanceX makes up for the skipped one. distanceX is the previous X minus the
        // current X, so subtracting it moves the strip with the finger.
        scrollFlag = !scrollFlag;
        if (!scrollFlag && isMaxFour) {
            paddingX = paddingX - distanceX * 2;
            cursorDraw();
        }
        Log.i("LOG_TAG", paddingX + "");
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	
    /**
     * Moves the strip from st toward ed in three equal steps posted on the handler; for example, 0
     * to -447 gives dx = -149. originX gets the absolute position, while paddingX is shifted by dx
     * from wherever it was, and cursorDraw then clamps it.
     */
    private class SlowRunnable implements Runnable {

    	private int count = 0;
    	float oriX, dx;
    	public  SlowRunnable(float st, float ed) {
    		oriX = st;
    		dx = (ed - st)/3;
	    }

		@Override
		public void run() {
			oriX+=dx;
			originX = (int)oriX;
			paddingX += dx;
			cursorDraw();
			count++;
			if(count < 3){
				mHandler.post(this);
			}
		}
    	
    }
}
