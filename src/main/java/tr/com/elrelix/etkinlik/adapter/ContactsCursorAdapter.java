/*
 * Binds a contacts cursor to rows, handling only the phone number and profile picture views in its
 * ViewBinder and leaving any other mapped view to SimpleCursorAdapter. The phone number view gets
 * a green background for rows with a chatee id, plus a text watcher that formats the number and
 * keeps a leading '+'. The filter query provider is wired to getFilteredDataCursor. getCount
 * reports zero for a cursor that can no longer be read.
 */
package tr.com.elrelix.etkinlik.adapter;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.tools.image.ImageLoaderChatee;
import tr.com.zalviro.R;

public class ContactsCursorAdapter extends SimpleCursorAdapter {

	private final AlchemyBaseActivity activity;

	private ImageLoaderChatee imageLoaderChatee;

	private static final String STORAGE_CHATEE = "profile";

	public ContactsCursorAdapter(AlchemyBaseActivity activity, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(activity, layout, c, from, to, flags);
		this.activity = activity;

		setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence filterCharSequence) {
				return getFilteredDataCursor(filterCharSequence);

			}
		});

		// VIEW_BINDER is initialised as a field before this constructor body runs, so it is not
		// null here.
		setViewBinder(VIEW_BINDER);
		imageLoaderChatee = new ImageLoaderChatee(activity);

	}

	public final SimpleCursorAdapter.ViewBinder VIEW_BINDER = new SimpleCursorAdapter.ViewBinder() {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Fixed column positions: 2 is the chatee id, 3 the phone number and 5 the display
			// name. The display name is read on every call, even when the view does not use it.
			String chateeId = cursor.getString(2);
			String chateeDisplayName = cursor.getString(5);

			if (view.getId() == R.id.textViewChateePhoneNumber) {
				String phoneNumber = cursor.getString(3);

				if (chateeId != null) {
					// change color to green if you are a user

					view.setBackgroundColor(Color.GREEN);
				} else {
					view.setBackgroundColor(0);
				}

				// show the text in a format
				TextView textViewPhoneNumber = (TextView) view;
				// The "." tag marks a TextView that already has the watcher. Recycled views keep
				// their tag, so each view gets at most one watcher.
				boolean watcherAdded = ".".equals(textViewPhoneNumber.getTag());
				// On the first bind the text is set before the watcher is attached, so that first
				// value is not passed through the watcher.
				textViewPhoneNumber.setText("+" + phoneNumber);
				textViewPhoneNumber.setTag(".");
				if (!watcherAdded) textViewPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {

					private boolean selfChange = false;

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// keep a leading '+' on the number
						if (s.length() < 2) {

							if (!selfChange && s.length() > 0 && s.charAt(0) != '+') {

								int cursorPositionStart = textViewPhoneNumber.getSelectionStart();
								int cursorPositionEnd = textViewPhoneNumber.getSelectionEnd();

								String st = s.toString().replace("+", "");
								selfChange = true;
								textViewPhoneNumber.setText("+" + st);
							}
							selfChange = false;
						}

						// The base watcher still formats the number after the '+' check.
						super.onTextChanged(s, start, before, count);
					}
				});

				return true;
			}

			else if (view.getId() == R.id.imageViewChateeProfilePicture) {
				ImageView imageViewChateeProfilePicture = (ImageView) view;

				// A null or blank id shows the bundled logo without a load. Otherwise the logo is
				// the loader's placeholder.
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

				// The parent must be a LinearLayout with a GradientDrawable background. mutate()
				// keeps this row's colour from spreading to other rows.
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
		return null;
	}

}
