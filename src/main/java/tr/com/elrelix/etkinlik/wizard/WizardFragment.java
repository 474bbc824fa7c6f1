/*
 * Supplies one wizard page, choosing its layout from the position the pager adapter puts in the
 * arguments bundle. setArguments stores that position before onCreateView inflates the matching
 * layout.
 */
package tr.com.elrelix.etkinlik.wizard;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tr.com.zalviro.R;

public class WizardFragment extends Fragment {

    public static final String KEY_POSITION = "position";
    /**
     * Page index read from the arguments; stays 0 if the key is absent.
     */
    int wizard_page_position;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        if (args.containsKey(KEY_POSITION)) {
            wizard_page_position = args.getInt(KEY_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This default also serves any position outside 0 to 3.
        int resourceId = R.layout.wizard_phone_bottom_screen;

        switch (wizard_page_position) {
            case 0:
                resourceId = R.layout.wizard_phone_bottom_screen;
                break;
            case 1:
                resourceId = R.layout.wizard_phone_top_screen;
                break;
            case 2:
                resourceId = R.layout.wizard_phone_bottom_screen_2;
                break;

            case 3:
                resourceId = R.layout.wizard_phone_top_screen_2;
                break;
        }

        // Passing false leaves attaching the view to the pager.
        return inflater.inflate(resourceId, container, false);
    }
}
