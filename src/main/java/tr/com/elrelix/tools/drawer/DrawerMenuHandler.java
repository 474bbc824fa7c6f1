/*
 * Lets a dialog-based drawer menu wire its buttons and react to shows, clicks and hides.
 */
package tr.com.elrelix.tools.drawer;

import android.app.Dialog;
import android.view.View;

public interface DrawerMenuHandler {

	void setupHandlers(Dialog drawerDialog);

	void onShow(View parent);

	void onItemClick(View view);

	void onHide(View parent);
}
