/*
 * Controls the attachment drawer dialog. setupHandlers binds the dialog's six buttons to this
 * listener, and a click closes the dialog and starts the matching pick. Each pick first stores a
 * MIME filter on the application object and then opens UploaderActivity for a result, so the type
 * chosen here is already in place when the uploader runs. setupHandlers must run before any click,
 * because onClick cancels the stored dialog.
 */
package tr.com.elrelix.tools.drawer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.disk.UploaderActivity;
import tr.com.zalviro.R;

public class AttachmentDrawerMenuHandler implements DrawerMenuHandler, View.OnClickListener {

	private AlchemyApplication alchemy;
	private Activity baseActivity;
	/**
	 * Set in setupHandlers and cancelled in onClick before the click is acted on.
	 */
	private Dialog attachmentDrawerDialog;

	public AttachmentDrawerMenuHandler(AlchemyApplication alchemy, Activity baseActivity) {
		this.alchemy = alchemy;
		this.baseActivity = baseActivity;
	}

	/**
	 * Nothing happens when the drawer is shown or hidden.
	 */
	@Override
	public void onShow(View parent) {

	}

	@Override
	public void onHide(View parent) {

	}

	@Override
	public void onItemClick(View view) {

		switch (view.getId()) {

		// The location button only shows a toast and starts no activity.
		case R.id.attachmentDrawerButtonLocation:
			Toast.makeText(baseActivity, R.string.general_old_version, Toast.LENGTH_LONG).show();
			break;
		case R.id.attachmentDrawerButtonImage:
			// The filter is stored before UploaderActivity starts, so it is set by the time that
			// activity opens.
			alchemy.setAttachmentMimetype("application/vnd.alchemy.gallery");
			baseActivity.startActivityForResult(
					new Intent(baseActivity, UploaderActivity.class),
					UploaderActivity.REQUEST_CODE_CHOOSE_FILE
				);
			break;
		case R.id.attachmentDrawerButtonVideo:
			alchemy.setAttachmentMimetype("video/*");
			baseActivity.startActivityForResult(
					new Intent(baseActivity, UploaderActivity.class),
					UploaderActivity.REQUEST_CODE_CHOOSE_FILE
				);
			break;
		case R.id.attachmentDrawerButtonSound:
			alchemy.setAttachmentMimetype("audio/*");
			baseActivity.startActivityForResult(
					new Intent(baseActivity, UploaderActivity.class),
					UploaderActivity.REQUEST_CODE_CHOOSE_FILE
				);
			break;
		case R.id.attachmentDrawerButtonFile:
			alchemy.setAttachmentMimetype("*/*");
			baseActivity.startActivityForResult(
					new Intent(baseActivity, UploaderActivity.class),
					UploaderActivity.REQUEST_CODE_CHOOSE_FILE
				);
			break;
		// vCard picks use their own request code, so the result callback can tell them apart from
		// the other four file kinds, which all share REQUEST_CODE_CHOOSE_FILE.
		case R.id.attachmentDrawerButtonVcf:
			alchemy.setAttachmentMimetype("text/vcard");
			baseActivity.startActivityForResult(
					new Intent(
							baseActivity,
							UploaderActivity.class
					),
					UploaderActivity.REQUEST_CODE_CHOOSE_VCF);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {

		// The dialog is dismissed first, so the next screen or toast does not appear underneath
		// it.
		attachmentDrawerDialog.cancel();

		onItemClick(view);

	}

	@Override
	public void setupHandlers(Dialog attachmentDrawerDialog) {

		this.attachmentDrawerDialog = attachmentDrawerDialog;

		// Buttons missing from the dialog's layout are skipped, so one handler serves layouts that
		// leave some buttons out.
		Button buttonAction = (Button) attachmentDrawerDialog.findViewById(R.id.attachmentDrawerButtonImage);
		if (buttonAction != null) buttonAction.setOnClickListener(this);

		buttonAction = (Button) attachmentDrawerDialog.findViewById(R.id.attachmentDrawerButtonVideo);
		if (buttonAction != null) buttonAction.setOnClickListener(this);

		buttonAction = (Button) attachmentDrawerDialog.findViewById(R.id.attachmentDrawerButtonFile);
		if (buttonAction != null) buttonAction.setOnClickListener(this);

		buttonAction = (Button) attachmentDrawerDialog.findViewById(R.id.attachmentDrawerButtonSound);
		if (buttonAction != null) buttonAction.setOnClickListener(this);

		buttonAction = (Button) attachmentDrawerDialog.findViewById(R.id.attachmentDrawerButtonLocation);
		if (buttonAction != null) buttonAction.setOnClickListener(this);

		buttonAction = (Button) attachmentDrawerDialog.findViewById(R.id.attachmentDrawerButtonVcf);
		if (buttonAction != null) buttonAction.setOnClickListener(this);

	}
}
