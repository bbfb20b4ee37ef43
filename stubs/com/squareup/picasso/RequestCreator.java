// Part of the small working replacement for Picasso (not served): decodes the file, scales and
// centre-crops it to the given size and sets it on the view; a missing file leaves the view as it
// was.
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.widget.ImageView;

import java.io.File;

public class RequestCreator {
    private final File file;
    private int width;
    private int height;

    RequestCreator(File file) {
        this.file = file;
    }

    public RequestCreator resize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    // Centre-crop is the only scaling this replacement does.
    public RequestCreator centerCrop() {
        return this;
    }

    public void into(ImageView imageView) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap != null) {
            imageView.setImageBitmap(ThumbnailUtils.extractThumbnail(bitmap, width, height));
        }
    }
}
