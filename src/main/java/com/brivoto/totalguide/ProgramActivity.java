/*
 * Shows the details of either a celebrity or a program as a set of tabs, each backed by a
 * fragment. onCreate reads the details URL, starting tab, title and gateway type from the intent,
 * builds the tab list and then starts a fetch through a wrapper handler. When the fetched model
 * arrives, it is stored, the loader is hidden and the fragment for the selected tab is swapped in
 * with the model as an argument. Picking a tab updates selectedTab and reloads the fragment. The
 * type decides both the tab list and the fragment mapping, and the tab indices in initializeTabs,
 * loadContents and getTabBarTitle must stay in the same order.
 */
package com.brivoto.totalguide;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivoto.totalguide.fragments.CastAndCrewFragment;
import com.brivoto.totalguide.fragments.CelebrityBiographyFragment;
import com.brivoto.totalguide.fragments.CelebrityCreditsFragment;
import com.brivoto.totalguide.fragments.CelebrityScheduleFragment;
import com.brivoto.totalguide.fragments.ProgramSynopsisFragment;
import com.brivoto.totalguide.fragments.ScheduleProgramFragment;
import com.brivoto.totalguide.fragments.SimilarProgramsFragment;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.CelebrityDetailHandler;
import com.brivoto.totalguide.handlers.ItemDataHandler;
import com.brivoto.totalguide.handlers.ProgramDetailsHandler;
import com.brivoto.totalguide.models.Celebrity;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.ui.CustomTabBar;
import com.brivoto.totalguide.ui.CustomTabBar.TabBarAdapter;
import com.brivoto.totalguide.ui.CustomTabBar.TabBarItem;
import com.brivoto.totalguide.utils.Constants;
import com.brivoto.totalguide.utils.HttpUtils;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Acts as its own tab bar adapter, so the tab bar reads tabItems and the title view from this
 * activity.
 */
public class ProgramActivity extends BaseActivity implements TabBarAdapter {
	private Program selectedProgram = null;
	private Celebrity selectedCeleb = null;
	/**
	 * Starts as the raw URL from the intent; fetchDetail replaces it with the URL carrying image
	 * size parameters.
	 */
	private String DetailsUrl;
	/**
	 * Comes from the required TabIndex extra; it is unboxed in the switches and used as a list
	 * index, so it must be present and within the tab count for the type.
	 */
	private Integer selectedTab;
	private String selectedTitle;
	private CustomTabBar tabBar;
	private View mLoader;
	private GatewayDataType type;
	private ArrayList<TabBarItem> tabItems = new ArrayList<TabBarItem>();
	
	private ProgramWrapperDetailsHandler progWrapperHandler;
	private CelebrityWrapperDetailsHandler celebWrapperHandler;
	
	public ProgramActivity() {
		super(R.string.generic);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left); 	

		// The intent extras are read before setContentView because the title, the tab list and the
		// fetch all depend on them.
		DetailsUrl = (String)getIntent().getSerializableExtra("Program");
		selectedTab = (Integer)getIntent().getSerializableExtra("TabIndex");
		selectedTitle = (String)getIntent().getSerializableExtra("Title");
		int gatewayType = getIntent().getIntExtra("Type", 0);
		// The "Type" extra is a GatewayDataType's getValue(): its ordinal, or -1 for NONE. A missing
		// extra defaults to 0, the first constant.
		type = gatewayType < 0 ? GatewayDataType.GatewayDataType_NONE : GatewayDataType.values()[gatewayType];
		setCustomTitle(selectedTitle);
		
		setContentView(R.layout.activity_program);
		mLoader = findViewById(R.id.program_loader);
		tabBar = (CustomTabBar) findViewById(R.id.customTabBar);
		// The tab bar's options stay disabled while details load; postComplete switches them back
		// on and resets the visible count to 0.
		tabBar.setEnabledMoreOptions(false);
		tabBar.setVisibleMoreOptions(4);
		tabBar.setAdapter(this);
		// refreshTitle can run before initializeTabs because getTitleView only needs type and
		// selectedTab, which are already set.
		tabBar.refreshTitle();
		
		
		// Tabs are built before the fetch starts, so the tab bar has its items even while the
		// loader is showing.
		initializeTabs();
		fetchDetail();
		
		
	}
	
	@Override
	public void onBackPressed(){
		finish();
		overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
	}
	
	/**
	 * Adds width and height query parameters sized for the biography image (celebrity) or the
	 * synopsis image (any other type), then builds the matching wrapper handler, whose constructor
	 * sends the request.
	 */
	private void fetchDetail() {
		if (type == GatewayDataType.GatewayDataType_CELEBRITY) {
			DetailsUrl = HttpUtils.addQueryParamsToURL(DetailsUrl, "w=" + Constants.CELEBRITY_BIOGRAPHY_IMAGE_WIDTH + "&h=" + Constants.CELEBRITY_BIOGRAPHY_IMAGE_HEIGHT);
			celebWrapperHandler = new CelebrityWrapperDetailsHandler(this, DetailsUrl);
		}
		else {
			DetailsUrl = HttpUtils.addQueryParamsToURL(DetailsUrl, "w=" + Constants.PROGRAM_SYNOPSIS_IMAGE_WIDTH + "&h=" + Constants.PROGRAM_SYNOPSIS_IMAGE_HEIGHT);
			progWrapperHandler = new ProgramWrapperDetailsHandler(this, DetailsUrl);
		}
	}

	/**
	 * Maps selectedTab to a fragment for the current type. An index with no case, such as 3 for a
	 * celebrity, leaves loadFragment null and the current fragment stays in place.
	 */
	protected void loadContents() {
		tabBar.refreshTitle();
		Fragment loadFragment = null;
		if (type == GatewayDataType.GatewayDataType_CELEBRITY) {
			switch (selectedTab) {
				case 0:
					loadFragment = CelebrityBiographyFragment.newInstance();
				break;
				case 1:
					loadFragment = CelebrityCreditsFragment.newInstance();
				break;
				case 2:
					loadFragment = CelebrityScheduleFragment.newInstance();
				break;
			}
		}
		else {
			switch (selectedTab) {
				case 0:
					loadFragment = ProgramSynopsisFragment.newInstance();
				break;
				case 1:
					loadFragment = SimilarProgramsFragment.newInstance();
				break;
				case 2:
					loadFragment = CastAndCrewFragment.newInstance();
				break;
				case 3:
					loadFragment = ScheduleProgramFragment.newInstance();
				break;
			}
		}
		// The fragment receives the model under Celeb or Program, plus the type. If this runs
		// before the fetch completes, the model argument is still null.
		if (loadFragment != null) {			
			Bundle args = new Bundle();
			if (type == GatewayDataType.GatewayDataType_CELEBRITY) {
				args.putSerializable("Celeb", selectedCeleb);
			}
			else {
				args.putSerializable("Program", selectedProgram);
			}
			args.putSerializable("Type", type);
			loadFragment.setArguments(args);
			FragmentTransaction transaction = getFragmentManager()
											.beginTransaction();
			 // replace removes the previous tab's fragment from the container, so only one tab's
			 // content is attached at a time.
			 transaction.replace(R.id.program_tabs_container, loadFragment);				
			 transaction.commit();

		}
		
	}
	/**
	 * Returns null for an index that has no case for the type.
	 */
	private String getTabBarTitle() {
		String s = null;
		if (type == GatewayDataType.GatewayDataType_CELEBRITY) {
			switch (selectedTab) {
			case 0:
				s = getString(R.string.biography);
				break;
			case 1:
				s = getString(R.string.credits);
				break;
			case 2:
				s = getString(R.string.schedule);
				break;
			}
		}
		else {
			switch (selectedTab) {
			case 0:
				s = getString(R.string.synopsis);
				break;
			case 1:
				s = getString(R.string.similar);
				break;
			case 2:
				s = getString(R.string.cast_and_crew);
				break;
			case 3:
				s = getString(R.string.schedule);
				break;
			}
		}
		return s;
	}

	//Handlers
	private static class ProgramWrapperDetailsHandler implements ItemDataHandler<Program> {
		/**
		 * Holds the activity weakly so a pending request does not keep a closed activity in
		 * memory. Results arriving after the activity is collected or is finishing are dropped.
		 */
		private WeakReference<ProgramActivity> act;

		public ProgramWrapperDetailsHandler(ProgramActivity context, 
				String url) {
			act = new WeakReference<ProgramActivity>(context);
			// The request starts as soon as the handler is constructed; ProgramDetailsHandler
			// passes the parsed result back through setItem or onError.
			RequestService.getProgramFromDetailsUrl(new ProgramDetailsHandler(this), url, null);

		}

		@Override
		public void setItem(Program item, Object userData) {
			ProgramActivity context = act.get();
			if (context != null && !context.isFinishing()) {
				context.setProgram(item);
			}
		}

		@Override
		public void onError(BaseResponse result) {
			ProgramActivity context = act.get();
			if (context != null && !context.isFinishing()) {
				context.onError(result);
			}
		}
	}
	
	private static class CelebrityWrapperDetailsHandler implements ItemDataHandler<Celebrity> {
		private WeakReference<ProgramActivity> act;

		public CelebrityWrapperDetailsHandler(ProgramActivity context, 
				String url) {
			act = new WeakReference<ProgramActivity>(context);
			// Same pattern as the program wrapper, but the result is parsed by
			// CelebrityDetailHandler and passed to setCelebrity.
			RequestService.getCelebrityFromDetailsUrl(new CelebrityDetailHandler(this), url, null);
		}

		@Override
		public void setItem(Celebrity item, Object userData) {
			ProgramActivity context = act.get();
			if (context != null && !context.isFinishing()) {
				context.setCelebrity(item);
			}
		}

		@Override
		public void onError(BaseResponse result) {
			ProgramActivity context = act.get();
			if (context != null && !context.isFinishing()) {
				context.onError(result);
			}
		}
	}
	
	/**
	 * Runs once the model has arrived: it re-enables the tab bar, hides the loader and shows the
	 * selected tab's fragment with the new model.
	 */
	private void postComplete() {
		tabBar.setEnabledMoreOptions(true);
		tabBar.setVisibleMoreOptions(0);
		mLoader.setVisibility(View.GONE);
		loadContents();
	}
	public void setProgram(Program item) {
		selectedProgram = item;
		postComplete();
	}
	
	public void setCelebrity(Celebrity celeb) {
		selectedCeleb = celeb;
		postComplete();
	}
	
	/**
	 * Hides the loader but leaves the tab bar options disabled and loads no fragment.
	 */
	public void onError(BaseResponse result) {
		mLoader.setVisibility(View.GONE);
		if (!isFinishing())
		Utils.showAlert(this, result.getMessage());
	}
	
	//Tab Callbacks Implemented
	@Override
	public void TabBarToggled(boolean isOpen) {
		
	}

	@Override
	public void TabBarAnimated(boolean isOpen, boolean isStart) {
		
	}

	/**
	 * The order of the items added here must match the case numbers in loadContents and
	 * getTabBarTitle. A selectedTab outside the list makes get throw IndexOutOfBoundsException.
	 */
	public void initializeTabs() {
	
		if (type == GatewayDataType.GatewayDataType_CELEBRITY) {
			tabItems.add(new TabBarItem(getResources().getString(R.string.biography), false, 0, false, 0));
			tabItems.add(new TabBarItem(getResources().getString(R.string.credits), false, 0, false, 0));
			tabItems.add(new TabBarItem(getResources().getString(R.string.schedule), false, 0, false, 0));
		}
		else {
			tabItems.add(new TabBarItem(getResources().getString(R.string.synopsis), false, 0, false, 0));
			tabItems.add(new TabBarItem(getResources().getString(R.string.similar), false, 0, false, 0));
			tabItems.add(new TabBarItem(getResources().getString(R.string.cast_and_crew), false, 0, false, 0));
			tabItems.add(new TabBarItem(getResources().getString(R.string.schedule), false, 0, false, 0));
		}

		tabItems.get(selectedTab).isSelected = true;
		
		
	}

	@Override
	public Integer getTabCount() {
		return tabItems.size();
	}

	@Override
	public TabBarItem getTabBarItem(int position) {
		return tabItems.get(position);
	}

	@Override
	public void TabItemSelected(int position, int listIndex) {
		// For a drop-down tab, the chosen entry becomes the tab's title. For any other tab, only
		// that tab is marked selected within its tabGroup. Either way, the position becomes
		// selectedTab and the content is reloaded.
		TabBarItem tab = tabItems.get(position);
		if (tab.isDropDown) {
			tab.tabTitle = tab.dropDownList[listIndex];
			tab.selectedIndex = listIndex;
		} else {
		for (TabBarItem etab : tabItems) {
			if (etab.tabGroup == tab.tabGroup) {
				if (etab == tab) { 
					tab.isSelected = true;
				}else {
					etab.isSelected = false;
				}
			}
		}
		}
		selectedTab = position;
		loadContents();
	}
	
	@Override
	public View getTitleView(ViewGroup container)	{
		 // Inflates the title layout without attaching it to the container (the false argument),
		 // so the tab bar decides where it goes. Its text is the current tab's title.
		 LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 View itemView = inflater.inflate(R.layout.tabview_base_title, container, false);
		 TextView title =(TextView)itemView.findViewById(R.id.tabBarTitle);
		 title.setText(getTabBarTitle());
		 return itemView;
	 }

}
