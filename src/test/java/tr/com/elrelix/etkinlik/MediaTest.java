package tr.com.elrelix.etkinlik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.elrelix.etkinlik.AttachmentTest.app;
import static tr.com.elrelix.etkinlik.AttachmentTest.until;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tr.com.elrelix.ServerRule;
import tr.com.elrelix.etkinlik.disk.ShowPreviewAndEditMessageTextActivity;
import tr.com.elrelix.etkinlik.disk.UploaderActivity;
import tr.com.elrelix.tools.image.FileCache;
import tr.com.zalviro.R;

/** Media screens (J23, J27, J29, J52, J70) against the server stand-in; the host parts are AttachmentTest's. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void j27TheUploaderShowsThumbnailsEditsCaptionsRemovesAddsAndSendsNow() throws Exception {
        ProfileTest.loggedIn(rule, "12015550123", "2015550123");
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UploaderActivity uploader = AttachmentTest.uploader(UploaderActivity.REQUEST_CODE_CHOOSE_FILE);
        Intent picker = shadowOf(uploader).getNextStartedActivity();
        shadowOf(uploader).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(AttachmentTest.Documents.add("deniz.png", "image/png", png())));
        until(() -> app().getListFiles().size() == 1);
        // the thumbnail, made in the background, shows in the row
        String name = (String) app().getListFiles().get(0).get(UploaderActivity.Asset.KEY_NAME);
        File thumb = new File(FileCache.getDiskCacheDir(app(), "preview-and-thumbs"), (app().getFileHostRoot() + name).hashCode() + "_thumb.png");
        until(() -> thumb.length() > 0);
        ListView list = uploader.findViewById(R.id.listViewUploader);
        until(() -> {
            ImageView row = list.getAdapter().getView(0, null, list).findViewById(R.id.list_item_upload_thumb);
            return row.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) row.getDrawable()).getBitmap().getHeight() == 32;
        });

        // tap the row: the caption, confirmed, is the asset's message text
        shadowOf(list).performItemClick(0);
        ShowPreviewAndEditMessageTextActivity preview = preview(uploader);
        ((EditText) preview.findViewById(R.id.editTextPreviewComment)).setText("Deniz kenarı");
        preview.onClickConfirm(null);
        shadowOf(uploader).receiveResult(shadowOf(uploader).getNextStartedActivity(), shadowOf(preview).getResultCode(), null);
        assertEquals("Deniz kenarı", app().getListFiles().get(0).get(UploaderActivity.Asset.KEY_MESSAGE_TEXT));

        // add more, then remove the first
        uploader.onClickSelectFile(null);
        shadowOf(uploader).receiveResult(shadowOf(uploader).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(AttachmentTest.Documents.add("not.pdf", "application/pdf", AttachmentTest.bytes(2000))));
        until(() -> app().getListFiles().size() == 2);
        shadowOf(list).populateItems();
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        ((ViewGroup) ((ViewGroup) row.getChildAt(row.getChildCount() - 1)).getChildAt(0)).getChildAt(0).performClick();
        assertEquals(1, app().getListFiles().size());
        assertEquals("not.pdf", app().getListFiles().get(0).get(UploaderActivity.Asset.KEY_ORIGINAL_FILE_NAME));

        // "send now" from the preview completes the Uploader
        shadowOf(list).performItemClick(0);
        preview = preview(uploader);
        ((EditText) preview.findViewById(R.id.editTextPreviewComment)).setText("Teklif");
        preview.onClickEditComplete(null);
        shadowOf(uploader).receiveResult(shadowOf(uploader).getNextStartedActivity(), shadowOf(preview).getResultCode(), null);
        assertEquals("Teklif", app().getListFiles().get(0).get(UploaderActivity.Asset.KEY_MESSAGE_TEXT));
        assertTrue(uploader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(uploader).getResultCode());
    }

    static ShowPreviewAndEditMessageTextActivity preview(UploaderActivity uploader) {
        Intent in = shadowOf(uploader).peekNextStartedActivity();
        assertNotNull(in);
        return Robolectric.buildActivity(ShowPreviewAndEditMessageTextActivity.class, in).setup().get();
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
