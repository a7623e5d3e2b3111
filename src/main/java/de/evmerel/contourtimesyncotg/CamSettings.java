/*
 * Shows the camera's stored settings (resolution, microphone sensitivity, silent mode, bitrate,
 * framerate) and writes the user's changes back through Storage. onActivityCreated looks up the
 * views, attaches this fragment as the listener for all of them and fills them through
 * updateFrontend; each update helper reads one stored value and disables its control when that
 * value is null. Filling a control by code fires the same listeners a user change does, so every
 * write path first compares the control's new state with the stored value and writes only on a
 * difference. Each write also sets the CS_UPDATE_CONST entry to "Y" and reports success or the
 * IOException message in a toast.
 */
package de.evmerel.contourtimesyncotg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class CamSettings
extends Fragment
implements AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, FrontendUpdater {
	/**
	 * Spinner positions are used as indexes into this list in both directions (indexOf when
	 * showing, get when saving), so its order has to line up with the entries the spinner shows.
	 */
	public static final ArrayList<String> CS_RESOLUTION_ARRAY = new ArrayList<String>(Arrays.asList(new String[]{"A","B","C","P/1","P/3","P/5","P/10","P/30","P/60"}));
	
	private Spinner resolutionSpinner;
	private SeekBar microphoneSensitivitySeekBar;
	private ToggleButton silentModeToggleButton;
	private RadioButton bitrateHighRadioButton;
	private RadioButton bitrateLowRadioButton;
	private RadioButton framerateHighRadioButton;
    private RadioButton framerateLowRadioButton;
	/**
	 * False until the spinner has reported the selection it makes by itself once laid out.
	 */
	private boolean resolutionSelectionShown;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.camsettings, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// After this call the fragment puts itself into the activity's field, so the activity's
		// refresh calls reach the instance whose views are looked up below.
		super.onActivityCreated(savedInstanceState);
		((ContourTimesyncOTG)getActivity()).camSettingsFragment = this;
		
		resolutionSpinner = (Spinner)getActivity().findViewById(R.id.camsettings_resolution);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity().getBaseContext(), R.array.camsettings_resolution, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		resolutionSpinner.setAdapter(adapter);
		// Reset on every view creation, because each newly attached spinner reports its own first
		// selection again.
		resolutionSelectionShown = false;
		resolutionSpinner.setOnItemSelectedListener(this);
		
		microphoneSensitivitySeekBar = (SeekBar)getActivity().findViewById(R.id.camsettings_microphone_sensitivity);
		microphoneSensitivitySeekBar.setOnSeekBarChangeListener(this);
		
		silentModeToggleButton = (ToggleButton)getActivity().findViewById(R.id.camsettings_silent_mode);
		silentModeToggleButton.setOnCheckedChangeListener(this);
		
		bitrateHighRadioButton = (RadioButton)getActivity().findViewById(R.id.camsettings_bitrate_high);
		bitrateHighRadioButton.setOnCheckedChangeListener(this);
		bitrateLowRadioButton = (RadioButton)getActivity().findViewById(R.id.camsettings_bitrate_low);
		bitrateLowRadioButton.setOnCheckedChangeListener(this);
		
		framerateHighRadioButton = (RadioButton)getActivity().findViewById(R.id.camsettings_framerate_high);
		framerateHighRadioButton.setOnCheckedChangeListener(this);
		framerateLowRadioButton = (RadioButton)getActivity().findViewById(R.id.camsettings_framerate_low);
		framerateLowRadioButton.setOnCheckedChangeListener(this);
		
		// Runs after the listeners are attached, so the values set here reach the listeners; the
		// comparisons there keep these calls from writing anything back.
		updateFrontend();
	}
	
	/**
	 * Also called by the activity whenever the preferences file appears or disappears, possibly
	 * before onActivityCreated has looked up the views, which is why each helper checks its views
	 * for null.
	 */
	public void updateFrontend() {
		updateResolutionSpinner();
		updateMicrophoneSensitivitySeekBar();
		updateSilentModeToggleButton();
		updateBitrateRadioButtons();
		updateFramerateRadioButtons();
	}
	
	private void updateResolutionSpinner() {
		if(resolutionSpinner!=null) {
			String res = Storage.getContourPrefsValue(getActivity().getBaseContext(), Storage.CS_RESOLUTION_CONST);
			if(res!=null) {
				// indexOf yields -1 for a stored value missing from CS_RESOLUTION_ARRAY; that -1
				// is passed to setSelection unchanged.
				resolutionSpinner.setSelection(CS_RESOLUTION_ARRAY.indexOf(res));
				resolutionSpinner.setEnabled(true);
			} else {
				resolutionSpinner.setEnabled(false);
			}
		}
	}
	
	private void updateMicrophoneSensitivitySeekBar() {
		if(microphoneSensitivitySeekBar!=null) {
			String mic = Storage.getContourPrefsValue(getActivity().getBaseContext(), Storage.CS_MIC_SENS_CONST);
			if(mic!=null) {
				// The stored value must be a decimal integer, or parseInt throws
				// NumberFormatException; the label beside the bar gets the same text.
				microphoneSensitivitySeekBar.setProgress(Integer.parseInt(mic));
				microphoneSensitivitySeekBar.setEnabled(true);
				((TextView)getActivity().findViewById(R.id.camsettings_microphone_sensitivity_text)).setText(mic);
			} else {
				microphoneSensitivitySeekBar.setEnabled(false);
			}
		}
	}
	
	private void updateSilentModeToggleButton() {
		if(silentModeToggleButton!=null) {
			String sm = Storage.getContourPrefsValue(getActivity().getBaseContext(), Storage.CS_SILENT_CONST);
			if(sm!=null) {
				// The mapping is inverted: a stored "1" leaves the toggle unchecked and any other
				// non-null value checks it.
				silentModeToggleButton.setChecked("1".equals(sm)?false:true);
				silentModeToggleButton.setEnabled(true);
			} else {
				silentModeToggleButton.setEnabled(false);
			}
		}
	}
	
	private void updateBitrateRadioButtons() {
		if(bitrateHighRadioButton!=null && bitrateLowRadioButton!=null) {
			String br = Storage.getContourPrefsValue(getActivity().getBaseContext(), Storage.CS_BITRATE_CONST);
			if(br!=null) {
				bitrateHighRadioButton.setEnabled(true);
				// A stored value other than "H" or "L" leaves both buttons enabled but unchecked.
				bitrateHighRadioButton.setChecked("H".equals(br));
				bitrateLowRadioButton.setEnabled(true);
				bitrateLowRadioButton.setChecked("L".equals(br));
			} else {
				bitrateHighRadioButton.setEnabled(false);
				bitrateLowRadioButton.setEnabled(false);
			}
		}
	}
	
	private void updateFramerateRadioButtons() {
		if(framerateHighRadioButton!=null && framerateLowRadioButton!=null) {
			String fr = Storage.getContourPrefsValue(getActivity().getBaseContext(), Storage.CS_FRAMERATE_CONST);
			if(fr!=null) {
				framerateHighRadioButton.setEnabled(true);
				// Only "30" and "25" check a button; any other non-null value leaves both enabled
				// and unchecked.
				framerateHighRadioButton.setChecked("30".equals(fr));
				framerateLowRadioButton.setEnabled(true);
				framerateLowRadioButton.setChecked("25".equals(fr));
			} else {
				framerateHighRadioButton.setEnabled(false);
				framerateLowRadioButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * Besides user choices, this fires for the spinner's own first selection and for every
	 * setSelection from updateResolutionSpinner.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		if(resolutionSpinner.equals(parent)) {
			String res = Storage.getContourPrefsValue(getActivity().getBaseContext(), Storage.CS_RESOLUTION_CONST);
			// setSelection in updateResolutionSpinner also fires this listener; writing only when
			// the position differs from the stored value avoids rewriting the file with the value
			// just read. The spinner's own first selection is no choice either: for a value the list
			// lacks it would differ and overwrite it.
			if(res!=null && CS_RESOLUTION_ARRAY.indexOf(res)!=pos && resolutionSelectionShown) {
				try {
					// The position is turned back into the stored string; for example position 3
					// saves "P/3".
					boolean success = Storage.setContourPrefsValue(getActivity().getBaseContext(), new String[][]{{Storage.CS_RESOLUTION_CONST,CS_RESOLUTION_ARRAY.get(pos)}, {Storage.CS_UPDATE_CONST,"Y"}});
					if(success) {
			    		Toast.makeText(view.getContext(), getString(R.string.info_saved), Toast.LENGTH_SHORT).show();
					}
				} catch(IOException e) {
					Toast.makeText(view.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			// Set after the check, so only the first callback after view creation is skipped.
			resolutionSelectionShown = true;
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {}

	public void onStartTrackingTouch(SeekBar seekBar) {}
	
	/**
	 * Saving happens on release only, while onProgressChanged keeps the label current during the
	 * drag; there is no comparison with the stored value, so every release writes.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(microphoneSensitivitySeekBar.equals(seekBar)) {
			try {
				boolean success = Storage.setContourPrefsValue(getActivity().getBaseContext(), new String[][]{{Storage.CS_MIC_SENS_CONST,microphoneSensitivitySeekBar.getProgress()+""}, {Storage.CS_UPDATE_CONST,"Y"}});
				if(success) {
		    		Toast.makeText(getActivity().getBaseContext(), getString(R.string.info_saved), Toast.LENGTH_SHORT).show();
				}
			} catch(IOException e) {
				Toast.makeText(getActivity().getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * One handler serves all five buttons; buttonPressed is the button's new checked state, not a
	 * sign that a user touched it.
	 */
	public void onCheckedChanged(CompoundButton compoundButton, boolean buttonPressed) {
		if(silentModeToggleButton.equals(compoundButton)) {
			String sm = Storage.getContourPrefsValue(getActivity().getBaseContext(), Storage.CS_SILENT_CONST);
			// Writes only when the toggle disagrees with storage: with "1" stored the toggle shows
			// unchecked, so a user check arrives as true with "1" and is saved as "0". If the
			// stored value is neither "0" nor "1", nothing is written.
			if((buttonPressed && "1".equals(sm)) || (!buttonPressed && "0".equals(sm))) {
				try {
					boolean success = Storage.setContourPrefsValue(getActivity().getBaseContext(), new String[][]{{Storage.CS_SILENT_CONST,silentModeToggleButton.isChecked()?"0":"1"}, {Storage.CS_UPDATE_CONST,"Y"}});
					if(success) {
						Toast.makeText(getActivity().getBaseContext(), getString(R.string.info_saved), Toast.LENGTH_SHORT).show();
					}
				} catch(IOException e) {
					Toast.makeText(getActivity().getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
		// Checking one radio button unchecks its partner, which fires this handler again with
		// false; only the true event is acted on.
		if((bitrateHighRadioButton.equals(compoundButton) || bitrateLowRadioButton.equals(compoundButton)) && buttonPressed) {
			String br = Storage.getContourPrefsValue(getActivity().getBaseContext(), Storage.CS_BITRATE_CONST);
			// For example, with "L" stored, checking the high button matches the first branch and
			// saves "H"; with "H" stored, the same check matches nothing and nothing is written.
			if((bitrateHighRadioButton.equals(compoundButton) && "L".equals(br)) || (bitrateLowRadioButton.equals(compoundButton) && "H".equals(br))) {
				try {
					boolean success = Storage.setContourPrefsValue(getActivity().getBaseContext(), new String[][]{{Storage.CS_BITRATE_CONST,bitrateLowRadioButton.equals(compoundButton)?"L":"H"}, {Storage.CS_UPDATE_CONST,"Y"}});
					if(success) {
						Toast.makeText(getActivity().getBaseContext(), getString(R.string.info_saved), Toast.LENGTH_SHORT).show();
					}
				} catch(IOException e) {
					Toast.makeText(getActivity().getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
		// Same pattern as bitrate: checking high with "25" stored saves "30", and checking low
		// with "30" stored saves "25".
		if((framerateHighRadioButton.equals(compoundButton) || framerateLowRadioButton.equals(compoundButton)) && buttonPressed) {
			String fr = Storage.getContourPrefsValue(getActivity().getBaseContext(), Storage.CS_FRAMERATE_CONST);
			if((framerateHighRadioButton.equals(compoundButton) && "25".equals(fr)) || (framerateLowRadioButton.equals(compoundButton) && "30".equals(fr))) {
				try {
					boolean success = Storage.setContourPrefsValue(getActivity().getBaseContext(), new String[][]{{Storage.CS_FRAMERATE_CONST,framerateLowRadioButton.equals(compoundButton)?"25":"30"}, {Storage.CS_UPDATE_CONST,"Y"}});
					if(success) {
						Toast.makeText(getActivity().getBaseContext(), getString(R.string.info_saved), Toast.LENGTH_SHORT).show();
					}
				} catch(IOException e) {
					Toast.makeText(getActivity().getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Updates the label for user drags and for setProgress calls from
	 * updateMicrophoneSensitivitySeekBar alike.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(microphoneSensitivitySeekBar.equals(seekBar)) {
			((TextView)getActivity().findViewById(R.id.camsettings_microphone_sensitivity_text)).setText(progress+"");
		}
	}
}
