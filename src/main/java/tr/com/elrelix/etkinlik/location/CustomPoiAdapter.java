/*
 * Renders each place result as a row showing its name, an address line and a marker icon whose
 * visibility is stored on the result itself.
 */
package tr.com.elrelix.etkinlik.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tr.com.zalviro.R;

public class CustomPoiAdapter extends ArrayAdapter<GoogleApiJsonResults> implements Filterable {

	public CustomPoiAdapter(Context context, int resource, List<GoogleApiJsonResults> result) {
		super(context, resource, result);
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		// A recycled row is reused; a new row is inflated only when the ListView has none to hand
		// over.
		if (rowView == null) {
			rowView = LayoutInflater.from( getContext() ).inflate( R.layout.row_map_places_nearby, null );
		}
		GoogleApiJsonResults googleApiJsonResults = getItem(position);
		if (googleApiJsonResults != null) {
			// A result with no check state is given INVISIBLE on the model object itself. The icon
			// therefore starts hidden, and the value stays set for later calls.
			if(googleApiJsonResults.getCheckIcon() == null){
				googleApiJsonResults.setCheckIcon(View.INVISIBLE);
			}
			TextView name = (TextView) rowView.findViewById( R.id.textView_name );
			TextView vicinty = (TextView) rowView.findViewById( R.id.textView_vicinity );
			ImageView redIcon = (ImageView) rowView.findViewById( R.id.redIcon );
			// If the layout lacks either text view, the row is returned unfilled.
			if (name != null && vicinty != null) {
				name.setText( googleApiJsonResults.getName() );
				redIcon.setVisibility(googleApiJsonResults.getCheckIcon());
				// Falls back to the formatted address when the result has no vicinity.
				if(googleApiJsonResults.getVicinity() != null){
					vicinty.setText( googleApiJsonResults.getVicinity() );
				}else{
					vicinty.setText( googleApiJsonResults.getFormatted_address() );
				}
				redIcon.setActivated(true);
			}
		}
		return rowView;
	}

}
