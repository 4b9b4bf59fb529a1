package com.welvizo.smartwalkietalkie.General;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the gallery pick and crop intents for a fragment and keeps the file the crop saves to.
 * Request codes as the fragment's onActivityResult reads them: 13431 camera shot (to crop),
 * 13432 gallery pick (to crop), 13434 crop saved to the file, 13435/13436 picture to upload as is.
 */
public class TakeFromCameraAndGallery {

    public static final int REQUEST_CAMERA = 13431;
    public static final int REQUEST_GALLERY = 13432;
    public static final int REQUEST_CROP = 13434;
    public static final int REQUEST_CAMERA_UPLOAD = 13435;
    public static final int REQUEST_GALLERY_UPLOAD = 13436;

    private static final String KEY_SAVE_FILE_PATH = "TakeFromCameraAndGallery.saveFilePath";

    private final Fragment fragment;
    private String saveFilePath;

    public TakeFromCameraAndGallery(Fragment fragment) {
        this.fragment = fragment;
    }

    public boolean isRequested(int requestCode) {
        return requestCode == REQUEST_CAMERA || requestCode == REQUEST_GALLERY || requestCode == REQUEST_CROP
                || requestCode == REQUEST_CAMERA_UPLOAD || requestCode == REQUEST_GALLERY_UPLOAD;
    }

    public void setSaveFilePath(String path) {
        saveFilePath = path;
    }

    /** 갤러리에서 사진을 선택한다. */
    public void startIntentGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        fragment.startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * The picture the result points at: the intent's data, else the save file.
     */
    public Uri getResultUri(Intent data) {
        if (data != null && data.getData() != null) {
            return data.getData();
        }
        if (saveFilePath != null && new File(saveFilePath).exists()) {
            return Uri.fromFile(new File(saveFilePath));
        }
        return null;
    }

    /**
     * 이미지를 잘라 저장 파일에 쓴다. extras holds crop settings such as aspectX, aspectY,
     * outputX and outputY; null leaves them to the crop app.
     */
    public void startIntentCrop(Uri uri, HashMap<String, Integer> extras) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        if (extras != null) {
            for (Map.Entry<String, Integer> entry : extras.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue().intValue());
            }
        }
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(saveFilePath)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        fragment.startActivityForResult(intent, REQUEST_CROP);
    }

    public String getTempFile() {
        return saveFilePath;
    }

    public void onSaveInstanceState(Bundle outState) {
        if (outState != null && saveFilePath != null) {
            outState.putString(KEY_SAVE_FILE_PATH, saveFilePath);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SAVE_FILE_PATH)) {
            saveFilePath = savedInstanceState.getString(KEY_SAVE_FILE_PATH);
        }
    }
}
