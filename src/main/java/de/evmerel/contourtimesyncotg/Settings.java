/*
 * Lets the user edit two settings, the path to the camera's settings file and a clock offset, both
 * kept by Storage. onActivityCreated looks up and wires the fields and then fills them from
 * Storage through updateFrontend. Edits are saved when a field loses focus and again in onStop.
 * The location field turns red while its text names no existing file. Until onActivityCreated
 * runs, both field references are null, so the update and colour methods check for null first.
 */
package de.evmerel.contourtimesyncotg;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;

public class Settings extends Fragment implements FrontendUpdater {
	EditText locationEditText, clockOffsetEditText;
	ImageButton locationResetImageButton;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings, container, false);
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((ContourTimesyncOTG)getActivity()).settingsFragment = this;
		
		// onActivityCreated runs after onCreateView, so the inflated layout can be found through
		// the activity by now.
		locationResetImageButton = (ImageButton)getActivity().findViewById(R.id.preferences_location_reset);
		locationResetImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickResetPreferences(v);
			}
		});

		clockOffsetEditText = (EditText)getActivity().findViewById(R.id.clock_offset);
		clockOffsetEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the field saves the offset and shows a toast if the value changed.
				if (!hasFocus) {
					saveTimeOffset(true);
				}
			}
		});
		((ContourTimesyncOTG)getActivity()).setOnTabChangedLooseFocusListener(clockOffsetEditText);

		locationEditText = (EditText)getActivity().findViewById(R.id.preferences_location);
		locationEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit, including the setText in updateLocationEditText, so the red
				// marking follows the text live.
				colorizeLocationEditText();
			}
		});
		locationEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					savePreferencesFile(true);
				}
			}
		});
		((ContourTimesyncOTG)getActivity()).setOnTabChangedLooseFocusListener(locationEditText);

		// Fills both fields with the stored values, which also sets the location field's colour
		// through the TextWatcher.
		updateFrontend();
	}
	
	@Override
	public void updateFrontend() {
		updateLocationEditText();
		updateClockOffsetEditText();
	}
		
	private void updateLocationEditText() {
		if (locationEditText != null) {
			String preferencesFilePath = Storage.getStoredPreferencesFilePath(getActivity().getBaseContext());
			// A missing stored path is shown as an empty field, which matches the empty-string
			// comparison in savePreferencesFile, so an untouched empty field counts as unchanged.
			locationEditText.setText(preferencesFilePath != null ? preferencesFilePath : "");
		}

		// Kept outside the null check because colorizeLocationEditText has its own guard.
		colorizeLocationEditText();
	}

	private void updateClockOffsetEditText() {
		if (clockOffsetEditText != null) {
			// Renders the stored integer as text, for example 30 becomes "30".
			clockOffsetEditText.setText(Storage.getClockOffset(getActivity().getBaseContext()) + "");
		}
	}

	protected void colorizeLocationEditText() {
		if (locationEditText != null) {
			File preferencesFilePath = new File(locationEditText.getText().toString());
			if (preferencesFilePath.exists()) {
				// Takes the default colour from the offset field; that field is assigned earlier
				// in onActivityCreated than the location watcher, so it is set whenever this line
				// runs.
				locationEditText.setTextColor(clockOffsetEditText.getCurrentTextColor()); // default
			} else {
				locationEditText.setTextColor(Color.RED);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Gives true only when the path changed and Storage accepted it.
		boolean sucessfullySaved = savePreferencesFile(true);

		// only toast the offset save if the location save did not already toast
		saveTimeOffset(!sucessfullySaved);
	}

	public void onClickResetPreferences(View view) {
		// After the stored path is removed, getPreferencesFile tries the default paths and stores
		// the first valid one, so the field then shows that path, or stays empty if none is valid.
		Storage.resetPreferencesFile(view.getContext());
		Storage.getPreferencesFile(view.getContext());
		
		updateLocationEditText();
		
		Toast.makeText(getActivity().getBaseContext(), getString(R.string.info_reset), Toast.LENGTH_SHORT).show();
	}
	
	private boolean savePreferencesFile(boolean showToastOnSaveMessage) {
		// get currently stored path, if any
		String storedFilePath = Storage.getStoredPreferencesFilePath(getActivity().getBaseContext());
		
		// no change made
		if (locationEditText.getText().toString().equals(storedFilePath != null ? storedFilePath : "")) {
			return false;
		}
		
		// Storage validates the file (readable, containing DT and UPDATE keys) before storing it;
		// a rejected path leaves the stored value as it was, and its error toast appears whatever
		// the flag says.
		boolean preferencesFileIsValid = Storage.setPreferencesFile(getActivity().getBaseContext(), locationEditText.getText().toString());
		if (preferencesFileIsValid) {
			if (showToastOnSaveMessage) {
				Toast.makeText(getActivity().getBaseContext(), getString(R.string.info_saved), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getActivity().getBaseContext(), getString(R.string.info_fileNotFound), Toast.LENGTH_LONG).show();
		}
		
		// False covers both an unchanged path and a rejected one.
		return preferencesFileIsValid;
	}
	
	private boolean saveTimeOffset(boolean showToastOnSaveMessage) {
		// save time offset
		try {
			// Empty or non-numeric text such as "abc" throws NumberFormatException and is caught
			// below: nothing is saved and the text stays in the field; "-5" parses and is saved.
			int tmpOffset = Integer.parseInt(clockOffsetEditText.getText().toString());
			int currentOffset = Storage.getClockOffset(getActivity().getBaseContext());
			// An unchanged value is not written again and shows no toast.
			if (tmpOffset != currentOffset) {
				
				Storage.setClockOffset(getActivity().getBaseContext(), tmpOffset);
				if (showToastOnSaveMessage) {
					Toast.makeText(getActivity().getBaseContext(), getString(R.string.info_saved), Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		} catch (NumberFormatException numberFormatException) { }
		
		return false;
	}
}
