/*
 * Runs a four-page onboarding pager that unlocks pages one at a time. A 25 ms timer is posted to
 * the main thread and fills the progress bar while the user stays on the furthest unlocked page.
 * After 3000 ms it raises maxAllowedPageIndex. Swipes, buttons, indicator taps and the back key
 * all change pages through the pager. The pager's listener bounces selections past the unlocked
 * limit and otherwise calls setCurrentPageIndex, which redraws buttons and indicators from the two
 * shared indexes. Setup data loading starts once contact permission and the application state
 * allow it, and stopWizard and startWizard hide or restore navigation.
 */
package tr.com.elrelix.etkinlik.wizard;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.LoginActivity;
import tr.com.elrelix.etkinlik.helper.DoSetupDataHandler;
import tr.com.elrelix.etkinlik.helper.TypeApplicationState;
import tr.com.zalviro.R;

public class WizardActivity extends FragmentActivity {

    /**
     * Derived from the hash of a fixed string, so the value is the same on every run.
     */
    public static final int REQUEST_CODE_LOAD_DATA = Math.abs((LoginActivity.class.getSimpleName() + ".REQUEST_CODE_LOAD_DATA").hashCode());
    /**
     * Shared by the runtime permission request and the settings-screen launch, so both replies
     * lead back to tryLoadData.
     */
    public static final int REQUEST_CODE_PERMISSION_CONTACT = 12041;

    public static final String TAG = "WizardActivity";
    /**
     * Milliseconds the user must stay on the furthest unlocked page before the next one unlocks;
     * at 25 ms per tick that is 120 ticks.
     */
    private final static int WIZARD_DELAY_TOTAL = 3000;
    private static final int WIZARD_PAGES_COUNT = 4;
    /**
     * Timer period in milliseconds, and also the amount added to timerValue on each tick.
     */
    private static final int PRECISION_TIMER = 25;

    private AlchemyApplication alchemy;

    /**
     * Page currently shown, or -1 after stopWizard.
     */
    private int currentPageIndex = 0;
    /**
     * Highest page the user may reach. It reaches WIZARD_PAGES_COUNT (4, one past the last index)
     * once the last page has been shown long enough, which onClickNext treats as done; stopWizard
     * sets it to -2 so no page counts as allowed.
     */
    private int maxAllowedPageIndex = 0;
    /**
     * Milliseconds spent on the current frontier page; reset to 0 each time a page unlocks.
     */
    private int timerValue = 0;
    private Timer wizardTimer;
    private float firstLocation, lastLocation;

    private Button nextButton, backButton;
    private ProgressBar progressBar;
    private WizardViewPager viewPager;
    private ImageView indicator1, indicator2, indicator3, indicator4;
    private ImageView[] indicators;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_activity);

        // The application object holds state shared across screens: network status, the setup
        // executor and the application state.
        alchemy = (AlchemyApplication) getApplicationContext();
        // Tries to start the background setup load at once; this may also bring up a permission
        // prompt.
        loadData();

        // The array mirrors indicator1 to indicator4 in page order, so loops and onClickIndicator
        // can map an index to its view.
        indicators = new ImageView[WIZARD_PAGES_COUNT];

        indicator1 = (ImageView) findViewById(R.id.indicator1);
        indicator2 = (ImageView) findViewById(R.id.indicator2);
        indicator3 = (ImageView) findViewById(R.id.indicator3);
        indicator4 = (ImageView) findViewById(R.id.indicator4);

        indicators[0] = (ImageView) findViewById(R.id.indicator1);
        indicators[1] = (ImageView) findViewById(R.id.indicator2);
        indicators[2] = (ImageView) findViewById(R.id.indicator3);
        indicators[3] = (ImageView) findViewById(R.id.indicator4);

        progressBar = (ProgressBar) findViewById(R.id.testProgressBar);

        backButton = (Button) findViewById(R.id.backButton);
        nextButton = (Button) findViewById(R.id.nextButton);
        backButton.setVisibility(View.GONE);

        viewPager = (WizardViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new ViewPagerAdapter(WizardActivity.this, getSupportFragmentManager()));
        // Every page change reaches this listener, which is how swipes and button presses update
        // currentPageIndex.
        viewPager.setOnPageChangeListener(new WizardPageChangeListener());

        // Draws the first state: next stays disabled until the first 3000 ms pass.
        setCurrentPageIndex(0);

        // Created on the main thread, so posted runnables run there; the TimerTask itself runs on
        // the Timer's background thread and only forwards the tick.
        final Handler mHandler = new Handler();
        final TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleTimer();
                    }
                });
            }
        };
        wizardTimer = new Timer();
        // First tick after 50 ms, then every 25 ms until onDestroy cancels the timer.
        wizardTimer.schedule(mTimerTask, 50, PRECISION_TIMER);

        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves every touch to the pager's own handling.
                return false;
            }
        });

        // Without a connection the wizard is stopped at once, hiding navigation and showing an
        // error toast.
        if (!alchemy.getExistsNetworkConn()) {
            stopWizard();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        alchemy.showNetworkUnavailableMessageDialogIfNeeded();

    }

    @Override
    protected void onDestroy() {
        // Cancelling ends the timer thread so no more ticks are posted after the activity is gone.
        if (wizardTimer != null) {
            wizardTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Indexes beyond the unlocked limit are ignored; after stopWizard, with the limit at -2, no
     * index passes.
     */
    private void setCurrentPageIndex(int index) {
        if (index <= maxAllowedPageIndex) {
            this.currentPageIndex = index;
            updateDisplay();
        }
    }

    /**
     * Wraps its work in runOnUiThread so background code can call it; the -1 check makes repeated
     * calls shut down and toast only once.
     */
    public void stopWizard() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentPageIndex != -1) {
                    // With current at -1 and max at -2, handleTimer matches neither branch, so the
                    // progress bar stops changing.
                    currentPageIndex = -1;
                    maxAllowedPageIndex = -2;
                    nextButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                    indicator1.setVisibility(View.GONE);
                    indicator2.setVisibility(View.GONE);
                    indicator3.setVisibility(View.GONE);
                    indicator4.setVisibility(View.GONE);

                    alchemy.shutDownSetupService();
                    Toast toastBody = alchemy.getToastBody(WizardActivity.this, Toast.LENGTH_LONG);
                    toastBody.setText(R.string.general_io_exception);
                    toastBody.show();
                }
            }
        });
    }

    /**
     * Resets both indexes to the first page and shows navigation again; next stays disabled and
     * grey until the timer unlocks page 1 and updateDisplay enables it.
     */
    public void startWizard() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentPageIndex = 0;
                maxAllowedPageIndex = 0;
                viewPager.setCurrentItem(0);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setEnabled(false);
                nextButton.setTextColor(Color.GRAY);
                indicator1.setVisibility(View.VISIBLE);
                indicator2.setVisibility(View.VISIBLE);
                indicator3.setVisibility(View.VISIBLE);
                indicator4.setVisibility(View.VISIBLE);
                loadData();
            }
        });
    }

    /**
     * Starts the setup task at most once. An executor already stored on the application blocks a
     * second start, and the task also waits for contact permission and for an application state at
     * or after ReadyUp_ContactSync in declaration order.
     */
    private void loadData() {
        if (alchemy.getExecutorServiceInstaller() == null) {
            // This check may itself show the rationale dialog or the system prompt, whose replies
            // call loadData again through tryLoadData.
            if (isPermissionsGranted(REQUEST_CODE_PERMISSION_CONTACT)) {
                if (alchemy.getApplicationState().ordinal() >= TypeApplicationState.ReadyUp_ContactSync.ordinal()) {
                    ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
                    cachedThreadPool.execute(new DoSetupDataHandler(this));
                    // Storing the executor on the application is what stops later calls from
                    // starting a second task.
                    alchemy.setExecutorServiceInstaller(cachedThreadPool);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // On the first page the key leaves the activity; on any other page it goes back one page.
        if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    /**
     * Maps the tapped view to its page by comparing ids. Locked pages are not blocked here:
     * onPageSelected bounces back one page at a time. For example, with max 1, a tap on the fourth
     * dot selects 3, then 2, then settles on 1.
     */
    public void onClickIndicator(View v) {
        for (int i = 0; i < indicators.length; i++) {
            if (v.getId() == indicators[i].getId()) {
                viewPager.setCurrentItem(i, true);
                return;
            }
        }
    }

    private void arrangeNavigationButtons(int currentPageIndex) {
        if (currentPageIndex == 0) {
            // INVISIBLE keeps the button's space in the layout, unlike the GONE set in onCreate.
            backButton.setVisibility(View.INVISIBLE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }

        if (currentPageIndex < WIZARD_PAGES_COUNT - 1) {
            nextButton.setText("İLERİ");
        } else {
            nextButton.setText("BİTTİ");
        }

        // Next is enabled unless this is the frontier page and its 3000 ms have not passed. For
        // example, on page 2 with max 2 and timerValue 1200 it is disabled.
        nextButton.setEnabled(true);
        if (timerValue < WIZARD_DELAY_TOTAL) {
            if (currentPageIndex == maxAllowedPageIndex) {//ready for next wizard page but wait
                nextButton.setEnabled(false);
            }
        }
    }

    private void setActiveIndicator(int currentPageIndex) {
        // A negative index, as after stopWizard, greys every dot. Otherwise the current page gets
        // the active image, other unlocked pages a second image, and locked pages the inactive
        // one.
        if (currentPageIndex < 0) {
            for (ImageView item : indicators) {
                item.setImageResource(R.drawable.wizard_indicator_inactive_layers);
            }
        } else {
            for (int index = 0; index < indicators.length; index++) {

                if (index == currentPageIndex) {
                    this.indicators[index].setImageResource(R.drawable.wizard_indicator_active);
                } else if (index <= maxAllowedPageIndex) {
                    this.indicators[index].setImageResource(R.drawable.wizard_indicator_active_layers);
                } else {
                    this.indicators[index].setImageResource(R.drawable.wizard_indicator_inactive_layers);
                }
            }
        }
    }

    public void onClickBack(View v) {
        // Only moves the pager; currentPageIndex follows when the listener sees the new selection.
        if (currentPageIndex > 0) {
            viewPager.setCurrentItem(currentPageIndex - 1);
        }
    }

    public void onClickNext(View v) {
        // Finishing needs the last page to have run its 3000 ms, which moves max to 4; before
        // that, a press on page 3 does nothing.
        if ((maxAllowedPageIndex == WIZARD_PAGES_COUNT) && (currentPageIndex == WIZARD_PAGES_COUNT - 1)) {
            setResult(RESULT_OK);
            finish();
        } else {
            // Advances only into an unlocked page; for example, on page 1 with max 1 a press is
            // ignored.
            if (currentPageIndex < maxAllowedPageIndex) {
                viewPager.setCurrentItem(currentPageIndex + 1);
            }
        }
    }

    private class WizardPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            // Only logs the scroll state; no logic depends on it.
            Log.d(TAG, "state: " + state);
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE: {
                    Log.d(TAG, "IDLE");
                    break;
                }
                case ViewPager.SCROLL_STATE_DRAGGING: {
                    Log.d(TAG, "DRAGGING");
                    break;
                }
                case ViewPager.SCROLL_STATE_SETTLING: {
                    Log.d(TAG, "SETTLING");
                    break;
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the left-hand page of the visible scroll. Once it lies past the unlocked
            // limit and the offset exceeds 6% of a page, touch is frozen until the next animated
            // scroll starts.
            if (maxAllowedPageIndex < position) {
                if (positionOffset > 0.06F) {
                    viewPager.preventScrollingMore();
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A selection past the limit is undone by selecting the previous page, which fires
            // this method again. The pager thus steps back until it reaches an allowed page, and
            // only that page reaches setCurrentPageIndex.
            if (maxAllowedPageIndex < position) {
                viewPager.setCurrentItem(position - 1, true);
            } else {
                setCurrentPageIndex(position);
            }
        }
    }


    /**
     * Runs on the main thread every 25 ms, and counts time only on the frontier page; for example,
     * timerValue 1500 gives 1500*100/3000 = 50 on the bar.
     */
    private void handleTimer() {
        if (maxAllowedPageIndex == currentPageIndex) {

            timerValue += PRECISION_TIMER;

            int val = (timerValue * 100) / WIZARD_DELAY_TOTAL;
            progressBar.setProgress(val);

            if (WIZARD_DELAY_TOTAL <= timerValue) {
                // Caps max at 4, the done state that onClickNext checks; each unlock restarts the
                // count for the next page.
                if (maxAllowedPageIndex < WIZARD_PAGES_COUNT) {
                    timerValue = 0;
                    maxAllowedPageIndex++;
                }
                // Redraws after an unlock so next becomes enabled and the new dot shows as
                // unlocked.
                updateDisplay();
            }
        } else {
            // On an earlier, already unlocked page the bar shows full; this check skips the
            // stopped state, where current is -1 and max is -2.
            if (currentPageIndex <= maxAllowedPageIndex) {
                progressBar.setProgress(100);
            }
        }
    }


    /**
     * Hands each position a new WizardFragment carrying that position; FragmentPagerAdapter calls
     * getItem only when the fragment manager does not already hold that page.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {

        private final Context ctx;

        private ViewPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            ctx = context;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putInt(WizardFragment.KEY_POSITION, position);

            WizardFragment fragment = new WizardFragment();
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public int getCount() {
            return WIZARD_PAGES_COUNT;
        }
    }


    private void updateDisplay() {
        arrangeNavigationButtons(currentPageIndex);
        setActiveIndicator(currentPageIndex);
    }

    /**
     * Returns true when either contact permission is granted. Otherwise it shows the rationale
     * dialog if the system says one is due, or else requests both permissions. It then returns
     * false, so the caller waits for the reply.
     */
    private boolean isPermissionsGranted(int requestCode) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                showPermissionDialog();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS}, requestCode);
            }
            return false;
        }
        return true;
    }

    private void showPermissionDialog() {
        // Builds a title-less dialog on a transparent window. Its settings button opens this app's
        // details screen for a result, so onActivityResult can recheck the permission.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.permission_dialog_screen);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView textViewMessage = (TextView) dialog.findViewById(R.id.textViewPermissionMessage);
        Button buttonSettings = (Button) dialog.findViewById(R.id.buttonSettings);
        Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
        ImageView imageViewIcon = (ImageView) dialog.findViewById(R.id.imageViewPermissionIcon);

        imageViewIcon.setImageResource(R.drawable.icon_contact);
        textViewMessage.setText(R.string.permission_contact_warning_text);

        if (!dialog.isShowing()) {
            dialog.show();
        }

        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + "tr.com.zalviro"));
                startActivityForResult(intent, REQUEST_CODE_PERMISSION_CONTACT);
                dialog.dismiss();
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // Cancelling only closes the dialog, and no request follows, so loading waits until
        // permission arrives by another route.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
    }

    private void tryLoadData(int requestCode, int value) {
        // Loads only for the contact request code with a granted result; anything else leaves the
        // setup task unstarted.
        if (requestCode == REQUEST_CODE_PERMISSION_CONTACT) {
            if (value == PackageManager.PERMISSION_GRANTED) {
                loadData();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array, as when the request is cancelled, is ignored; otherwise only the
        // first entry, the WRITE_CONTACTS result, is read.
        if (grantResults.length > 0) {
            tryLoadData(requestCode, grantResults[0]);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the settings screen: recheck, which may prompt again if permission is still
        // missing, then load.
        if (requestCode == REQUEST_CODE_PERMISSION_CONTACT) {
            if (isPermissionsGranted(REQUEST_CODE_PERMISSION_CONTACT)) {
                tryLoadData(REQUEST_CODE_PERMISSION_CONTACT, PackageManager.PERMISSION_GRANTED);
            }
        }
    }


}
