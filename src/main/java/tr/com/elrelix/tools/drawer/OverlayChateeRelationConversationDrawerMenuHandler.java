/*
 * Controls the conversation overlay drawer dialog. setupHandlers binds eight buttons to this
 * listener, and a click closes the dialog and then runs that button's action. Three buttons act:
 * view profile, clear conversation and load older messages, each only when the host activity is a
 * RelationConversationActivity. The other buttons only close the dialog. setupHandlers must be
 * called before any click, because onClick cancels the stored dialog.
 */
package tr.com.elrelix.tools.drawer;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.RelationConversationActivity;
import tr.com.zalviro.R;

public class OverlayChateeRelationConversationDrawerMenuHandler implements DrawerMenuHandler, View.OnClickListener {

	private AlchemyApplication alchemy;
	private Activity baseActivity;
	private Dialog overlayDrawerDialog;

	public OverlayChateeRelationConversationDrawerMenuHandler(AlchemyApplication alchemy, Activity baseActivity) {
		this.alchemy = alchemy;
		this.baseActivity = baseActivity;
	}

	@Override
	public void onShow(View parent) {

	}

	@Override
	public void onHide(View parent) {

	}

	@Override
	public void onItemClick(View view) {

		switch (view.getId()) {

		case R.id.drawerButtonChateeInfo:
			// The instanceof check keeps the cast from failing when the handler is used on another
			// activity; there the button only closes the dialog.
			if (baseActivity instanceof RelationConversationActivity)
				((RelationConversationActivity) baseActivity).onViewProfile();

			break;
		// These buttons are wired in setupHandlers but have empty cases, so a click on them only
		// dismisses the dialog.
		case R.id.drawerButtonChateeChangeBackground:
			break;
		case R.id.drawerButtonChateeCleanConversation:
			// Clears the conversation for the chat session id that the application object holds at
			// the moment of the click.
			if (baseActivity instanceof RelationConversationActivity)
				((RelationConversationActivity) baseActivity).cleanConversation(alchemy.getChatSessionId());

			break;
		case R.id.drawerButtonChateeFind:
			break;
		case R.id.drawerButtonChateeMedia:
			break;
		case R.id.drawerButtonChateeSendConversation:
			break;
		case R.id.drawerButtonChateeSilence:
			break;
		case R.id.drawerButtonGetOldConversation:

			if (baseActivity instanceof RelationConversationActivity)
				((RelationConversationActivity) baseActivity).requestGetListRelationConversation();

			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {

		overlayDrawerDialog.cancel();

		onItemClick(view);

	}

	@Override
	public void setupHandlers(Dialog overlayDrawerDialog) {

		this.overlayDrawerDialog = overlayDrawerDialog;

		// Buttons missing from the layout are skipped rather than causing a failure.
		Button buttonAction = (Button) overlayDrawerDialog.findViewById(R.id.drawerButtonChateeInfo);
		if (buttonAction != null) buttonAction.setOnClickListener(this);

		buttonAction = (Button) overlayDrawerDialog.findViewById(R.id.drawerButtonChateeMedia);
		if (buttonAction != null) buttonAction.setOnClickListener(this);

		buttonAction = (Button) overlayDrawerDialog.findViewById(R.id.drawerButtonChateeFind);
		if (buttonAction != null) buttonAction.setOnClickListener(this);

		buttonAction = (Button) overlayDrawerDialog.findViewById(R.id.drawerButtonGetOldConversation);
		if (buttonAction != null) buttonAction.setOnClickListener(this);

		buttonAction = (Button) overlayDrawerDialog.findViewById(R.id.drawerButtonChateeSilence);
		if (buttonAction != null) buttonAction.setOnClickListener(this);

		buttonAction = (Button) overlayDrawerDialog.findViewById(R.id.drawerButtonChateeChangeBackground);
		if (buttonAction != null) buttonAction.setOnClickListener(this);

		buttonAction = (Button) overlayDrawerDialog.findViewById(R.id.drawerButtonChateeCleanConversation);
		if (buttonAction != null) buttonAction.setOnClickListener(this);

		buttonAction = (Button) overlayDrawerDialog.findViewById(R.id.drawerButtonChateeSendConversation);
		if (buttonAction != null) buttonAction.setOnClickListener(this);

	}
}
