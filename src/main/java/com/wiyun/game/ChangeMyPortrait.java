/*
 * Lets the player pick a new portrait from the camera or from an image picker, previews it, and
 * uploads it as bytes. The camera path saves a photo to a time-named file on external storage
 * (request 2) and then passes that file to the same crop step (request 1) that the gallery button
 * starts directly. The crop result fills portraitBitmap, which the upload button converts and
 * hands to ApiService.uploadPortrait. The outcome arrives on the EventBus in onEvent, which shows
 * a toast and closes the screen either way. onDestroy unregisters from the bus and recycles the
 * bitmap.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.Event;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;

import java.io.File;

/**
 * 修改我的头像
 */
public class ChangeMyPortrait extends Activity implements View.OnClickListener, EventListener {
    private TextView hintView;
    private ImageView portraitView;
    private View progressPanel;
    private ViewGroup mainPanel;
    /**
     * The cropped image shown in the preview: null until a crop result decodes, checked before
     * upload, and recycled in onDestroy.
     */
    private Bitmap portraitBitmap;
    /**
     * File the camera writes into; set only by the camera button, and cleared, with the file
     * deleted, once a crop result is handled.
     */
    private Uri cameraImageUri;

    private void registerEventListener() {
        EventBus.getInstance().addListener(this);
    }

    private void initViews() {
        hintView = (TextView) findViewById(ResourceLookup.getId("wy_tv_hint"));
        portraitView = (ImageView) findViewById(ResourceLookup.getId("wy_iv_portrait"));
        progressPanel = findViewById(ResourceLookup.getId("wy_ll_progress_panel"));
        mainPanel = (ViewGroup) findViewById(ResourceLookup.getId("wy_ll_main_panel"));

        Button btn = (Button) findViewById(ResourceLookup.getId("wy_b_cancel"));
        btn.setOnClickListener(this);
        btn = (Button) findViewById(ResourceLookup.getId("wy_b_upload"));
        btn.setOnClickListener(this);
        ImageButton ibtn = (ImageButton) findViewById(ResourceLookup.getId("wy_ib_camera"));
        ibtn.setOnClickListener(this);
        ibtn = (ImageButton) findViewById(ResourceLookup.getId("wy_ib_images"));
        ibtn.setOnClickListener(this);
    }

    @Override
    public void onEvent(Event e) {
        // Only event type 18 is handled; both outcomes post a toast and finish to the UI thread,
        // failure using the event's message and success a resource string.
        switch (e.type) {
            case 18:
                if (e.failed) {
                    this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ChangeMyPortrait.this, (String) e.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ChangeMyPortrait.this, ResourceLookup.getString("wy_toast_portrait_updated"), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match the startActivityForResult calls in onClick: 2 for the camera, 1 for
        // the crop.
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // Once the photo is taken, the crop is started on the camera file with the
                    // same arguments the gallery path uses.
                    Intent intent = CommonUtils.createCropIntent(
                            256,
                            256,
                            1,
                            1,
                            cameraImageUri);
                    startActivityForResult(intent, 1);
                }
                break;
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    final Bundle extras = data.getExtras();
                    if (extras != null) {
                        // The crop may return the image inline under "data"; only when that is
                        // absent is a file path under "filePath" tried.
                        portraitBitmap = extras.getParcelable("data");
                        if (null == portraitBitmap) {
                            String filepath = extras.getString("filePath");
                            if (!TextUtils.isEmpty(filepath)) {
                                try {
                                    // An out-of-memory decode is swallowed and leaves
                                    // portraitBitmap null, so the preview keeps its earlier state;
                                    // the finally block deletes the temporary file whether or not
                                    // decoding worked.
                                    portraitBitmap = BitmapFactory.decodeFile(filepath);
                                } catch (OutOfMemoryError e) {
                                } finally {
                                    File file = new File(filepath);
                                    if (null != file) {
                                        file.delete();
                                    }
                                }
                            }
                        }
                        // The hint is hidden and the preview shown only when a bitmap was actually
                        // obtained.
                        if (portraitBitmap != null) {
                            hintView.setVisibility(View.INVISIBLE);
                            portraitView.setVisibility(View.VISIBLE);
                            portraitView.setImageBitmap(portraitBitmap);
                            portraitView.requestLayout();
                        }
                    }
                }

                // Cleanup camera output file, if set
                if (null != cameraImageUri) {
                    final File f = new File(cameraImageUri.getPath());
                    if (f.exists()) {
                        f.delete();
                    }
                    // Cleared so a later gallery crop, which never sets this field, does not try
                    // to delete an old camera file.
                    cameraImageUri = null;
                }
                break;
            default:
                // Request codes this screen does not use are passed to the default handling.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == ResourceLookup.getId("wy_b_upload")) {
            // Uploading needs a selected image; without one only a toast is shown.
            if (null == portraitBitmap) {
                Toast.makeText(this, ResourceLookup.getString("wy_toast_please_select_portrait"), Toast.LENGTH_SHORT).show();
            } else {
                // When conversion yields null nothing happens: no toast, and the form stays
                // enabled.
                final byte[] jpegContent = CommonUtils.bitmapToBytes(portraitBitmap);
                if (jpegContent != null) {
                    // The form stays disabled while the upload is pending, because onEvent closes
                    // the screen instead of restoring it.
                    progressPanel.setVisibility(View.VISIBLE);
                    CommonUtils.disableViews(mainPanel);
                    ApiService.uploadPortrait(jpegContent);
                }
            }
        } else if (id == ResourceLookup.getId("wy_b_cancel")) {
            finish();
        } else if (id == ResourceLookup.getId("wy_ib_camera")) {
            try {
                // camera output file named by the current time
                cameraImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                        "pic_" + System.currentTimeMillis() + ".jpg"));
                // If no activity can handle the camera intent, the exception is caught and a
                // no-camera toast is shown.
                Intent cameraIntent = CommonUtils.createCameraIntent(cameraImageUri);
                startActivityForResult(cameraIntent, 2);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, ResourceLookup.getString("wy_toast_no_camera"), Toast.LENGTH_SHORT).show();
            }
        } else if (id == ResourceLookup.getId("wy_ib_images")) {
            try {
                // Unlike the camera path, no file Uri is passed, and a missing handler is reported
                // as no image gallery.
                Intent intent = CommonUtils.createCropIntent(
                        256,
                        256,
                        1,
                        1,
                        null);
                startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, ResourceLookup.getString("wy_toast_no_image_gallery"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(WiGame.requestedOrientation);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window feature and fullscreen flag are applied before setContentView, as
        // requestWindowFeature requires.
        if (WiGame.fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(ResourceLookup.getLayout("wy_activity_change_my_portrait"));

        registerEventListener();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Unregistered first so no late event reaches the activity while it is torn down.
        EventBus.getInstance().removeListener(this);

        if (portraitBitmap != null) {
            // Recycling frees the bitmap's pixel memory, and nulling the field leaves no reference
            // to a recycled bitmap.
            portraitBitmap.recycle();
            portraitBitmap = null;
        }

        super.onDestroy();
    }
}
