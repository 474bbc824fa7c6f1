/*
 * Asks for a new group's name and keeps it on alchemy, then opens SelectMultipleChateeActivity for
 * a result. When that screen returns RESULT_OK, this screen also finishes with RESULT_OK. A
 * cancelled pick leaves it open.
 */
package tr.com.elrelix.etkinlik;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.zalviro.R;

public class AddChatGroupActivity extends AlchemyBaseActivity {

	EditText editTextGroupName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.add_chat_group);
		editTextGroupName = (EditText) findViewById(R.id.editText);
	}
	
	public void onClickAddChatGroupBack(View view) {
		// Clears the name stored by onClickAddChatGroupNext so it does not outlive the cancelled
		// flow.
		alchemy.setCurrentGroupName(null);
		finish();
	}

	public void onClickAddChatGroupNext(View view) {
		String groupName = editTextGroupName.getText().toString();
		// Only an empty string is refused. A name of only spaces passes.
		if(groupName.isEmpty()){
			Toast.makeText(AddChatGroupActivity.this, getString(R.string.add_chat_group_user_forget_group_name), Toast.LENGTH_SHORT).show();
			return;
		}
		alchemy.setCurrentGroupName(groupName);
		Intent intent = new Intent(this, SelectMultipleChateeActivity.class);
		
		startActivityForResult(intent, SelectMultipleChateeActivity.REQUEST_CODE_SELECT_MULTIPLE_CHATEE_TO_GROUP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Other request codes and non-OK results are ignored, so the user stays here and can edit
		// the name.
		if(resultCode==RESULT_OK && requestCode == SelectMultipleChateeActivity.REQUEST_CODE_SELECT_MULTIPLE_CHATEE_TO_GROUP){
			setResult(RESULT_OK);
			finish();
		}
	}
	
	public void onBack(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
}
