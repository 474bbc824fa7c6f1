/*
 * Binds rows of a contacts cursor from TellMeContactsData to a list layout through a custom
 * ViewBinder that fills the display name, status message, phone number and profile picture views.
 * Rows whose chatee id is in the list given to setListAddedChateeIds are shown in grey with a
 * "currently selected" message in place of a status. Filtering goes through getFilteredDataCursor,
 * which asks TellMeContactsData for a cursor matching the normalised text. Any view id the binder
 * does not handle falls back to SimpleCursorAdapter's own binding.
 */
package tr.com.elrelix.etkinlik.adapter;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.List;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.dal.contacts.TellMeContactsData;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.image.ImageLoaderChatee;
import tr.com.zalviro.R;

public class ChateeContactsCursorAdapter extends SimpleCursorAdapter {

	private final AlchemyBaseActivity activity;
	private final TellMeContactsData tellMeContactsData;
	/**
	 * Chatee ids already chosen, stored as given. Null means none, and the binder checks for null
	 * before each lookup.
	 */
	private List<String> listAddedChateeIds = null;

	/**
	 * Opaque ARGB text colours: black for selectable rows, grey for rows whose id is in
	 * listAddedChateeIds.
	 */
	public static final int COLOR_NORMAL = 0xFF000000;
	public static final int COLOR_DISABLED = 0xFF888888;
	private ImageLoaderChatee imageLoaderChatee;
	private static final String STORAGE_CHATEE = "profile";

	public ChateeContactsCursorAdapter(AlchemyBaseActivity activity, int layout, TellMeContactsData tellMeContactsData,
			String[] from, int[] to, int flags) {
		// The first cursor comes from getContactUpdates. Later cursors from the filter provider
		// below replace it.
		super(activity, layout, tellMeContactsData.getContactUpdates(), from, to, flags);
		this.activity = activity;
		this.tellMeContactsData = tellMeContactsData;

		setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence filterCharSequence) {
				return getFilteredDataCursor(filterCharSequence);

			}
		});

		// VIEW_BINDER is a field initialiser, which runs before this constructor body, so it is
		// already set here. imageLoaderChatee is assigned after it, which works because the binder
		// reads it only when rows are bound.
		setViewBinder(VIEW_BINDER);
		imageLoaderChatee = new ImageLoaderChatee(activity);

	}

	/**
	 * Called for each mapped view of a row. Returning true marks the view as handled, and
	 * returning false lets SimpleCursorAdapter bind the column itself.
	 */
	public final SimpleCursorAdapter.ViewBinder VIEW_BINDER = new SimpleCursorAdapter.ViewBinder() {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Columns are read by fixed position, so the cursor's projection must keep this order:
			// 1 contact name, 2 chatee id, 5 display name, 6 nickname, 7 status message, and 3 the
			// phone number read further down.
			String contactName = cursor.getString(1);
			String chateeId = cursor.getString(2);
			String chateeDisplayName = cursor.getString(5);
			String nickname = cursor.getString(6);

			// Looked up by name rather than by position, and throws if the cursor lacks this
			// column. Any value above zero counts as an active user.
			int isTellMeUser = cursor.getInt(cursor.getColumnIndexOrThrow("is_active_tell_me_user"));
			boolean isActiveTellMeUser = isTellMeUser > 0;
			TextView textView = null;
			if (view instanceof TextView) {
				textView = (TextView) view;
			}
			if (view.getId() == R.id.textViewChateeDisplayName) {
				textView.setText(chateeDisplayName);
				if (listAddedChateeIds != null && listAddedChateeIds.contains(chateeId)) {
					textView.setTextColor(COLOR_DISABLED);
				} else {
					textView.setTextColor(COLOR_NORMAL);
				}
				return true;
			}

			else if (view.getId() == R.id.textViewChateeStatusMessage) {

				// daha önce seçildi ise ekstra bir mesaj göster
				if (listAddedChateeIds != null && listAddedChateeIds.contains(chateeId)) {
					textView.setText(R.string.chatee_is_currently_selected);
				} else {

					String message = null;

					// For an active user, a null status falls back to the default status string. A
					// row that is not an active user always gets the not-a-user string, whatever
					// its stored status.
					String chateeStatusMessage = cursor.getString(7);

					if (isActiveTellMeUser) {
						if (chateeStatusMessage == null) {
							// use default message
							message = activity.getResources().getString(R.string.chatee_default_status_message);
						} else {
							message = chateeStatusMessage;
						}

					} else {
						message = activity.getResources().getString(R.string.not_chatee_default_status_message);
					}

					textView.setText(message);
				}

				return true;
			} else if (view.getId() == R.id.textViewChateePhoneNumber) {
				String phoneNumber = cursor.getString(3);
				// Any non-null chatee id gives a green background. Colour 0 is fully transparent,
				// which clears the green from a recycled view.
				if (chateeId != null) {
					view.setBackgroundColor(Color.GREEN);
				} else {
					view.setBackgroundColor(0);
				}
				// The stored number gets a leading '+', e.g. 12345 becomes +12345.
				textView.setText("+" + phoneNumber);
				textView.setTag(".");

				return true;
			}

			else if (view.getId() == R.id.imageViewChateeProfilePicture) {
				ImageView imageViewChateeProfilePicture = (ImageView) view;

				// A null or blank id skips the image loader and shows the bundled logo. Otherwise
				// the loader uses that same logo as its placeholder.
				if (chateeId != null && !chateeId.trim().isEmpty()) {
					// call for image
					String url = ((AlchemyApplication) activity.getApplication()).getChateeProfileThumbImageUrl(chateeId);
					imageLoaderChatee.DisplayImage(url, imageViewChateeProfilePicture, R.drawable.chatee_logo_2);
				} else {
					imageViewChateeProfilePicture.setImageResource(R.drawable.chatee_logo_2);
				}

				LinearLayout linearLayoutProfilePictureBackHolder = (LinearLayout) imageViewChateeProfilePicture.getParent();

				// background color derived from the display name
				String colorCode = String.format("#ff%06X", chateeDisplayName.hashCode());
				colorCode = colorCode.substring(0, 9);

				// The picture's parent must be a LinearLayout with a GradientDrawable background.
				// mutate() gives this row its own drawable state, so recolouring one circle does
				// not recolour others built from the same resource.
				GradientDrawable shape = (GradientDrawable) linearLayoutProfilePictureBackHolder.getBackground().mutate();
				shape.setColor(Color.parseColor(colorCode));
				shape.setStroke(1, Color.parseColor(colorCode));

				return true;
			}

			return false;
		}
	};

	/**
	 * Returns the number of items in the cursor, or 0 if the cursor can no
	 * longer be read.
	 */
	@Override
	public int getCount() {
		try {
			return super.getCount();

		} catch (IllegalStateException e) {
			// if it is closed the adapter count should equal 0
			e.printStackTrace();
			return 0;
		}
	}

	private Cursor getFilteredDataCursor(CharSequence constraint) {

		// normalize the text for searching
		String searchableConstraint = TellMeStringUtils.getSearchableText(constraint.toString());
		// The typed text is normalised by getSearchableText before the display-name query.
		Cursor cursor = tellMeContactsData.getContactsFilterByDisplayName(searchableConstraint);

		// A non-empty cursor is moved onto its first row before it is returned. Null or empty
		// cursors pass through unchanged.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToNext();
		}

		return cursor;
	}

	/**
	 * Nothing is redrawn here, so rows already on screen keep their colour and message until they
	 * are bound again.
	 */
	public void setListAddedChateeIds(List<String> listAddedChateeIds) {
		this.listAddedChateeIds = listAddedChateeIds;
	}
}
