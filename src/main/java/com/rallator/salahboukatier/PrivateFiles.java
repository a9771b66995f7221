package com.rallator.salahboukatier;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reads and writes the app's private files (its files dir) as UTF-8 text. */
final class PrivateFiles {

    private PrivateFiles() {
    }

    /** The whole text of fileName: FileNotFoundException when there is none. */
    static String read(Context context, String fileName) throws IOException {
        InputStream in = context.openFileInput(fileName);
        byte[] data = new byte[(int) context.getFileStreamPath(fileName).length()];
        try {
            new DataInputStream(in).readFully(data);
        } finally {
            in.close();
        }
        return new String(data, "UTF-8");
    }

    static void write(Context context, String fileName, String text) throws IOException {
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
