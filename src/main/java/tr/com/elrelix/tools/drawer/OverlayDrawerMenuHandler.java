/*
 * Drives the main overlay drawer: each tapped button closes the drawer and is dispatched by view
 * id to an action on the host Activity. Most actions launch a screen with startActivityForResult,
 * so results return to the host's onActivityResult under the request code given here. Two actions
 * first copy the application's own chatee into its selected chatee, and joining a group is gated
 * on the application's network flag. setupHandlers must run first, because it stores the dialog
 * that onClick cancels and wires only the buttons present in the layout.
 */
package tr.com.elrelix.tools.drawer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.AddChatGroupActivity;
import tr.com.elrelix.etkinlik.ChatGroupsAndChatsActivity;
import tr.com.elrelix.etkinlik.ChateeProfileActivity;
import tr.com.elrelix.etkinlik.ChateeSettingsActivity;
import tr.com.elrelix.etkinlik.JoinToFeedGroupActivity;
import tr.com.elrelix.etkinlik.StartOneOnOneSessionActivity;
import tr.com.zalviro.R;

public class OverlayDrawerMenuHandler implements DrawerMenuHandler, View.OnClickListener {

    private AlchemyApplication alchemy;
    private Activity baseActivity;
    private Dialog overlayDrawerDialog;

    public OverlayDrawerMenuHandler(final AlchemyApplication alchemy,
            final Activity baseActivity) {
        this.alchemy = alchemy;
        this.baseActivity = baseActivity;
    }

    public void onItemClick(final View view) {
        switch(view.getId()) {
        case R.id.drawerButtonAddGroup:
            // The add-group result comes back to baseActivity under ChatGroupsAndChatsActivity's
            // request code, whatever Activity type the host actually is.
            baseActivity.startActivityForResult(new Intent(baseActivity,
                    AddChatGroupActivity.class), ChatGroupsAndChatsActivity.REQUEST_CODE_ADD_GROUP);
            break;
        case R.id.drawerButtonStartBulkMessage:
            break;
        case R.id.drawerButtonStartChateeWeb:
            break;
        case R.id.drawerButtonStartNewConversation:
            baseActivity.startActivityForResult(new Intent(baseActivity,
                    StartOneOnOneSessionActivity.class),
                    StartOneOnOneSessionActivity.REQUEST_CODE_NEW_ONE_ON_ONE_SESSION);
            // Called right after starting the Activity, so the new screen fades in and the old one
            // fades out instead of using the default transition.
            baseActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            break;
        case R.id.drawerButtonFilterStarredMessages:
            break;
        case R.id.drawerButtonShowStatus:
            // The selected chatee is set to the application's own chatee before the launch,
            // replacing any chatee selected earlier.
            alchemy.setSelectedChatee(alchemy.getChatee());
            baseActivity.startActivityForResult(new Intent(baseActivity,
                    ChateeProfileActivity.class),
                    ChateeProfileActivity.REQUEST_CODE_SHOW_CHATEE_PROFILE);
            break;
        case R.id.drawerButtonSettings:
            // Same selected-chatee update as the status item, made before the settings screen
            // starts.
            alchemy.setSelectedChatee(alchemy.getChatee());
            baseActivity.startActivityForResult(new Intent(baseActivity,
                    ChateeSettingsActivity.class), ChateeSettingsActivity.REQUEST_CODE_SHOW_SETTINGS);
            break;
        case R.id.drawerButtonJoinToGroup:
            // Without a connection no screen is started; the application shows its
            // network-unavailable dialog instead.
            if (alchemy.getExistsNetworkConn()) {
                baseActivity.startActivityForResult(new Intent(baseActivity,
                        JoinToFeedGroupActivity.class), JoinToFeedGroupActivity.REQUEST_CODE_JOIN_TO_GROUP);
                baseActivity.overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
            } else {
                alchemy.showNetworkUnavailableMessageDialog();
            }
            break;
        default:
            break;
        }
    }

    public void onClick(final View view) {
        // Cancelling before dispatch closes the drawer before any new screen or dialog opens; the
        // field is set in setupHandlers, which is also where these listeners are attached.
        overlayDrawerDialog.cancel();
        onItemClick(view);
    }

    @Override
    public void setupHandlers(final Dialog overlayDrawer) {
        overlayDrawerDialog = overlayDrawer;

        // Each lookup may return null when the layout lacks that id; such buttons are skipped and
        // get no listener.
        final Button addGroupButton = (Button) overlayDrawer.findViewById(R.id.drawerButtonAddGroup);
        if (addGroupButton != null) {
            addGroupButton.setOnClickListener(this);
        }
        final Button startNewConversationButton = (Button) overlayDrawer
                .findViewById(R.id.drawerButtonStartNewConversation);
        if (startNewConversationButton != null) {
            startNewConversationButton.setOnClickListener(this);
        }
        final Button joinToGroupButton = (Button) overlayDrawer
                .findViewById(R.id.drawerButtonJoinToGroup);
        if (joinToGroupButton != null) {
            joinToGroupButton.setOnClickListener(this);
        }
        final Button startBulkMessageButton = (Button) overlayDrawer
                .findViewById(R.id.drawerButtonStartBulkMessage);
        if (startBulkMessageButton != null) {
            startBulkMessageButton.setOnClickListener(this);
        }
        final Button startChateeWebButton = (Button) overlayDrawer
                .findViewById(R.id.drawerButtonStartChateeWeb);
        if (startChateeWebButton != null) {
            startChateeWebButton.setOnClickListener(this);
        }
        final Button filterStarredMessagesButton = (Button) overlayDrawer
                .findViewById(R.id.drawerButtonFilterStarredMessages);
        if (filterStarredMessagesButton != null) {
            filterStarredMessagesButton.setOnClickListener(this);
        }
        final Button showStatusButton = (Button) overlayDrawer.findViewById(R.id.drawerButtonShowStatus);
        if (showStatusButton != null) {
            showStatusButton.setOnClickListener(this);
        }

        final Button settingsButton = (Button) overlayDrawer.findViewById(R.id.drawerButtonSettings);
        if (settingsButton != null) {
            settingsButton.setOnClickListener(this);
        }
    }

    @Override
    public void onShow(View view) {
    }

    @Override
    public void onHide(View view) {
    }
}
