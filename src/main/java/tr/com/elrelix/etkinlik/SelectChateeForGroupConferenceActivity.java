/*
 * Lets the user choose members of one chat group for a conference and hands their chatee ids back
 * to the calling screen. onCreate loads the group's relations for the id in the launching intent
 * and starts the selected list as a copy of all of them. Each row tap flips the row holder's flag
 * and adds or removes that relation from the selected list. The confirm button is greyed when the
 * list empties and untinted on the next pick. onCreateNewConference returns the ids with
 * RESULT_OK, and onBack returns RESULT_CANCELED.
 */
package tr.com.elrelix.etkinlik;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.etkinlik.adapter.ConferenceSelectChateeAdapter;
import tr.com.elrelix.etkinlik.model.RelationChateeChatGroup;
import tr.com.zalviro.R;

public class SelectChateeForGroupConferenceActivity extends AlchemyBaseActivity
{
	public static final String	KEY_LIST_CHATEE_ID																= "listChateeId";
	public static final String	EXTRA_CHAT_GROUP_ID																= "chatGroupId";
	/**
	 * Built from the hash of a fixed string, so the code is the same on every run and unlikely to
	 * match other screens' request codes.
	 */
	public static final int		REQUEST_CODE_SELECT_MULTIPLE_CHATEE_TO_CONFERENCE	= Math
			.abs((SelectChateeForGroupConferenceActivity.class.getSimpleName() + ".REQUEST_CODE_SELECT_MULTIPLE_CHATEE_TO_CONFERENCE")
					.hashCode());

	private ImageView									buttonConfirm;
	private ListView									listViewChatee;

	private ConferenceSelectChateeAdapter	adapterConferenceSelectChatee;
	private List<RelationChateeChatGroup>	listRelationChateeChatGroup;
	private List<RelationChateeChatGroup>	listSelectedRelationChateeChatGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_chatee_for_group_conference_screen);

		listViewChatee = (ListView) findViewById(R.id.listViewChatee);
		buttonConfirm = (ImageView) findViewById(R.id.imageButtonConfirmSelectedChatees);

		String chatGroupId = getIntent().getStringExtra(EXTRA_CHAT_GROUP_ID);
		listRelationChateeChatGroup = alchemy.getTellMeRelationChateeChatGroupData().getListRelationChateeChatGroup(chatGroupId);

		// A separate copy, so removing a deselected relation never shrinks the list the adapter
		// shows.
		listSelectedRelationChateeChatGroup = new ArrayList<RelationChateeChatGroup>(listRelationChateeChatGroup);
		adapterConferenceSelectChatee = new ConferenceSelectChateeAdapter(this,
				R.layout.row_conference_select_chatee,
				listRelationChateeChatGroup);
		listViewChatee.setAdapter(adapterConferenceSelectChatee);
		listViewChatee.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Both tags are read from the row view, so the adapter must set the holder as the
				// plain tag and the relation under RelationChateeChatGroup.TAG.
				ConferenceSelectChateeAdapter.ViewHolder holder = (ConferenceSelectChateeAdapter.ViewHolder) view.getTag();
				RelationChateeChatGroup relationChateeChatGroup = ((RelationChateeChatGroup) view
						.getTag(RelationChateeChatGroup.TAG));
				if (holder.isSelected)
				{
					holder.isSelected = false;
					// Removes the first element equal to this relation, so duplicates would need
					// one tap each.
					listSelectedRelationChateeChatGroup.remove(relationChateeChatGroup);
					// Grey out the confirm button when nothing is selected
					if (listSelectedRelationChateeChatGroup.isEmpty())
					{
						buttonConfirm.setColorFilter(Color.parseColor("#99777777"));
					}
				}
				else
				{
					holder.isSelected = true;
					listSelectedRelationChateeChatGroup.add(relationChateeChatGroup);
					// Untints only when the current filter equals the grey one set on emptying, so
					// a button that was never greyed keeps its filter.
					if ((false == listSelectedRelationChateeChatGroup.isEmpty()) &&
							new PorterDuffColorFilter(Color.parseColor("#99777777"), PorterDuff.Mode.SRC_ATOP).equals(
									buttonConfirm.getColorFilter()))
					{
						buttonConfirm.setColorFilter(0);
					}
				}
				// Redraws the rows so each one shows its holder's new selected flag.
				adapterConferenceSelectChatee.notifyDataSetChanged();
			}
		});
		adapterConferenceSelectChatee.notifyDataSetChanged();
	}

	public void onBack(View view)
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onCreateNewConference(View view)
	{
		// With nothing selected the tap is ignored and the screen stays open.
		if (false == listSelectedRelationChateeChatGroup.isEmpty())
		{
			ArrayList<String> listChateeId = new ArrayList<String>();
			for (RelationChateeChatGroup chateeChatGroup : listSelectedRelationChateeChatGroup)
			{
				// Ids keep the order in which relations sit in the selected list.
				listChateeId.add(chateeChatGroup.getChateeId());
			}
			setResult(RESULT_OK, new Intent().putStringArrayListExtra(KEY_LIST_CHATEE_ID, listChateeId));
			finish();
		}
	}

}
