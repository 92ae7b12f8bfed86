package com.brivoto.totalguide.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.services.ThemeService;

/**
 * Wraps a sliding tab bar: a button slides the bar in or out, tab items are rebuilt on each open,
 * and drop-down tabs show an overlay list. Adapter callbacks are driven by the button animation's
 * listener.
 */
public class CustomTabBar extends RelativeLayout implements Animator.AnimatorListener{
	
	// Interface to implement for the Tab and List Callbacks
	public interface TabBarAdapter
	{
		// When the Tabbar list is toggled this is called
		public void TabBarToggled(boolean isOpening);
	
		// Called when the Tabbar animation starts and when it ends
		public void TabBarAnimated(boolean isOpening, boolean isOnStart);
		
		// Returns the item at the given tab index
		public TabBarItem getTabBarItem(int tabIndex);
	
		// Number of Tab items being used
		public Integer getTabCount();
		
		// Gets the view for the title bar
		public View getTitleView(ViewGroup container);
		
		// When the user selects an item
		public void TabItemSelected(int tabIndex, int listIndex);
	}
	
	/**
	 * Plain data holder. dropDownList, dropDownColorList and dropDownColorPresentList are indexed
	 * by the same list position. selectedColor and the color list entries are color resource ids
	 * that are passed through ThemeService.
	 */
	public static class TabBarItem
	{
		// Sets the title, drop down flag, selected list index, selection state and group of the item
		public TabBarItem(String title, boolean dropDown, int selectedValue, boolean tabSelected, int group){
			tabTitle 			= title;
			isDropDown 			= dropDown;
			isSelected 			= tabSelected;
			isEnabled 			= true;
			selectedIndex 		= selectedValue;
			isColorListPresent 	= false;
			selectedColor 		= R.color.navy_blue;
			tabGroup			= group;
					
		};
	
		// Text that is shown on the Tab Item
		public String tabTitle;
		
		// Indicator if this should show as a button or not
		public boolean isDropDown;
	
		// Used to determine if TabItem or subItem is currently selected
		public boolean isSelected;
	
		// What sub items to display on drop down
		public String[] dropDownList;
		
		// Colors of drop down list
		public int[] dropDownColorList;
		
		// Check if this view should use the color list or not
		public boolean isColorListPresent;
		
		// What sub items to use color with
		public boolean[] dropDownColorPresentList;
		
		// Indicates we can interact with this item in the list
		public boolean isEnabled;

		// The group of this TabBarItem
		public int tabGroup;
		
		// Which item in the drop down list should be selected
		public int selectedIndex;
	
		// What is the color of the tab if highlighted
		public int selectedColor;
		
		public void setDropDownList(String[] droplist)
		{
			dropDownList = droplist;
		};
		
		public void setDropDownColorList(int[] dropColorList)
		{
			dropDownColorList = dropColorList;
		}
		
		public void setDropDownColorPresentList(boolean[] dropColorPresentList)
		{
			dropDownColorPresentList = dropColorPresentList;
		};	
	};
	
	/**
	 * Row adapter for one drop-down item. It is only built when dropDownList is non-null. When
	 * isColorListPresent is set, both color arrays must be at least as long as dropDownList.
	 */
	public class CustomTabbarListAdapter extends ArrayAdapter<String>
	{
		TabBarItem localItem;
		public CustomTabbarListAdapter(Context context, int resource, int textViewResourceId, TabBarItem item) 
		{
			super(context, resource, textViewResourceId, item.dropDownList);
			localItem = item;
		}
	
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// Null observers are skipped; only non-null ones reach the base adapter.
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The base adapter inflates list_row_tabbar and fills listText. That row layout must
			// also contain filterColor.
			View itemView 		= super.getView(position, convertView, parent);
			View colorView		= itemView.findViewById(R.id.filterColor);
			TextView listText	= (TextView)itemView.findViewById(R.id.listText);
				
			if(localItem.isColorListPresent)
			{
				if(localItem.dropDownColorPresentList[position])
				{
					colorView.setVisibility(View.VISIBLE);
					colorView.setBackgroundColor(ThemeService.getColor(localItem.dropDownColorList[position]));
				}
				else
				{
					colorView.setVisibility(View.GONE);
				}
				// The text takes the row's own color even when its swatch is hidden.
				listText.setTextColor(ThemeService.getTabBarListHighlight(localItem.dropDownColorList[position]));
			} 
			else
			{
				listText.setTextColor(ThemeService.getTabBarListHighlight(R.color.navy_blue));
			}
				
			return itemView;
		};
	};
	
	/* ########################################
	 * 
	 *  MEMBER VARIABLES
	 * ########################################
	 */
	// Stores the Adapter from the calling UI
	private TabBarAdapter mAdapter;
	
	// The width of the margin between button and screen
	// This is the difference between button and screen possible locations.
	private float buttonMargin;
		
	// Whether or not the tab bar is open
	private boolean isOpen;
	
	// LayoutInflator
	private LayoutInflater inflater;
	
	// Controls the slide of entire tab bar
	private LinearLayout tabBar;
	
	// Controls the overall container for the title bar
	private RelativeLayout tabBarTitleContainer;
	
	// Title bar goes here
	private RelativeLayout tabBarTitle;
	
	// Button to open up the tabbar
	private RelativeLayout tabButton;
	
	// holds all the tab items
	private LinearLayout tabItemsContainer;
	
	// The overlayed list
	private RelativeLayout tabBarListContainer;
	
	// Controls the list popup
	private ListView tabBarList;
	
	// Used to display the bottom bar for list under filters
	private View tabBarListBottom;
	
	// represents int representing last item clicked
	private Integer lastItemClicked = -1;
		
	/* ########################################
	 * 
	 *  Constructors
	 * ########################################
	 */
	public CustomTabBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		initContainer();
	}
	
	public CustomTabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initContainer();
	}
	
	public CustomTabBar(Context context) {
		super(context);
		initContainer();
	}
	
	public void setAdapter(TabBarAdapter theAdapter)
	{
		mAdapter = theAdapter;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Width is twice the width the screen gives it, leaving room for the bar to slide
		// horizontally. For example, a 720 wide screen measures this view at 1440.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec) * 2,heightMeasureSpec);
	}
	
	/**
	 * Same build as createTabItems but attaches no click listeners, so these items do not respond
	 * to taps.
	 */
	public void refreshTabItems()
	{
		tabItemsContainer.removeAllViews();
	
		// Create the items and load it into the Tab container
		for (int i = 0; i < mAdapter.getTabCount(); i++) {
			View itemView 				= inflater.inflate(R.layout.custom_tabbar_item, tabItemsContainer, false);
			TextView title 				= (TextView)itemView.findViewById(R.id.itemTitle);
			ImageView dropDown 			= (ImageView)itemView.findViewById(R.id.itemDropDown);
			TabBarItem eachItem 		= mAdapter.getTabBarItem(i);
			
			dropDown.setImageDrawable(ThemeService.getDrawable(R.drawable.arrow_down_grey));
			
			title.setText(eachItem.tabTitle);
			
			title.setTextColor(ThemeService.getTabBarListHighlight(eachItem.selectedColor));
	
			// A drop-down tab always shows as selected, but only while enabled.
			if((eachItem.isSelected || eachItem.isDropDown) && eachItem.isEnabled)
			{
				title.setSelected(true);
			} 
			else
			{
				title.setSelected(false);			
			}
			
			if(!eachItem.isDropDown)
			{			
				dropDown.setVisibility(View.GONE);
			}
	
			itemView.setEnabled(eachItem.isEnabled);
			
			// The tab index is kept in the tag; itemClicked reads it back as an Integer.
			itemView.setTag(i);
			
			tabItemsContainer.addView(itemView);
		}
	}
		
	// Creates the tab items in the tabbar
	private void createTabItems()
	{
		// Rebuilt on every open, so items show current adapter state and are re-enabled after
		// setEnabledItems(false).
		tabItemsContainer.removeAllViews();
	
		// Create the items and load it into the Tab container
		for (int i = 0; i < mAdapter.getTabCount(); i++) {
			View itemView 				= inflater.inflate(R.layout.custom_tabbar_item, tabItemsContainer, false);
			TextView title 				= (TextView)itemView.findViewById(R.id.itemTitle);
			ImageView dropDown 			= (ImageView)itemView.findViewById(R.id.itemDropDown);
			TabBarItem eachItem = mAdapter.getTabBarItem(i);
			
			dropDown.setImageDrawable(ThemeService.getDrawable(R.drawable.arrow_down_grey));
			
			title.setText(eachItem.tabTitle);
			
			title.setTextColor(ThemeService.getTabBarListHighlight(eachItem.selectedColor));
	
			if((eachItem.isSelected || eachItem.isDropDown) && eachItem.isEnabled)
			{
				title.setSelected(true);
			} 
			else
			{
				title.setSelected(false);			
			}
			
			if(!eachItem.isDropDown)
			{			
				dropDown.setVisibility(View.GONE);
			}
			
			itemView.setEnabled(eachItem.isEnabled);
	
			itemView.setTag(i);
			
			tabItemsContainer.addView(itemView);
	
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					itemClicked(v);
				}
			});
		}
	}
	
	private void setEnabledItems(boolean enabled)
	{
		for (int i = 0; i<tabItemsContainer.getChildCount(); i++) {
			View tabItem 			= tabItemsContainer.getChildAt(i);
			tabItem.setEnabled(enabled);
		}
	}
	
	// Inflate container view and setup defaults
	private void initContainer()
	{
		isOpen 	= false;
		
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Attaching to this view lets the findViewById calls below find the inflated children.
		inflater.inflate(R.layout.ui_tabbar, this, true);

		tabBar 						= (LinearLayout)findViewById(R.id.tabBar);
		tabBarTitleContainer 		= (RelativeLayout)findViewById(R.id.tabBarTitleContainer);
		tabBarTitle					= (RelativeLayout)findViewById(R.id.tabBarTitle);
		tabButton					= (RelativeLayout)findViewById(R.id.tabButton);
		tabItemsContainer			= (LinearLayout)findViewById(R.id.tabItemsContainer);
		tabBarListContainer 			= (RelativeLayout)findViewById(R.id.tabBarListContainer);
		tabBarList 					= (ListView)findViewById(R.id.tabBarList);
		tabBarListBottom			= (View)findViewById(R.id.listBottomBar);
		
		// Setting colors of TabBar
		tabBarTitleContainer.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
		tabBarListBottom.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
		
		tabButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Toggle first, so the callback receives the new isOpen state.
				toggleTabBar();
				
				// If the adapter is listening send the toggle value
				if(mAdapter != null)
					mAdapter.TabBarToggled(isOpen);
			}
		});
	
	
		tabBarListContainer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tabBarListContainer.setVisibility(View.GONE);
				// Resetting lets the next tap on the same tab open its list again instead of
				// closing it.
				lastItemClicked = -1;
			}
		});
	}
	
	public void setEnabledMoreOptions(boolean enabled){
		tabButton.setEnabled(enabled);
	}
	
	public void setVisibleMoreOptions(int status){
		tabButton.setVisibility(status);
	}
	
	public void toggleTabBar()
	{
		// Keeps the sliding bar drawn above sibling views.
		bringToFront();
		
		ObjectAnimator firstAnimation;	
		ObjectAnimator animationButton;
	
		// Negative when the title container is wider than the button. For example, button 100 and
		// title 600 give tabWidth -500 and sButtonX 500, so opening moves the bar 500 to the left.
		float tabWidth		= tabButton.getWidth() - tabBarTitleContainer.getWidth();
		float sButtonX 		= tabBarTitleContainer.getWidth() - tabButton.getWidth();
	
		if(!isOpen){
			
			/*** CREATING TAB ITEMS ***/
			createTabItems();
			
			// The margin is captured only when opening. The open animation starts at the button's
			// current X, and the close animation returns it there. For example, a button at 620
			// gives margin -120 and animates 620 to 500.
			buttonMargin = sButtonX - tabButton.getX();
			firstAnimation = ObjectAnimator.ofFloat(tabBar, "X", 0, tabWidth);
			animationButton = ObjectAnimator.ofFloat(tabButton, "X", sButtonX - buttonMargin, sButtonX);
			isOpen = true;
		}
		else
		{
			tabBarListContainer.setVisibility(View.GONE);
			lastItemClicked = -1;
			
			firstAnimation = ObjectAnimator.ofFloat(tabBar, "X", tabWidth, 0);
			animationButton = ObjectAnimator.ofFloat(tabButton, "X", sButtonX, sButtonX - buttonMargin);
			isOpen = false;
		}
	
		// Same duration and interpolator, so the bar and the button move in step.
		firstAnimation.setDuration(1000);
		animationButton.setDuration(1000);
	
		firstAnimation.setInterpolator(new DecelerateInterpolator(2));
		animationButton.setInterpolator(new DecelerateInterpolator(2));
	
		// Only the button animation is listened to, so the adapter gets one start and one end call
		// per toggle.
		animationButton.addListener(this);
	
		firstAnimation.start();
		animationButton.start();
	}
	
	//### Refresh Title
	// UI can call when the title has updated
	public void refreshTitle()
	{
		// The old title view is removed first. With no adapter, the title stays empty.
		tabBarTitle.removeAllViews();
		
		if(mAdapter != null)
		{
			View itemView = mAdapter.getTitleView(tabBarTitle);	
		
			tabBarTitle.addView(itemView,0);
		}
	}
	
	/*########## public void itemClicked ##########
	 * Method activates when user taps one of the tab items.
	 * Checks if one of the tab items has a drop down or it is only a button.
	 * If it is button, just call adapter to describe selection
	 */
	public void itemClicked(View view)
	{
		int position = (Integer)view.getTag();
	
		ImageView dropDown 			= (ImageView)view.findViewById(R.id.itemDropDown);
	
		TabBarItem item = mAdapter.getTabBarItem(position);
	
		// Making a drop down list
		if(item.isDropDown){
			
			// Same item clicked again while its list is open, so close the list
			if(lastItemClicked==position)
			{
				dropDown.setImageDrawable(ThemeService.getDrawable(R.drawable.arrow_down_grey));
				tabBarListContainer.setVisibility(View.GONE);
				lastItemClicked = -1;
				return;
			}
			
			// Resetting each view for drop down
			for (int i = 0; i<tabItemsContainer.getChildCount(); i++) {
				View tab = tabItemsContainer.getChildAt(i);
			
				ImageView drop = (ImageView)tab.findViewById(R.id.itemDropDown);
				drop.setImageDrawable(ThemeService.getDrawable(R.drawable.arrow_down_grey));
			}
	
			// Does the item have a drop down and a list
			if(item.dropDownList!=null)
			{
				// If not using color list, then show down arrow
				if(!item.isColorListPresent)
				{
					dropDown.setImageDrawable(ThemeService.getDrawable(R.drawable.arrow_down_on));
				}
				// A drop-down tab without a list opens nothing, but it is still recorded in
				// lastItemClicked.
				populateTabList(item);	
			}
		}
		// Not using a drop down list so call adapter and describe item
		else{    
			/*** DISABLING ITEMS ***/
			setEnabledItems(false);
			tabBarListContainer.setVisibility(View.GONE);
			// A plain button has no list, so the list index is -1.
			itemSelected(position,-1);
		}
	
		// For drop-downs this is the tab whose list is open; the list click listener passes it to
		// itemSelected.
		lastItemClicked = position;
	}
	
	// When a TabItem is selected
	public void itemSelected(int tabIndex, int listIndex)
	{	
		if(tabIndex!=-1)
		{
			TabBarItem selectedTab = mAdapter.getTabBarItem(tabIndex);
			
			if(selectedTab.isDropDown)
			{
				// The child index equals the tab index because items are added one per tab, in
				// order.
				View view 			= tabItemsContainer.getChildAt(tabIndex);
				TextView title		= (TextView)view.findViewById(R.id.itemTitle);
				ImageView dropDown 	= (ImageView)view.findViewById(R.id.itemDropDown);
				
				// listIndex must be within dropDownList. With a color list, the item's
				// selectedColor is overwritten and keeps the picked color.
				title.setText(selectedTab.dropDownList[listIndex]);
				
				if(selectedTab.isColorListPresent)
					selectedTab.selectedColor = selectedTab.dropDownColorList[listIndex];				
				
				title.setTextColor(ThemeService.getTabBarListHighlight(selectedTab.selectedColor));
				title.setSelected(true);
				dropDown.setImageDrawable(ThemeService.getDrawable(R.drawable.arrow_down_grey));
				// Cleared so the next tap on this tab opens its list rather than closing it.
				lastItemClicked = -1;
			}
			else
			{			
				// Radio-like within a group: other tabs in the group are deselected, and the
				// tapped tab toggles off if its item was already selected.
				for(int i=0; i<mAdapter.getTabCount(); i++)
				{
					TabBarItem tab = mAdapter.getTabBarItem(i);
					
					if(selectedTab.tabGroup == tab.tabGroup)
					{
						View view 		= tabItemsContainer.getChildAt(i);
						TextView title	= (TextView)view.findViewById(R.id.itemTitle);
						
						if(i==tabIndex && !selectedTab.isSelected){
							title.setSelected(true);
						}
						else
						{
							title.setSelected(false);	
						}
					}
				}
			}
			
			// The adapter is told first; 250 ms later the list is hidden and the bar is toggled
			// again.
			mAdapter.TabItemSelected(tabIndex,listIndex);
			
			// Hide the list and close the tab bar after a short delay
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					tabBarListContainer.setVisibility(View.GONE);
					toggleTabBar();
				}
			}, 250);
		}
	}
	
	/*
	 * Method controls the list view and populates it with text from the item 
	 */
	public void populateTabList(TabBarItem item)
	{	
		CustomTabbarListAdapter adapter = new CustomTabbarListAdapter(getContext(), R.layout.list_row_tabbar, R.id.listText, item);
	
		tabBarList.setAdapter(adapter);
		// Marks the item's current selectedIndex row as checked.
		tabBarList.setItemChecked(item.selectedIndex, true);
	
		tabBarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			
				/*** DISABLING ITEMS AND LIST ***/
				setEnabledItems(false);
				
				// The list stays disabled until onAnimationEnd re-enables it.
				tabBarList.setEnabled(false);
	
				ListView list = (ListView)parent;
	
				list.setItemChecked(position, true);
				itemSelected(lastItemClicked,position);
			}
		});
	
		tabBarListContainer.setVisibility(View.VISIBLE);
	}
	
	/*********ANIMATION LISTENER FOR THE TAB BAR**************/
	@Override
	public void onAnimationCancel(Animator animation) {
		
	}
	/**
	 * isOpen was already switched when the toggle started, so the start and end calls both report
	 * the target state.
	 */
	@Override
	public void onAnimationEnd(Animator animation) {
		// If the adapter is listening send the toggle value
		if(mAdapter!=null)
			mAdapter.TabBarAnimated(isOpen,false);
	
		// Enabling list
		tabBarList.setEnabled(true);
	}
	@Override
	public void onAnimationRepeat(Animator animation) {
		
	}
	@Override
	public void onAnimationStart(Animator animation) {
		
		// If the adapter is listening send the toggle value
		if(mAdapter!=null)
			mAdapter.TabBarAnimated(isOpen,true);
	}
}
