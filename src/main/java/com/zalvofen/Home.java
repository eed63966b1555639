/*
 * Runs the app's home screen: a loading overlay covers the buttons for four seconds, and then the
 * buttons and ads appear unless back was pressed first. The gallery and camera buttons check
 * storage or camera support and, on API 23 and later, the write-storage permission. When a
 * permission request is needed, the camera field records which action to resume once the result
 * arrives. A gallery pick (request code 1) is turned into a file path by a media query, and a
 * capture (request code 0) uses the file path chosen before launch. Both paths reach Editor with
 * the path, the URI and the request code, while AdHelper is driven from the lifecycle callbacks.
 */
package com.zalvofen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Stick.stck.R;

import java.io.File;

public class Home extends Activity implements View.OnClickListener {
    private ImageView _CameraButton, _GalleryButton, _MoreAppsButton;
    private Animation _AnimationPop1, _AnimationPop2, _AnimationPop3, _AnimationPopLogo,
            _AnimationPopLogo1;
    /**
     * Set only when a gallery result arrives, so it is null until the first pick and still holds
     * the last picked URI during later camera flows.
     */
    private Uri _ChosenImageUri;
    /**
     * Written by startCamera before the capture starts and by the gallery result; saveToStorage
     * and the Editor intents read it.
     */
    private String _SelectedImagePath;

    /**
     * True when the pending permission request came from the camera button and false when it came
     * from the gallery button; onRequestPermissionsResult and the dialog read it to choose what to
     * resume.
     */
    public boolean camera;
    /**
     * Both buttons use this one request code, so only the camera flag tells their permission
     * results apart.
     */
    static final int REQUEST_EXTERNAL_STORAGE_CODE = 101;
    TextView privacyPolicyTextView;

    /**
     * Set by onBackPressed and checked when the loading timer ends, so a back press during the
     * first four seconds keeps the overlay up and skips the start ads.
     */
    boolean backPressed = false;

    public void setLoading() {
        // An empty listener makes the overlay clickable, so it consumes taps that would otherwise
        // reach the hidden views beneath it.
        findViewById(R.id.loading).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        // The interval equals the total time, so onTick does nothing useful and only onFinish
        // matters, after 4000 ms.
        new CountDownTimer(4000, 4000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (!backPressed) {
                    // The interstitial whose loading onCreate began is shown here, after the
                    // overlay's four seconds.
                    AdHelper.getInstance(Home.this).showStartInterstitial();
                    findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                    findViewById(R.id.buttons).setVisibility(View.VISIBLE);
                    AdHelper.getInstance(Home.this).addBanner((RelativeLayout) findViewById(R.id.adsdkContent));
                }
            }
        }.start();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        backPressed = false;
        // Loading starts before setLoading, which gives the ad the four seconds of the timer
        // before showStartInterstitial asks for it.
        AdHelper.getInstance(this).loadStartInterstitial();
        // init has to run first because setClickListeners and setAnimations both use the button
        // fields it fills.
        init();
        setClickListeners();
        setAnimations();
        setLoading();
        adjustPrivacyPolicyText();

    }

    private void init() {
        _CameraButton = (ImageView) findViewById(R.id.button_camera);
        _GalleryButton = (ImageView) findViewById(R.id.button_gallery);
        _MoreAppsButton = (ImageView) findViewById(R.id.button_more_apps);
    }

    private void setClickListeners() {
        _CameraButton.setOnClickListener(this);
        _GalleryButton.setOnClickListener(this);
        _MoreAppsButton.setOnClickListener(this);
    }

    private void setAnimations() {
        _AnimationPop1 = AnimationUtils.loadAnimation(this, R.anim.animation_pop);
        _AnimationPop2 = AnimationUtils.loadAnimation(this, R.anim.animation_pop);
        _AnimationPop3 = AnimationUtils.loadAnimation(this, R.anim.animation_pop);
        _AnimationPopLogo = AnimationUtils.loadAnimation(this, R.anim.animation_pop_logo);
        _AnimationPopLogo1 = AnimationUtils.loadAnimation(this, R.anim.animation_pop_logo);

        // The start offsets stagger the pop-in: gallery at 250 ms, camera at 375 ms, more apps at
        // 438 ms.
        _AnimationPop1.setStartOffset(250);
        _GalleryButton.startAnimation(_AnimationPop1);

        _AnimationPopLogo1.setStartOffset(200);

        _AnimationPop2.setStartOffset(375);
        _CameraButton.startAnimation(_AnimationPop2);

        _AnimationPop3.setStartOffset(438);
        _MoreAppsButton.startAnimation(_AnimationPop3);
    }

    public void onClick(View v) {
        // One click-pop animation is loaded per click and played on whichever button was pressed.
        _AnimationPop1 = AnimationUtils.loadAnimation(this, R.anim.animation_click_pop);
        String storageState = Environment.getExternalStorageState();
        switch (v.getId()) {
            case R.id.button_gallery:
                _GalleryButton.startAnimation(_AnimationPop1);
                // The gallery needs mounted external storage; otherwise the dialog shows the
                // resource message followed by the raw state string returned by
                // getExternalStorageState.
                if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                    //API 23 permission
                    if (Build.VERSION.SDK_INT > 22) {
                        if (!checkIfAlreadyHavePermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            requestForSpecificPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_EXTERNAL_STORAGE_CODE);
                            camera = false;
                        } else {
                            openGallery();
                        }
                    } else {
                        openGallery();
                    }
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setMessage(getString(R.string.external_storage_message) + storageState)
                            .setCancelable(true)
                            .create()
                            .show();
                }
                break;
            case R.id.button_camera:
                _CameraButton.startAnimation(_AnimationPop1);
                if (hasCamera(this)) {
                    //API 23 permission
                    if (Build.VERSION.SDK_INT > 22) {
                        if (!checkIfAlreadyHavePermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            requestForStoragePermission();
                            camera = true;
                        } else {
                            startCamera();
                        }
                    } else {
                        startCamera();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.noCamera), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.button_more_apps:
                _MoreAppsButton.startAnimation(_AnimationPop1);
                {
                    if (isOnline(this)) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // The market scheme opens the store app's search for the publisher name
                        // held in the moreAppsNalog resource.
                        i.setData(Uri.parse("market://search?q=pub:" + getString(R.string.moreAppsNalog)));
                        startActivity(i);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.noNetwork), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    public static boolean isOnline(Context con) {
        // The result is false when there is no active network and true only when that network
        // reports it is connected.
        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());
    }

    public void openGallery() {
        // The result comes back with request code 1, which onActivityResult sends to its gallery
        // branch.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, 1);
    }

    private void startCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The path is stored before launch because the code 0 branch of onActivityResult reads it
        // from the field and uses nothing from the result intent.
        File f = Helper.createImageFile();
        _SelectedImagePath = f.getAbsolutePath();
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        startActivityForResult(cameraIntent, 0);
    }

    /**
     * Shows the saved message, asks the media scanner to index the captured file, and then opens
     * Editor with the path, the current chosen URI (null if no gallery pick has happened) and the
     * request code.
     */
    public void saveToStorage(int code) {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.messageSaved), Toast.LENGTH_LONG).show();
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(_SelectedImagePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
        Intent i = new Intent(this, Editor.class);
        i.putExtra("selectedImagePath", _SelectedImagePath);
        i.putExtra("imageUri", _ChosenImageUri);
        i.putExtra("requestCode", code);
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or failed results reach no branch, so nothing happens.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    // Storage permission is checked again here; if it is missing, a request is
                    // made and the camera flag left by the click decides what its result resumes.
                    if (checkIfAlreadyHavePermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        saveToStorage(requestCode);
                    } else {
                        requestForStoragePermission();
                    }
                    break;
                case 1:
                    // The content URI of the picked image, which getPath then resolves through the
                    // media store.
                    _ChosenImageUri = data.getData();
                    try {
                        // getPath throws when the cursor has no row; the catch below then tells
                        // the user, and the editor is not opened.
                        _SelectedImagePath = getPath(_ChosenImageUri);
                        // Any path that contains the substring "http" anywhere is refused with the
                        // same toast as a failed read.
                        if (!checkIfImageIsURL(_SelectedImagePath)) {
                            Intent i = new Intent(this, Editor.class);
                            i.putExtra("selectedImagePath", _SelectedImagePath);
                            i.putExtra("requestCode", requestCode);
                            i.putExtra("imageUri", _ChosenImageUri);
                            startActivity(i);
                        } else {
                            Toast.makeText(this, getString(R.string.read_from_gallery_failed), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, getString(R.string.read_from_gallery_failed), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    //API 23 Permission
    private boolean checkIfAlreadyHavePermission(String permission) {
        int result = ContextCompat.checkSelfPermission(this, permission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Asks for write-storage permission under the shared request code; its result arrives in
     * onRequestPermissionsResult.
     */
    private void requestForStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE_CODE);
    }

    /**
     * The same as requestForStoragePermission, except the caller supplies the permission and the
     * code.
     */
    private void requestForSpecificPermission(String permission, int code) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_CODE:
                // An empty grantResults array, which is what an interrupted request delivers,
                // counts as a denial and leads to the dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (camera) {
                        startCamera();
                    } else {
                        openGallery();
                    }
                } else {
                    showPermissionDialog(getString(R.string.permission_message));
                }
                break;
            default:
                // Any other request code goes to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public String getPath(Uri uri) {
        // The DATA column holds the file-system path of the image row.
        String[] projection = {MediaStore.Images.Media.DATA};
        // managedQuery ties the cursor to the activity's lifecycle, so the method does not close
        // it.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    protected boolean checkIfImageIsURL(String selectedImagePath) {
        // A null path throws here, which the caller's catch turns into the failure toast.
        return selectedImagePath.contains("http");
    }

    /*
    * Check if device has camera
    * */
    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    protected void onStop() {
        // AdHelper is told about the stop before the activity's own onStop runs.
        AdHelper.getInstance(this).onStop();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only the exit ad, as the EXIT_AD_ONLY argument requests, on every resume,
        // including the first one after onCreate.
        AdHelper.getInstance(this).onReload(AdHelper.EXIT_AD_ONLY);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the activity is not finished here; the flag also
        // stops the loading timer from revealing the buttons.
        backPressed = true;
        AdHelper.getInstance(this).showAppExitInterstitial();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void showPermissionDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.permission_title));
        builder.setMessage(message);

        // Both branches ask for write-storage permission under the shared code, so a grant resumes
        // whichever action the camera flag names.
        builder.setPositiveButton(getString(R.string.permission_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (camera) {
                    requestForSpecificPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_EXTERNAL_STORAGE_CODE);
                } else {
                    requestForStoragePermission();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.permission_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void adjustPrivacyPolicyText() {
        privacyPolicyTextView = (TextView) findViewById(R.id.privacyPolicyTextView);

        //make underlined text
        privacyPolicyTextView.setPaintFlags(privacyPolicyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        //privacy policy url is taken from the string resource
        privacyPolicyTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getString(R.string.privacyUrl);
                // An empty privacyUrl resource leaves the text inert, and a failed startActivity,
                // for example when no app can open the URL, is ignored without a message.
                if (url != null) {
                    if (url.length() > 0) {
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
    }
}
