/*
 * Builds a RangeSeekBar in code over the range 15 to 90, with 20 and 88 preselected as the minimum
 * and maximum, and adds it to the layout's placeholder.
 */
package tr.com.elrelix.etkinlik;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import tr.com.zalviro.R;

public class RangeTestActivity extends Activity {
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.range_test_screen);
        RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(this);
        seekBar.setRangeValues(15, 90);
        seekBar.setSelectedMinValue(20);
        seekBar.setSelectedMaxValue(88);
        LinearLayout layout = (LinearLayout) findViewById(R.id.seekbar_placeholder);
        layout.addView(seekBar);
    }
}
