/*
 * Main page fragment: shows the phone's time next to the camera's stored date and time, their
 * offset, and the free space on the storage that holds the preferences file. The activity calls
 * updateClocks every second and updateFrontend when the file appears or disappears; updateRest
 * switches the page between a camera-found and a camera-not-found layout. The sync button writes
 * the current time, shifted by the configured clock offset, into the camera preferences and then
 * redraws the page.
 */
package de.evmerel.contourtimesyncotg;

import android.os.Bundle;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DecimalFormat;

public class Main
extends Fragment
implements FrontendUpdater {
	/**
	 * One decimal place is used for values below 100 and none above, so the number never gets
	 * longer than four digits.
	 */
	private static final DecimalFormat DECIMALFORMATONE = new DecimalFormat("#0.0");
	private static final DecimalFormat DECIMALFORMATZERO = new DecimalFormat("#0");
	/**
	 * Binary prefixes, indexed by how many times getSpaceLeftOnDevice divided by 1024.
	 */
	private static final String[] PREFIXES = new String[]{"","Ki","Mi","Gi","Ti","Pi","Ei","Zi","Yi"};

	private TextView actualTimeDateTextView;
	private TextView actualTimeTimeTextView;
	private TextView contourTimeHeadlineTextView;
	private TextView contourTimeDateTextView;
	private TextView contourTimeTimeTextView;
	private TextView offsetTextView;
	private TextView spaceLeftTextView;
	private Button syncButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((ContourTimesyncOTG)getActivity()).mainFragment = this;

		syncButton = (Button)getActivity().findViewById(R.id.contour_sync);
		syncButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onClickSync(view);
			}
		});
		actualTimeDateTextView = (TextView)getActivity().findViewById(R.id.main_actualTime_date);
		actualTimeTimeTextView = (TextView)getActivity().findViewById(R.id.main_actualTime_time);
		contourTimeHeadlineTextView = (TextView)getActivity().findViewById(R.id.main_contourTime_headline);
		contourTimeDateTextView = (TextView)getActivity().findViewById(R.id.main_contourTime_date);
		contourTimeTimeTextView = (TextView)getActivity().findViewById(R.id.main_contourTime_time);
		offsetTextView = (TextView)getActivity().findViewById(R.id.main_offset);
		spaceLeftTextView = (TextView)getActivity().findViewById(R.id.space_left);
		
		// The view fields are null until this point, which is why both update methods check them
		// first.
		updateFrontend();
	}
	
	/**
	 * Update UI elements with data from cache
	 */
	public void updateFrontend() {
		updateClocks();
		updateRest();
	}
	
	/**
	 * Called every second by the activity, so it touches only the clocks and the offset.
	 */
	public void updateClocks() {
		if(actualTimeDateTextView!=null && actualTimeTimeTextView!=null && offsetTextView!=null) {
			// The time string must contain a space between date and time; without one, indexOf
			// returns -1 and substring throws.
			String actual = Storage.getActualTimeString(0);
			actualTimeDateTextView.setText(actual.substring(0, actual.indexOf(" ")));
			actualTimeTimeTextView.setText(actual.substring(actual.indexOf(" ")+1));
			if(Storage.getPreferencesFile(getActivity().getBaseContext())!=null) {
				String dt = Storage.getContourPrefsValue(getActivity().getBaseContext(), Storage.CS_DATETIME_CONST);
				// The camera's stored time comes first and the current time second.
				offsetTextView.setText(Storage.getTimeDiff(dt, Storage.getActualTimeString(0)));
			} else {
				offsetTextView.setText("n/a");
			}
		}
	}
	
	private void updateRest() {
		if(syncButton!=null && actualTimeDateTextView!=null && actualTimeTimeTextView!=null &&
		   contourTimeHeadlineTextView!=null && contourTimeDateTextView!=null && contourTimeTimeTextView!=null && spaceLeftTextView!=null) {
			if(Storage.getPreferencesFile(getActivity().getBaseContext())!=null) {
				// The one-argument setTextSize uses scaled pixels (sp).
				contourTimeHeadlineTextView.setTextSize(22);
				contourTimeHeadlineTextView.setText(Storage.getContourPrefsValue(getActivity().getBaseContext(), Storage.CS_CAMERA_NAME_CONST));
				String dt = Storage.getContourPrefsValue(getActivity().getBaseContext(), Storage.CS_DATETIME_CONST);
				// The stored date-time must contain a space, and the value must be non-null, or
				// these substrings throw.
				contourTimeDateTextView.setText(dt.substring(0, dt.indexOf(" ")));
				contourTimeTimeTextView.setText(dt.substring(dt.indexOf(" ")+1));
				spaceLeftTextView.setText(Html.fromHtml(getSpaceLeftOnDevice(Storage.getPreferencesFile(getActivity().getBaseContext()).getAbsolutePath())));
				syncButton.setClickable(true);
			} else {
				// getTextSize returns pixels, so the unit is given as COMPLEX_UNIT_PX to copy the
				// other headline's size exactly.
				contourTimeHeadlineTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView)getActivity().findViewById(R.id.main_actualTime_headline)).getTextSize());
				contourTimeHeadlineTextView.setText(getString(R.string.main_contourTime));
				contourTimeDateTextView.setText("");
				contourTimeTimeTextView.setText(getString(R.string.contourNotFound));
				spaceLeftTextView.setText("n/a");
				syncButton.setClickable(false);
			}
		}
	}
	
	public void onClickSync(View view) {
		try {
			// Both entries are written in one call; a false result shows the failure toast, and
			// only an IOException skips the redraw.
			if(Storage.setContourPrefsValue(getActivity().getBaseContext(), new String[][]{{Storage.CS_DATETIME_CONST,Storage.getActualTimeString(Storage.getClockOffset(getActivity().getBaseContext()))}, {Storage.CS_UPDATE_CONST,"Y"}})) {
				Toast.makeText(view.getContext(), getString(R.string.info_syncSuccessful), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(view.getContext(), getString(R.string.info_syncNotSuccessful), Toast.LENGTH_SHORT).show();
			}
			// Redraws so the camera time shown is the one just written.
			updateFrontend();
		} catch(IOException e) {
			Toast.makeText(view.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns an HTML fragment; Html.fromHtml in updateRest renders the small tags.
	 */
	protected String getSpaceLeftOnDevice(String filePath) {
		StatFs statFs = new StatFs(filePath);
		statFs.restat(filePath);
		
		// Available blocks * size of each block in bytes
		int counter = 0;
		// The cast to long happens before the multiply, so block count times block size cannot
		// overflow int on large volumes.
		double retVal = (long)statFs.getAvailableBlocks()*statFs.getBlockSize();
		// For example, 5,368,709,120 bytes is divided three times, giving 5,242,880, then 5120,
		// then 5, with counter 3 ("Gi"); exactly 1024 stays 1024 with no prefix because the test
		// is strictly greater.
		while(retVal>1024) {
			retVal/=1024;
			counter++;
		}
		// The example above yields "5.0<small>GiB (25%)</small>" when 250 of 1000 blocks are free;
		// the percentage is computed in double to avoid int overflow.
		return (retVal<100?DECIMALFORMATONE.format(retVal):DECIMALFORMATZERO.format(retVal)) + "<small>"+PREFIXES[counter]+"B (" + DECIMALFORMATZERO.format((double)statFs.getAvailableBlocks()*100/statFs.getBlockCount()) + "%)</small>";
	}
}
