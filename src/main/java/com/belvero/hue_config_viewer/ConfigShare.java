/*
 * Writes the given text to a new temporary file and opens the system share chooser with that file
 * attached through a FileProvider content URI, all inside the constructor. Construction is the
 * whole action; afterwards getError tells whether the share was launched.
 */
package com.belvero.hue_config_viewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Shares a JSON readout of the bridge configuration with a send intent.
 */
public final class ConfigShare {

    private final String text;
    /**
     * Empty after a successful launch; otherwise the toString of whatever exception stopped the
     * write or the share.
     */
    private String error;
    private final File file;

    public final String getError() {
        return this.error;
    }

    public ConfigShare(String text, Context context) throws IOException {
        super();
        this.text = text;
        // With a null directory the file goes to the default temporary directory; a failure here
        // is thrown from the constructor instead of being recorded in error.
        this.file = File.createTempFile("config", ".txt", null);
        error = "";
        try {
            try (OutputStream fileOutputStream = new FileOutputStream(this.file);
                 OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8)) {
                writer.write(this.text);
            }
            // The authority must match a FileProvider declared for this application package, or
            // getUriForFile throws and the message lands in error.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", this.file);
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Bridge Configuration");
            intent.putExtra(Intent.EXTRA_TEXT, "Attached is the bridge configuration");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Grants the receiving app temporary read access to the content URI, which it could
            // not otherwise open.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooserIntent = Intent.createChooser(intent, "Share bridge configuration");
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);
        } catch (Exception e) {
            this.error = e.toString();
        }
    }
}
