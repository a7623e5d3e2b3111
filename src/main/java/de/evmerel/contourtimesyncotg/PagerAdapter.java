package de.evmerel.contourtimesyncotg;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Serves the activity's fragments to the ViewPager, page by page in list order.
 */
public class PagerAdapter extends FragmentPagerAdapter {
	private final List<Fragment> fragments;
	
	public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		// The list is held as given, not copied, so its order is the page order.
		this.fragments = fragments;
	}
	
	@Override
	public Fragment getItem(int position) {
		// A position outside the list throws IndexOutOfBoundsException.
		return fragments.get(position);
	}
	
	@Override
	public int getCount() {
		return fragments.size();
	}
}
