/*
 * Builds the About page: it inflates its layout, and once the host activity exists it registers
 * itself in the activity's aboutFragment field. It then fills three text views, the usage and
 * about texts as a bold title over the body via HTML, and the installed package's version name.
 */
package de.evmerel.contourtimesyncotg;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * About tab: usage, a word on the app and its version. Nothing on it depends on the camera file.
 */
public class About extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the ViewPager adds the returned view itself.
		return inflater.inflate(R.layout.about, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((ContourTimesyncOTG)getActivity()).aboutFragment = this;
		
		((TextView)getActivity().findViewById(R.id.about_usage)).setText(Html.fromHtml("<b>" + getString(R.string.about_usage_title) + "</b><br/>" + getString(R.string.about_usage_text)));
		((TextView)getActivity().findViewById(R.id.about_about)).setText(Html.fromHtml("<b>" + getString(R.string.about_about_title) + "</b><br/>" + getString(R.string.about_about_text)));
		// The version lookup throws a checked exception, so on failure it is logged and the
		// version view keeps its layout text.
		try {
			((TextView)getActivity().findViewById(R.id.about_version)).setText(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Exception", e.getMessage(), e);
		}
	}
}
