/*
 * Closes a contacts overlay drawer and acts on the button that was tapped in it. setupHandlers
 * stores the dialog and makes this object the click listener of each drawer button it finds.
 * onClick then cancels that stored dialog before onItemClick dispatches on the view id to open the
 * contacts app, ask the host screen to refresh its contacts, or open the help page. The host
 * Activity given to the constructor launches every Intent.
 */
package tr.com.elrelix.tools.drawer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.StartOneOnOneSessionActivity;
import tr.com.zalviro.R;

public class OverlayContactsDrawerMenuHandler implements DrawerMenuHandler, View.OnClickListener {

    private AlchemyApplication alchemy;
    private Activity baseActivity;
    private Dialog overlayDrawerDialog;

    public OverlayContactsDrawerMenuHandler(final AlchemyApplication alchemy,
            final Activity baseActivity) {
        this.alchemy = alchemy;
        this.baseActivity = baseActivity;
    }

    public void onItemClick(final View view) {
        switch(view.getId()) {
        case R.id.drawerButtonOpenPhoneBook:
            // ACTION_VIEW on the contacts content URI lets the system choose the app that shows
            // the device contact list.
            Intent intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
            baseActivity.startActivity(intent);
            break;
        case R.id.drawerButtonRefresh:
            // The refresh method exists only on StartOneOnOneSessionActivity, so under any other
            // host this button does nothing beyond closing the drawer.
            if (baseActivity instanceof StartOneOnOneSessionActivity) {
                ((StartOneOnOneSessionActivity) baseActivity).requestRefreshContacts();
            }

            break;
        case R.id.drawerButtonHelp:
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            // The help address comes from the application object and is parsed as-is into the
            // Intent data.
            browserIntent.setData(Uri.parse(alchemy.getHelpLink()));
            baseActivity.startActivity(browserIntent);
            break;
        default:
            break;
        }
    }

    public void onClick(final View view) {
        // overlayDrawerDialog is non-null here because the listeners are attached only after
        // setupHandlers has stored the dialog.
        overlayDrawerDialog.cancel();
        onItemClick(view);
    }

    @Override
    public void setupHandlers(final Dialog overlayDrawer) {
        overlayDrawerDialog = overlayDrawer;

        final Button inviteFriend = (Button) overlayDrawer
                .findViewById(R.id.drawerButtonInviteFriend);
        // Buttons missing from the inflated layout are skipped, so one handler fits layouts that
        // carry only some of these ids.
        if (inviteFriend != null) {
            inviteFriend.setOnClickListener(this);
        }
        final Button openPhoneBook = (Button) overlayDrawer
                .findViewById(R.id.drawerButtonOpenPhoneBook);
        if (openPhoneBook != null) {
            openPhoneBook.setOnClickListener(this);
        }
        final Button refresh = (Button) overlayDrawer.findViewById(R.id.drawerButtonRefresh);
        if (refresh != null) {
            refresh.setOnClickListener(this);
        }
        final Button help = (Button) overlayDrawer.findViewById(R.id.drawerButtonHelp);
        if (help != null) {
            help.setOnClickListener(this);
        }
    }

    @Override
    public void onShow(View view) {
    }

    @Override
    public void onHide(View view) {
    }
}
