/*
 * Shows a searchable list of the regions the phone-number library has a calling code for, and
 * returns the one the user taps. onCreate builds one Country per ISO region code, hands the list
 * to LocalizationAdapter, and connects the SearchView to the adapter's filter. A tap reads the
 * country from the adapter's current filtered list, records its region code and finishes with
 * RESULT_OK.
 */
package tr.com.elrelix.etkinlik.localization;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.zalviro.R;

public class LocalizationActivity extends AlchemyBaseActivity {

	public static final String EXTRA_REGION_CODE = "region_code";

	/**
	 * Request code for starting this screen for a result. It is taken from the hash of a fixed
	 * string, so it has the same value on every run.
	 */
	public static final int REQUEST_CODE_LOCALIZATION_PHONE_NUMBER = Math.abs(( LocalizationActivity.class.getSimpleName() + ".REQUEST_CODE_LOCALIZATION_PHONE_NUMBER" ).hashCode());

	private TellMeStringUtils tellMeStringUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.localization_screen);
		tellMeStringUtils = new TellMeStringUtils();

		ListView listView = (ListView) findViewById(R.id.listViewCountry);
		SearchView searchView = (SearchView) findViewById(R.id.searchViewCountries);

		final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.createInstance(getApplicationContext());

		List<String> filterableListOfCountries = new ArrayList<String>(Arrays.asList( Locale.getISOCountries()));
		List<String> removableListOfCountries = new ArrayList<String>();
		List<Country> listOfCountries = new ArrayList<Country>();

		// getCountryCodeForRegion returns 0 for regions the library has no calling code for. Those
		// regions are collected here and removed in a second loop, because removing from the list
		// inside this for-each would throw ConcurrentModificationException.
		for (String iso : filterableListOfCountries) {
			int intCode = phoneNumberUtil.getCountryCodeForRegion(iso);
			if (intCode == 0) {
				removableListOfCountries.add(iso);
			}
		}

		for (String removableISO : removableListOfCountries) {
			filterableListOfCountries.remove(removableISO);
		}

		for (String iso : filterableListOfCountries) {
			Country country = new Country();
			// A locale with only a region lets getDisplayCountry name the country in English for
			// one column and in the device language for the other.
			Locale tempLocale = new Locale("", iso );
			String enName = tempLocale.getDisplayCountry(new Locale("en", "EN"));
			String origName = tempLocale.getDisplayCountry(Locale.getDefault());
			country.setRegionCode(iso);
			// Example: region TR gives calling code 90, which is stored as "+90".
			country.setCountryCode("+" + String.valueOf(phoneNumberUtil.getCountryCodeForRegion(iso)));
			country.setFlagEmoji(tellMeStringUtils.localeToEmoji(iso));
			country.setEnglishName(enName);
			country.setOriginalName(origName);
			// Both names go into one normalized key. The adapter's filter normalizes the query the
			// same way, so text from either name finds the country.
			country.setSearchName(TellMeStringUtils.getSearchableText(enName + "|" + origName));
			listOfCountries.add(country);
		}

		final LocalizationAdapter adapter = new LocalizationAdapter(this, listOfCountries);
		listView.setAdapter(adapter);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String newText) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Every change to the text refilters the list. Returning false leaves the
				// SearchView's default handling in place.
				adapter.getFilter().filter(newText);
				return false;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent retIntent = new Intent();
				// position indexes the adapter's filtered list, so this is the country shown in
				// the tapped row, not the one at that index of listOfCountries.
				Country country = adapter.getItem(position);
				String regionCode = country.getRegionCode();
				// The caller reads the chosen ISO region code from the result intent under
				// EXTRA_REGION_CODE.
				retIntent.putExtra(EXTRA_REGION_CODE, regionCode);
				alchemy.setUserRegionCode(regionCode);
				setResult(RESULT_OK, retIntent);
				finish();
			}
		});

	}
}
