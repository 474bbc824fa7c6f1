/*
 * Wires a group-profile overlay drawer by walking its view tree from drawerRootView and making
 * this object the click listener of every Button found, whatever its id. A click cancels the
 * drawer and then dispatches on the id. Only the exit-group button has an action, which asks the
 * host GroupProfileActivity to leave the group.
 */
package tr.com.elrelix.tools.drawer;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.GroupProfileActivity;
import tr.com.zalviro.R;

public class OverlayGroupProfileDrawerMenuHandler implements DrawerMenuHandler, View.OnClickListener {

    private AlchemyApplication alchemy;
    private Activity baseActivity;
    private Dialog overlayDrawerDialog;

    public OverlayGroupProfileDrawerMenuHandler(final AlchemyApplication alchemy,
            final Activity baseActivity) {
        this.alchemy = alchemy;
        this.baseActivity = baseActivity;
    }

    public void onItemClick(final View view) {
        switch(view.getId()) {
        case R.id.drawerButtonExitGroup:
            // null is passed as the view argument; when the host is some other Activity type the
            // leave is skipped.
            if (baseActivity instanceof GroupProfileActivity) {
                ((GroupProfileActivity) baseActivity).onClickGroupProfileLeaveChatGroup(null);
            }
            break;
        default:
            break;
        }
    }

    public void onClick(final View view) {
        overlayDrawerDialog.cancel();
        onItemClick(view);
    }

    @Override
    public void setupHandlers(final Dialog overlayDrawer) {
        overlayDrawerDialog = overlayDrawer;
        // If the root id is missing the lookup yields null, which fails both instanceof checks in
        // the walk, so no listener is attached at all.
        final View drawerRoot = overlayDrawer.findViewById(R.id.drawerRootView);
        findButtonsAndSetOnClickHandlers(drawerRoot);
    }

    // Recursively attaches this handler to every button under the given view
    private void findButtonsAndSetOnClickHandlers(View container) {
        if (container instanceof Button) {
            container.setOnClickListener(this);
        } else if (container instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) container;
            int childViewCount = viewGroup.getChildCount();
            for (int i = 0; i < childViewCount; i++) {
                findButtonsAndSetOnClickHandlers(viewGroup.getChildAt(i));
            }
        }
    }

    @Override
    public void onShow(View view) {
    }

    @Override
    public void onHide(View view) {
    }
}
