package tr.com.elrelix.etkinlik;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.etkinlik.service.UpdaterService;
import tr.com.zalviro.R;

/**
 * Shows the updater service's test messages in a list and lets the user send a heartbeat through
 * that service. Both paths get the service from the application object and show a toast when it is
 * null; only the list screen then closes.
 */
public class ShowCurrentLogsActivity extends AlchemyBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_current_logs_screen);
				
		ListView listViewCurrentLogs = (ListView) findViewById(R.id.listViewCurrentLogs);
		final UpdaterService updaterService = alchemy.getUpdaterService();
		if (updaterService != null) {
			// The adapter wraps this list directly and renders each element as one row, in the row
			// layout's text view.
			List listTestMessages = updaterService.getListTestMessages();
			listViewCurrentLogs.setAdapter(new ArrayAdapter(this, R.layout.row_log, R.id.textViewRowLogText, listTestMessages));
		} else {
			Toast.makeText(this, "Updater Service is NULL!", Toast.LENGTH_LONG).show();
			finish();
		}
		
	}
	
	public void onClickSendHeartBeat(View v) {
		final UpdaterService updaterService = alchemy.getUpdaterService();
		if (updaterService != null) {
			// sendHeartBeat runs in doInBackground so it stays off the main thread; the task
			// returns nothing and has no completion callback.
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... arg0) {
					updaterService.sendHeartBeat();
					return null;
				}	
			};
			task.execute();
		} else {
			Toast.makeText(this, "Updater Service is NULL!", Toast.LENGTH_LONG).show();
		}
	}
	
}
