/*
 * Hosts the four page fragments in a ViewPager that is kept in step with a TabHost: a tab change
 * moves the pager, and a swipe moves the tab. The fragments are kept in protected fields, which
 * each fragment also sets to itself once its views exist. While the activity is between onResume
 * and onStop, a Runnable posted once a second refreshes the main page's clocks and watches whether
 * Storage finds a preferences file. When that changes, the Storage cache is flushed and every
 * fragment that is a FrontendUpdater redraws.
 */
package de.evmerel.contourtimesyncotg;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.Arrays;

public class ContourTimesyncOTG
extends FragmentActivity
implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener, FrontendUpdater {
	
	private TabHost mTabHost;
	private ViewPager mViewPager;
	private Handler handler;
	/**
	 * Views that lose focus, and close the soft keyboard, when the tab changes; filled through
	 * setOnTabChangedLooseFocusListener.
	 */
	private final ArrayList<View> onTabChangedLooseFocusListeners = new ArrayList<View>();
	// The fragments
	protected Main mainFragment;
	protected CamSettings camSettingsFragment;
	protected Settings settingsFragment;
	protected About aboutFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	// remove title
		setContentView(R.layout.tabframe);
		
		// Refresher thread for the clock
		handler = new Handler();
		
		// Build the tabs
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() has to run before addTab on a TabHost obtained through findViewById.
		mTabHost.setup();

        TabHost.TabSpec spec;

        // Tab order must match the order of the fragments list below, since the tab index and the
        // pager position are used interchangeably.
        spec = mTabHost.newTabSpec("main").setIndicator(null, getResources().getDrawable(android.R.drawable.ic_menu_recent_history));
        // The tab content is an empty view; the visible pages come from the ViewPager, and the
        // tabs act only as indicators.
        spec.setContent(new TabFactory(ContourTimesyncOTG.this));
        mTabHost.addTab(spec);

        spec = mTabHost.newTabSpec("camsettings").setIndicator(null, getResources().getDrawable(android.R.drawable.ic_menu_more));
        spec.setContent(new TabFactory(ContourTimesyncOTG.this));
        mTabHost.addTab(spec);

        spec = mTabHost.newTabSpec("settings").setIndicator(null, getResources().getDrawable(android.R.drawable.ic_menu_preferences));
        spec.setContent(new TabFactory(ContourTimesyncOTG.this));
        mTabHost.addTab(spec);
        
        spec = mTabHost.newTabSpec("about").setIndicator(null, getResources().getDrawable(android.R.drawable.ic_menu_help));
        spec.setContent(new TabFactory(ContourTimesyncOTG.this));
        mTabHost.addTab(spec);
        
        mTabHost.setOnTabChangedListener(this);
        
        // Build the swipe view
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    	// Fields are filled here first; each fragment sets its field again in its own
    	// onActivityCreated.
    	mainFragment = (Main)Main.instantiate(this, Main.class.getName());
    	fragments.add(mainFragment);
    	camSettingsFragment = (CamSettings)CamSettings.instantiate(this, CamSettings.class.getName());
    	fragments.add(camSettingsFragment);
    	settingsFragment = (Settings)Settings.instantiate(this, Settings.class.getName());
    	fragments.add(settingsFragment);
    	aboutFragment = (About)About.instantiate(this, About.class.getName());
    	fragments.add(aboutFragment);
		mViewPager = (ViewPager) super.findViewById(R.id.viewpager);
        mViewPager.setAdapter(new PagerAdapter(super.getSupportFragmentManager(), fragments));
        mViewPager.setOnPageChangeListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Start the thread for refreshing clock. A resume without a stop still has its post
		// pending; it is dropped so only one chain runs.
		handler.removeCallbacks(clockRefresherThread);
		// Called directly so the first refresh happens at once; each run posts the next one.
		clockRefresherThread.run();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
    	// Stopping in onStop, not onPause, keeps the clocks ticking while the activity is paused
    	// but still visible.
    	handler.removeCallbacks(clockRefresherThread);
	}
	
	// Runnable thread that refreshes clocks every second
	private final Runnable clockRefresherThread = new Runnable() {
		// Starts as null, so the first run always differs from the current state and triggers a
		// full refresh.
		Boolean hadPrefsFile = null;
		
		@Override
		public void run () {
			// Scheduling the next run before the work keeps a steady one-second cadence. The
			// Handler was created on the UI thread in onCreate, so this runs there and may touch
			// views.
			handler.postDelayed(clockRefresherThread, 1000);
			// Update the clocks
			if(mainFragment !=null) {
				mainFragment.updateClocks();
			}
			// Check for settings file on SDcard. If status has changed: update whole frontend.
			Boolean hasPrefsFile = Storage.getPreferencesFile(getBaseContext())!=null;
			// Comparing by reference works because autoboxing a boolean gives the shared
			// Boolean.TRUE or Boolean.FALSE; only the initial null needs the reference test to
			// fail.
			if(hadPrefsFile!=hasPrefsFile) {
				// Flushed before the refresh, so the fragments do not show values cached from
				// before the file appeared or vanished.
				Storage.flushCache();
				updateFrontend();
				hadPrefsFile = hasPrefsFile;
			}
		}
	};
	
	class TabFactory implements TabHost.TabContentFactory {

		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		/** (non-Javadoc)
		 * @see android.widget.TabHost.TabContentFactory#createTabContent(java.lang.String)
		 */
		public View createTabContent(String tag) {
			// A zero-sized placeholder, since TabHost requires content for each tab.
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
		
	}
	
	/* (non-Javadoc)
	 * @see de.evmerel.contourtimesyncotg.FrontendUpdater#updateFrontend()
	 */
	public void updateFrontend() {
		// Fields not yet set are null, and instanceof is false for null, so they are skipped.
		for (Fragment f: Arrays.asList(new Fragment[]{mainFragment, camSettingsFragment, settingsFragment, aboutFragment})) {
			if(f instanceof FrontendUpdater) {
				((FrontendUpdater)f).updateFrontend();
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.TabHost.OnTabChangeListener#onTabChanged(java.lang.String)
	 */
	public void onTabChanged(String tabId) {
		// Tab index and pager position agree because tabs and fragments were added in the same
		// order.
		mViewPager.setCurrentItem(mTabHost.getCurrentTab());
		for(View view: onTabChangedLooseFocusListeners) {
			if(view.hasFocus()) {
		    	view.clearFocus();
			    // Hide keyboard
		    	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}
	
	/** Add listener to EditText views that should loose focus when tab changes
	 */
	public void setOnTabChangedLooseFocusListener(View view) {
		// Each call appends, and nothing in this class removes entries.
		onTabChangedLooseFocusListeners.add(view);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged(int)
	 */
	public void onPageScrollStateChanged(int state) {}

	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled(int, float, int)
	 */
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageSelected(int)
	 */
	public void onPageSelected(int position) {
		// Setting the tab fires onTabChanged, which moves the pager to the position it already
		// shows.
		mTabHost.setCurrentTab(position);
	}
}
