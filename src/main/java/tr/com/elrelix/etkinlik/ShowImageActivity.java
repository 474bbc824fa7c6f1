package tr.com.elrelix.etkinlik;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.zalviro.R;

/**
 * Shows one image file full screen with an optional title bar and message, and shares a copy of
 * it. onCreate reads the URI, title, message and file extension from the intent extras. Tapping
 * the image flips isOverlayShowing, which shows or hides the title bar and message. Sharing copies
 * the file into a temporary file, exposes that copy through a FileProvider content URI and hands
 * it to a chooser.
 */
public class ShowImageActivity extends AlchemyBaseActivity {

    /**
     * Keys of the intent extras read in onCreate; the extension extra becomes the suffix of the
     * shared temporary copy.
     */
    public static final String KEY_IMAGE_URI = "uri";
    public static final String KEY_IMAGE_MESSAGE = "message";
    public static final String KEY_IMAGE_TITLE = "title";
    public static final String KEY_IMAGE_FILE_EXTENSION = "extension";
    /**
     * Starts true to match the overlays being visible after onCreate; the click listener reads it
     * to decide whether the next tap hides or shows them.
     */
    private boolean isOverlayShowing = true;
    private Uri uri;
    private String message;
    private String title;
    private String fileExtension;
    private PhotoView imageView;
    private TextView textViewMessage;
    private TextView textViewTitle;
    private LinearLayout linearLayoutTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_image);

        uri = Uri.parse(getIntent().getExtras().getString(KEY_IMAGE_URI));
        message = getIntent().getExtras().getString(KEY_IMAGE_MESSAGE);
        title = getIntent().getExtras().getString(KEY_IMAGE_TITLE);
        fileExtension = getIntent().getExtras().getString(KEY_IMAGE_FILE_EXTENSION);
        imageView = (PhotoView) findViewById(R.id.imageView);
        textViewMessage = (TextView) findViewById(R.id.textViewMessage);
        textViewTitle = (TextView) findViewById(R.id.textViewDisplayName);
        linearLayoutTitle = (LinearLayout) findViewById(R.id.linearLayoutTitle);

        textViewTitle.setText(title);
        imageView.setImageURI(uri);
        // The message view is made visible only for a non-empty message, while the title text is
        // set even when it is null or empty.
        if (message != null && !message.isEmpty()) {
            textViewMessage.setVisibility(View.VISIBLE);
            textViewMessage.setText(message);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isOverlayShowing) {
                    hideOverlays();
                } else {
                    showOverlays();
                }
            }
        });
    }

    public void onClickShare(View v) {
        try {
            // The authority is the package name plus ".fileprovider", so it must match the
            // provider declared for this app; the shared URI points to the temporary copy, not to
            // the original file.
            Uri tempUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", createCopy(uri));
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_STREAM, tempUri);
            // The MIME type is always image/jpeg, whatever the file extension is.
            sendIntent.setType("image/jpeg");
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_image)));
        } catch (IOException e) {
            Toast toastBody = alchemy.getToastBody(this, Toast.LENGTH_SHORT);
            toastBody.setText(R.string.general_file_not_found);
            toastBody.show();
        }
    }

    private void showOverlays() {
        isOverlayShowing = true;
        // Unlike hideOverlays, each overlay comes back only if it has non-empty text, so an image
        // without a title never shows the title bar again.
        if (message != null && !message.isEmpty()) {
            textViewMessage.setText(message);
            textViewMessage.setVisibility(View.VISIBLE);
        }
        if (title != null && !title.isEmpty()) {
            linearLayoutTitle.setVisibility(View.VISIBLE);
        }
    }

    private void hideOverlays() {
        isOverlayShowing = false;
        textViewMessage.setVisibility(View.GONE);
        linearLayoutTitle.setVisibility(View.GONE);
    }

    public void onClickBack(View v) {
        onBackPressed();
    }

    private void createJpeg() throws IOException {
        Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(new File(uri.getPath())));
        File file = new File(uri.getPath() + ".jpeg");
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        fileOutputStream.flush();
        fileOutputStream.close();
    }

    /**
     * Opens the file at the URI's path, so the URI must refer to a local file. Both streams are in
     * nested try/finally blocks and are closed even when the copy throws. File.createTempFile
     * takes "share" as prefix and the extension as suffix; a null extension gives the default
     * ".tmp" suffix.
     */
    private File createCopy(Uri uri) throws IOException {
        InputStream inputStream = new FileInputStream(new File(uri.getPath()));
        try {
            File file = File.createTempFile("share", fileExtension);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                new StreamUtils().writeToOutputStream(inputStream, fileOutputStream);
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }
            return file;
        } finally {
            inputStream.close();
        }
    }

}
