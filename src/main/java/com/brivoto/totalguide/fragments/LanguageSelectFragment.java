/*
 * Lists the languages supported for the user's provider and country, and switches the app language
 * when one is picked. onCreate matches each supported code against a resource array of codes and
 * takes the display name at the same index from a parallel array. onCreateView checks the row of
 * the current language and handles taps. Picking a different language stores its code, updates the
 * locale, clears the cache, restarts the activity and refreshes service details and recordings.
 */
package com.brivoto.totalguide.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.SubSettingsActivity;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.GlobalServiceDetailsHolder;
import com.brivoto.totalguide.utils.SupportedMSOHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageSelectFragment extends Fragment{
	private TextView title;
	private ListView langList;
	private ArrayAdapter<String> langAdapter;
	private List<String> langCodes;
	
	public static Fragment newInstance(){
		LanguageSelectFragment mFragment = new LanguageSelectFragment();
        return mFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		 // The two arrays must be in the same order: entry i of languages names code i of
		 // language_codes.
		 String[] langListItems = getResources().getStringArray(R.array.languages);
		 String[] applicationLanguages = getResources().getStringArray(R.array.language_codes);
		 List<String> languageStrings = new ArrayList<String>();
		
		// The order of this list fixes the row order, and the click handler indexes it by row
		// position.
		langCodes = SupportedMSOHelper.getInstance().getMSOLanguagesForCountry(
				UserProfileService.getAuthenticatedUserInfo().getMsoInfo().getMsoIdentifier(), UserProfileService.getCountryCode());
		
		// Row i stays aligned with langCodes index i only if each code matches exactly one entry
		// in language_codes.
		for (String language: langCodes) 
			for (int i = 0; i < applicationLanguages.length; i++)
				if (language.equalsIgnoreCase(applicationLanguages[i]))
					languageStrings.add(langListItems[i]);
	     langAdapter = new ArrayAdapter<String>(getActivity(),
	              R.layout.list_row_language, R.id.listText, languageStrings);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	 	View fragmentView = inflater.inflate(R.layout.fragment_list_of_languages, 
						container,
						false);
		title = (TextView)fragmentView.findViewById(R.id.title);
		title.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
		langList = (ListView) fragmentView.findViewById(R.id.language_list);
		langList.setAdapter(langAdapter);
		
		String languageCode = UserProfileService.getCurrentLanguageCode();
		// With codes [en, es] and current code es, index ends at 1; with no match it ends at
		// langCodes.size().
		int index = 0;
		for (String code : langCodes) {
			if (code.equals(languageCode))
				break;
			index++;
		}
		langList.setItemChecked(index, true); 
		langList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Tapping the language already in use does nothing.
            	if (!langCodes.get(position).equalsIgnoreCase(UserProfileService.getCurrentLanguageCode())) {
    				// Save the new language code and restart the activity
    				UserProfileService.setLastLocaleLanguageISOCode(langCodes.get(position));
    				// The locale is built by reading the current code back after the new one has
    				// been stored.
    				Locale locale = new Locale(UserProfileService.getCurrentLanguageCode());
    				MainApplication.updateLanguage(locale);
    				MainApplication.invalidateCache();
    				((SubSettingsActivity)getActivity()).restartActivity();
    				// refresh service details and recordings
					GlobalServiceDetailsHolder.getInstance().fetchServiceDetail();
					RecordingService.syncRecordings();
    			}
            }
        });
		return fragmentView;
	}
}
