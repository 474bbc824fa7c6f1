/*
 * Handles the overlay drawer of a relation conversation screen. setupHandlers stores the dialog
 * and registers this object on each drawer button the layout contains; a click cancels the drawer
 * and onItemClick dispatches on the view id. The actions that do something all call into the host,
 * and only when it is a RelationConversationActivity: show the profile, start a video conference,
 * request the conversation list, or clean the conversation for the application's current chat
 * session id. Under any other host those buttons just close the drawer.
 */
package tr.com.elrelix.tools.drawer;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.RelationConversationActivity;
import tr.com.zalviro.R;

public class OverlayRelationConversationDrawerMenuHandler implements DrawerMenuHandler,
        View.OnClickListener {

    private AlchemyApplication alchemy;
    private Activity baseActivity;
    private Dialog overlayDrawerDialog;

    public OverlayRelationConversationDrawerMenuHandler(final AlchemyApplication alchemy,
            final Activity baseActivity) {
        this.alchemy = alchemy;
        this.baseActivity = baseActivity;
    }

    public void onItemClick(final View view) {
        switch(view.getId()) {
        case R.id.drawerButtonGroupInfo:
            // Every host call sits behind an instanceof check because the handler holds
            // baseActivity only as a plain Activity.
            if (baseActivity instanceof RelationConversationActivity) {
                ((RelationConversationActivity) baseActivity).onViewProfile();
            }
            break;
        case R.id.drawerButtonStartVideoConference:
            // The video-conference method takes a view argument; null is passed for it.
            if (baseActivity instanceof RelationConversationActivity) {
                ((RelationConversationActivity) baseActivity).onClickGroupProfileStartVideoConference(null);
            }
            break;
        case R.id.drawerButtonGroupMedia:
            break;
        case R.id.drawerButtonFind:
            break;
        case R.id.drawerButtonGetOldConversation:
            if (baseActivity instanceof RelationConversationActivity) {
                ((RelationConversationActivity) baseActivity).requestGetListRelationConversation();
            }

            break;
        case R.id.drawerButtonSilence:
            break;
        case R.id.drawerButtonChangeBackground:
            break;
        case R.id.drawerButtonCleanConversation:
            // The session id is read from the application object at click time, so it is whichever
            // chat session the application holds then, not one captured when the drawer was set
            // up.
            if (baseActivity instanceof RelationConversationActivity) {
                ((RelationConversationActivity) baseActivity)
                        .cleanConversation(alchemy.getChatSessionId());
            }

            break;
        case R.id.drawerButtonSendConversation:
            break;
        default:
            break;
        }
    }

    public void onClick(final View view) {
        // Cancels first, then dispatches; overlayDrawerDialog is assigned in setupHandlers before
        // any listener is attached, so it is set whenever this runs.
        overlayDrawerDialog.cancel();
        onItemClick(view);
    }

    @Override
    public void setupHandlers(final Dialog overlayDrawer) {
        overlayDrawerDialog = overlayDrawer;

        // A null result means the layout has no such button; it is skipped, and every lookup below
        // follows the same pattern.
        final Button groupInfoButton = (Button) overlayDrawer.findViewById(R.id.drawerButtonGroupInfo);
        if (groupInfoButton != null) {
            groupInfoButton.setOnClickListener(this);
        }

        final Button startVideoConferenceButton = (Button) overlayDrawer
                .findViewById(R.id.drawerButtonStartVideoConference);
        if (startVideoConferenceButton != null) {
            startVideoConferenceButton.setOnClickListener(this);
        }

        final Button groupMediaButton = (Button) overlayDrawer.findViewById(R.id.drawerButtonGroupMedia);
        if (groupMediaButton != null) {
            groupMediaButton.setOnClickListener(this);
        }

        final Button findButton = (Button) overlayDrawer.findViewById(R.id.drawerButtonFind);
        if (findButton != null) {
            findButton.setOnClickListener(this);
        }

        final Button getOldConversationButton = (Button) overlayDrawer
                .findViewById(R.id.drawerButtonGetOldConversation);
        if (getOldConversationButton != null) {
            getOldConversationButton.setOnClickListener(this);
        }

        final Button silenceButton = (Button) overlayDrawer.findViewById(R.id.drawerButtonSilence);
        if (silenceButton != null) {
            silenceButton.setOnClickListener(this);
        }

        final Button changeBackgrondButton = (Button) overlayDrawer
                .findViewById(R.id.drawerButtonChangeBackground);
        if (changeBackgrondButton != null) {
            changeBackgrondButton.setOnClickListener(this);
        }

        final Button cleanConversationButton = (Button) overlayDrawer
                .findViewById(R.id.drawerButtonCleanConversation);
        if (cleanConversationButton != null) {
            cleanConversationButton.setOnClickListener(this);
        }

        final Button sendConversationButton = (Button) overlayDrawer
                .findViewById(R.id.drawerButtonSendConversation);
        if (sendConversationButton != null) {
            sendConversationButton.setOnClickListener(this);
        }
    }

    @Override
    public void onShow(View view) {
    }

    @Override
    public void onHide(View view) {
    }
}
