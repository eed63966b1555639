/*
 * Shows in one ImageView the image decoded from the file path passed in the launching intent's
 * selectedImagePath extra.
 */
package com.zalvofen;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.Stick.stck.R;

public class Editor extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        // Home sets selectedImagePath for both a picked and a taken photo.
        ImageView image = (ImageView) findViewById(R.id.image);
        // decodeFile gives null for a file it cannot decode, and a null bitmap leaves the view
        // empty.
        image.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("selectedImagePath")));
    }
}
