/*
 * Lets the user edit the app's settings and choose any number of extra zip files through a growing
 * list of numbered slots. Each slot is a ListPreference stored in the default preferences: the
 * first under "pref_install_additional_zip", and slot n under that key plus "_n". The choices are
 * the .zip files found in the directory named in the "fileInfo" preferences.
 * updateAdditionalZipItems runs at creation, on resume and on every slot change. It rewrites both
 * the stored slots and the on-screen list so that only files that still exist stay chosen,
 * followed by one empty slot.
 */
package com.lanrolin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This fragment shows the preferences.
 */

public class SettingsFragment extends PreferenceFragment
		implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	/** Local SharedPreferences */
	private SharedPreferences prefs = null;
	/** File info SharedPreferences */
	private SharedPreferences fileInfoPrefs = null;
	
	/** List of zip additional to be installed */
	private ListPreference additionalZipPreference;
	/** Preference to choose to update frequency */
	private ListPreference checkEveryPreference;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource( R.xml.preferences );
		
		PreferenceManager preferenceManager = getPreferenceManager();
		
		preferenceManager.findPreference("pref_help").
				setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse("http://www.appsite.example"));
				startActivity(browserIntent);
				return true;
			}
		});
		// Tries the dedicated app first, then clears the package so any handler of the link can
		// open it. If none exists, the click does nothing but still counts as handled.
		preferenceManager.findPreference("pref_gplus_community").
				setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent gplusIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://plus.google.com/communities/104630139494805865056"));
						gplusIntent.setPackage("com.google.android.apps.plus");
						if ( gplusIntent.resolveActivity(getActivity().getPackageManager()) == null ) {
							// just open the Browser if the gplus App is not installed
							gplusIntent.setPackage(null);
							if ( gplusIntent.resolveActivity(getActivity().getPackageManager()) == null )
								gplusIntent = null;
							else
								startActivity(gplusIntent);
						} else 
							startActivity(gplusIntent);
						return true;
					}
				});
		preferenceManager.findPreference("pref_donate").
				setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent aboutDonate = new Intent(getActivity(), AboutDonateActivity.class);
						startActivity(aboutDonate);
						// Returning false lets the preference go on with its default click
						// handling after the activity starts.
						return false;
					}
				});
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// "fileInfo" holds the download directory and the current and previous main zip names,
		// which the zip scan excludes.
		fileInfoPrefs = getActivity().getSharedPreferences("fileInfo", Context.MODE_PRIVATE);
		
		checkEveryPreference = (ListPreference) getPreferenceScreen().
				findPreference("pref_check_every");
		
		additionalZipPreference = (ListPreference) getPreferenceScreen().
				findPreference("pref_install_additional_zip");
		
		updateAdditionalZipItems();
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Registering here and unregistering in onPause keeps change callbacks limited to the time
		// the screen is visible. That is why the summary and slots are refreshed right after.
		if ( prefs != null )
			prefs.registerOnSharedPreferenceChangeListener(this);
		
		updateCheckEverySummary(prefs);
		
		updateAdditionalZipItems();
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		
		if ( prefs != null )
			prefs.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key ) {
		
		if ( key.equals("pref_check_every") )
			updateCheckEverySummary(sharedPreferences);
		
		// Sends an explicit broadcast to SetAlarmBroadcastReceiver when either the interval or the
		// check switch changes.
		if ( key.equals("pref_check_every") || key.equals("pref_check_for_updates") ) {
			Intent setAlarmIntent = new Intent(getActivity(), SetAlarmBroadcastReceiver.class);
			getActivity().sendBroadcast(setAlarmIntent);
		}
		
		// startsWith matches the first slot's key and every suffixed one.
		if ( key.startsWith("pref_install_additional_zip") )
			updateAdditionalZipItems();
	}
	
	/**
	 * Shows the human label of the stored interval by finding its index in the values array and
	 * reading the same index from the titles array. An unknown or missing value leaves the summary
	 * empty.
	 */
	private void updateCheckEverySummary(SharedPreferences sharedPreferences) {
		
		String summary = "";
		
		Resources resources = getResources();
		
		String[] values = resources.getStringArray(R.array.pref_check_every_entryvalues);
		
		for ( int i=0; i<values.length; i++ )
			if ( values[i].equals(
					sharedPreferences.getString("pref_check_every", "")) ) {
				String[] titles = resources.getStringArray(R.array.pref_check_every_entries);
				summary = titles[i];
				break;
			}
		
		checkEveryPreference.setSummary(summary);
	}
	
	/**
	 * For example, slots a.zip, b.zip, c.zip, none, with b.zip deleted, become a.zip, c.zip, none.
	 * The now-unused fourth slot is removed from both the preferences and the screen.
	 */
	private void updateAdditionalZipItems() {
		
		ArrayList<String> prefsZips = scanPrefsAddZip();
		HashSet<String> existentZips = scanExistentAddZip();
		
		// intersect the two list
		Iterator<String> it = prefsZips.iterator();
		while ( it.hasNext() ) {
			String zip = it.next();
			if ( !existentZips.contains(zip) )
				it.remove();
		}
		
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// shrink prefs to only elements of prefsZips
		int i=1;
		// After this loop, i equals the number of kept zips plus one, which is the index of the
		// trailing "none" slot.
		for ( i=1; i<=prefsZips.size(); i++ ) {
			
			if ( i==1 )
				prefsEditor.putString("pref_install_additional_zip", prefsZips.get(i-1) );
			else
				prefsEditor.putString("pref_install_additional_zip_" + i, prefsZips.get(i-1) );
		}
		// add one that is set to none
		if ( i==1 )
			prefsEditor.putString("pref_install_additional_zip", "none" );
		else
			prefsEditor.putString("pref_install_additional_zip_" + i, "none" );
		// clear the slots after it, left by dropped choices
		for ( int j=i+1; prefs.contains("pref_install_additional_zip_" + j); j++ )
			prefsEditor.remove("pref_install_additional_zip_" + j);
		
		// Committed synchronously so the stored values are written before the list preferences are
		// rebuilt below.
		prefsEditor.commit();
		
		
		i=1;
		for ( String zip : prefsZips ) {
			createAddZipEntry(getString(R.string.pref_install_additional_zip_title)+" "+i, zip,
				i==1? "pref_install_additional_zip":"pref_install_additional_zip_" + i,
				existentZips);
			i++;
		}
		
		// create for the ones not selected list
		createAddZipEntry(getString(R.string.pref_install_additional_zip_title)+" "+i,
				getString(R.string.pref_install_additional_zip_summary),
				i==1? "pref_install_additional_zip":"pref_install_additional_zip_" + i,
				existentZips);

		// delete previous Preference already to the screen since they have been moved
		// only if preference is not null
		ListPreference prefToDelete;
		// The slots after the new trailing one belong to choices that were just dropped and would
		// otherwise stay on screen.
		while ( (prefToDelete = (ListPreference) findPreference("pref_install_additional_zip_" + (++i))) != null ) {
			// Only slots past the new trailing one are removed, stopping at the first index with
			// no preference on screen.
			PreferenceCategory cat = (PreferenceCategory) findPreference("pref_install_from_recovery_category");
			cat.removePreference(prefToDelete);
		}
	}
	
	/**
	 * Reuses the preference already on screen under prefKey, or appends a new one to the category.
	 * It then resets the title, summary and choices, so calling it repeatedly for the same key is
	 * harmless.
	 */
	private void createAddZipEntry(String title, String summary,
			String prefKey, HashSet<String> zipToShow) {
		
		ListPreference listPref = (ListPreference) findPreference(prefKey);
		
		if ( listPref == null ) {
			// create a preference if it doesn't exist yet
			listPref = new ListPreference( getActivity() );
			PreferenceCategory cat = (PreferenceCategory) findPreference("pref_install_from_recovery_category");
			cat.addPreference(listPref);
		}
		
		listPref.setTitle(title);
		listPref.setSummary(summary);
		listPref.setDialogTitle(title);
		listPref.setKey(prefKey);
		
		// One extra position holds the "none" choice at index 0. The zip names follow in the set's
		// iteration order, which is unspecified.
		String[] fileNames = new String[ zipToShow.size()+1 ];
		String[] fileNamesValues = new String[ zipToShow.size()+1 ];
		fileNames[0] = getString(R.string.pref_install_additional_zip_none);
		fileNamesValues[0] = "none";
		
		int i=1;
		for ( String zip : zipToShow ) {
			fileNames[i] = zip;
			fileNamesValues[i] = zip;
			i++;
		}
		listPref.setEntries( fileNames );
		listPref.setEntryValues( fileNamesValues );
	}
	
	
	/**
	 * Reads slots in order and stops after two consecutive "none" values, so a single gap is
	 * skipped. For example, a, none, b, none, none yields [a, b].
	 */
	private ArrayList<String> scanPrefsAddZip() {
		
		ArrayList<String> result = new ArrayList<String>();
		
		int numnone = 0;
		int i=1;
		while ( numnone < 2 ) {
			String addstring = "_"+i;
			if ( i==1 ) {
				addstring = "";
			}
			
			String zipname = prefs.getString("pref_install_additional_zip"+
					addstring, "none" );
			if ( zipname.equals("none") )
				numnone ++;
			else {
				numnone=0;
				result.add(zipname);
			}
			
			i++;
		}
		
		return result;
	}
	
	private HashSet<String> scanExistentAddZip() {
		
		HashSet<String> result = new HashSet<String>();
		
		String zip1 = fileInfoPrefs.getString("localZipName", "fdsjogfj");
		String zip2 = fileInfoPrefs.getString("previousZipName", "fdkklssd");
		
		File dir = new File(fileInfoPrefs.getString("dirPath", "ahboh"));
		// listFiles returns null when the directory is missing or unreadable. In that case no file
		// can be chosen.
		File[] files = dir.listFiles();
		// the directory may not exist yet
		if ( files == null )
			return result;
		for ( File f : files ) {
			
			String name = f.getName();
			// The current and previous main zips are excluded, so they are never offered as extra
			// installs.
			if ( name.endsWith(".zip") && !name.equals(zip1) &&
					!name.equals(zip2) ) {
				
				result.add(name);
			}
		}
		
		return result;
	}
}
