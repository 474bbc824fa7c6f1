/*
 * Fills a horizontal strip with one row per Chatee, showing the nickname and a rounded profile
 * thumbnail. Rows are read from the list given to the constructor, which is also the
 * ArrayAdapter's backing list. A fresh row is inflated on each getView call.
 */
package tr.com.elrelix.etkinlik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.etkinlik.helper.RoundedImageView;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.tools.image.ImageLoaderChatee;
import tr.com.zalviro.R;

public class HorizontalChateeAdapter extends ArrayAdapter<Chatee> {

	private AlchemyBaseActivity context;
	private List<Chatee> listChatee;
	private LayoutInflater vi;
	private ImageLoaderChatee imageLoaderChatee;
	private AlchemyApplication alchemy;

	public HorizontalChateeAdapter(AlchemyBaseActivity context, List<Chatee> listChatee) {
		super(context, 0, listChatee);
		this.context = context;
		this.alchemy = (AlchemyApplication) context.getApplication();

		this.listChatee = listChatee;
		vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoaderChatee = new ImageLoaderChatee(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// define the view
		convertView = vi.inflate(R.layout.row_horizontal_chatee, null);
		// get the widgets

		RoundedImageView profilePicture = (RoundedImageView) convertView.findViewById(R.id.imageViewRowChatGroupImage);
		TextView textViewChateeDisplayName = (TextView) convertView.findViewById(R.id.textViewChateeDisplayName);

		// get the object
		Chatee chatee = listChatee.get(position);

		// A chatee with no nickname gets neither text nor image, so the row keeps the layout's
		// defaults. The thumbnail is requested only together with the nickname, using the chatee's
		// id and the bundled logo as placeholder.
		if (chatee.getNickName() != null) {
			textViewChateeDisplayName.setText(chatee.getNickName());

			String chateeProfileThumbImageUrl = alchemy.getChateeProfileThumbImageUrl(chatee.getId());
			imageLoaderChatee.DisplayImage(chateeProfileThumbImageUrl, profilePicture, R.drawable.chatee_logo_2);
		}
		return convertView;
	}
}
