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

/**
 * Shares a JSON readout of the bridge configuration with a send intent.
 */
public final class ConfigShare {

    private final String text;
    private String error;
    private final File file;

    public final String getError() {
        return this.error;
    }

    public ConfigShare(String text, Context context) throws IOException {
        super();
        this.text = text;
        // Null directory means the default temp directory; a failure here is thrown from the
        // constructor.
        this.file = kotlin.io.FilesKt.createTempFile("config", ".txt", null);
        error = "";
        try {
            File file = this.file;

            String charset = "UTF-8";

            try (OutputStream fileOutputStream = new FileOutputStream(file);
                 OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream, charset)) {
                String str = this.text;
                writer.write(str, 0, str.length());
            }
            Context context1 = context.getApplicationContext();
            // Authority is the package name plus ".provider", which the manifest's FileProvider
            // must use.
            Uri uri = FileProvider.getUriForFile(context, context1.getPackageName() + ".provider", this.file);
            Intent intent = new Intent();
            // 335544320 = 268435456 + 67108864, the same two values set on the chooser below.
            intent.setFlags(335544320);
            intent.setAction("android.intent.action.SEND");
            intent.setType("*/*");
            intent.putExtra("android.intent.extra.SUBJECT", "Bridge Configuration");
            intent.putExtra("android.intent.extra.TEXT", "Attached is the bridge configuration");
            intent.putExtra("android.intent.extra.STREAM", uri);
            // addFlags keeps the flags above and lets the receiving app read the stream URI.
            intent.addFlags(1);
            Intent chooserIntent = Intent.createChooser(intent, "Share bridge configuration");
            chooserIntent.setFlags(67108864);
            // setFlags replaces all flags, so only this value stays on the chooser.
            chooserIntent.setFlags(268435456);
            context.startActivity(chooserIntent);
        } catch (Exception e) {
            this.error = e.toString();
        }
    }
}
