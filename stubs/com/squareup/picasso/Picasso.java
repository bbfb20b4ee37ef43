// Small working replacement for Picasso's Picasso.get() API (not served): loads a local file.
package com.squareup.picasso;

import java.io.File;

public class Picasso {
    private static final Picasso INSTANCE = new Picasso();

    public static Picasso get() {
        return INSTANCE;
    }

    public RequestCreator load(File file) {
        return new RequestCreator(file);
    }
}
