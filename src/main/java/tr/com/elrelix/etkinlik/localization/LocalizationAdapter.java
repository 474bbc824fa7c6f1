/*
 * Backs the country ListView and filters it by free text. Both list fields start as the same list.
 * listFilteredCountry keeps the full input and is never reassigned. listCountries is what
 * getCount, getItem and getView read, and each filter result replaces it. CountryFilter always
 * searches the full list, so each query starts fresh instead of narrowing the previous result.
 */
package tr.com.elrelix.etkinlik.localization;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;

import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.zalviro.R;

public class LocalizationAdapter extends BaseAdapter implements Filterable {

	private PhoneNumberUtil util = null;

	private LayoutInflater layoutInflater;

	private List<Country> listCountries;
	private List<Country> listFilteredCountry;

	private CountryFilter countryFilter;

	@SuppressWarnings("all")
	private class CountryFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			// A null or empty query returns the full list. Otherwise the query is normalized with
			// the same getSearchableText used to build each searchName, then matched as a
			// substring. Typing part of either the English or the local name therefore keeps that
			// country.
			if (constraint != null && constraint.length() > 0) {
				List<Country> tempList = new ArrayList<Country>();
				constraint = TellMeStringUtils.getSearchableText(constraint.toString());
				for (Country country : listFilteredCountry) {
					if (country.getSearchName().contains(constraint)) {
						tempList.add(country);
					}
				}

				filterResults.count = tempList.size();
				filterResults.values = tempList;
			} else {
				filterResults.count = listFilteredCountry.size();
				filterResults.values = listFilteredCountry;
			}
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The displayed list is replaced rather than edited, which leaves the full list intact
			// for later queries. notifyDataSetChanged then redraws the ListView.
			listCountries = (List<Country>) results.values;
			notifyDataSetChanged();
		}
	}

	public LocalizationAdapter( Activity context, List<Country> listCountries ) {
		super();
		this.util = PhoneNumberUtil.createInstance( context.getApplicationContext() );
		this.layoutInflater = (LayoutInflater) context.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
		this.listCountries = listCountries;
		this.listFilteredCountry = listCountries;
	}

	@Override
	public int getCount() {
		return listCountries.size();
	}

	@Override
	public Country getItem(int position) {
		return listCountries.get(position);
	}

	@Override
	public long getItemId( int position ) {
		// Ids are positions in the current filtered list, so the same id can refer to a different
		// country after a new query.
		return position;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup viewGroup ) {
		View row = layoutInflater.inflate( R.layout.row_country, null );

		TextView textViewCountryFlag = (TextView) row.findViewById(R.id.textViewFlag);
		TextView textViewCountryNameOrigin = (TextView) row.findViewById(R.id.textViewOriginalName);
		TextView textViewCountryNameEn = (TextView) row.findViewById(R.id.textViewEnglishName);
		TextView textViewCountryCode = (TextView) row.findViewById( R.id.textViewCountryCode );

		Country temp = listCountries.get( position );

		textViewCountryFlag.setText(temp.getFlagEmoji());
		textViewCountryCode.setText(temp.getCountryCode());
		textViewCountryNameEn.setText(temp.getEnglishName());
		textViewCountryNameOrigin.setText(temp.getOriginalName());

		return row;
	}

	@Override
	public Filter getFilter() {
		// One filter instance is created on first use and reused for every query.
		if (countryFilter == null) {
			countryFilter = new CountryFilter();
		}
		return countryFilter;
	}

}
