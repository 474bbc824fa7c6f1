/*
 * Binds each RelationConversation to a chat row. Messages whose sender id equals the owner
 * chatee's id get the right-hand row with text and relative time. All others get the left-hand
 * row, which also shows the sender's nickname in a colour derived from the sender id.
 */
package tr.com.elrelix.etkinlik.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.zalviro.R;

public final class RelationConversationAdapter extends ArrayAdapter<RelationConversation> {

	String ownerChateeId;
	private LayoutInflater inflater;

	public RelationConversationAdapter(Context context,
									   List<RelationConversation> relationConversations, Chatee ownerChatee) {
		super(context, 0, relationConversations);
		// A null owner leaves ownerChateeId null, and equals(null) returns false, so every message
		// is then drawn as a left row.
		this.ownerChateeId = ownerChatee != null?ownerChatee.getId():null;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Get the data item for this position
		RelationConversation relationConversation = getItem(position);

		View view;

		if (relationConversation.getMessage().getSenderChateeId()
				.equals(ownerChateeId)) {

			view = inflater.inflate(R.layout.row_message_right, null);
			TextView textViewMessageText = (TextView) view
					.findViewById(R.id.textViewConversationMessageText);
			textViewMessageText.setText(relationConversation.getMessageText());
			TextView textViewTimeSpan = (TextView) view
					.findViewById(R.id.textViewTimeSpan);
			// The creation time in epoch milliseconds is turned into a relative phrase measured
			// against the current time.
			textViewTimeSpan.setText(DateUtils
					.getRelativeTimeSpanString(relationConversation
							.getCreateTime().getTime()));
		} else {

			view = inflater.inflate(R.layout.row_message_left, null);

			// Sender colour derived from the sender id, cut to "#AARRGGBB"
			String randomColor = ("#ff"+ String.format("%06X", relationConversation
					.getMessage().getSenderChateeId().hashCode())).substring(0, 9);

			TextView textViewMessageText = (TextView) view
					.findViewById(R.id.textViewConversationMessageText);
			TextView leftSender = (TextView) view
					.findViewById(R.id.textViewConversationLeftSender);
			leftSender.setText(relationConversation.getMessage()
					.getSenderChatee().getNickName());
			// randomColor is "#ff" plus the sender id's hash in hex, cut to 9 characters. For
			// example, a hash of 0x12345678 formats as "12345678" and yields "#ff123456". A
			// negative hash formats as 8 hex digits, and only its first 6 are kept.
			leftSender.setTextColor(Color.parseColor(randomColor));
			textViewMessageText.setText(relationConversation.getMessageText());
			TextView textViewTimeSpan = (TextView) view
					.findViewById(R.id.textViewTimeSpan);
			textViewTimeSpan.setText(DateUtils
					.getRelativeTimeSpanString(relationConversation
							.getCreateTime().getTime()));
		}

		return view;
	}

	@Override
	public long getItemId(int position) {
		// Ids are the row positions, not values taken from the conversation.
		return position;
	}



}
