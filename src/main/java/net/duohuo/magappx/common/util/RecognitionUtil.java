/*
 * Downloads a picture from a URL on a new thread and looks for a barcode in its pixels with the
 * ZXing reader. Back on the main thread, it opens the decoded text through UrlScheme, or shows a
 * short toast when nothing was read.
 */
package net.duohuo.magappx.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.duohuo.core.dialog.IDialog;
import net.duohuo.core.ioc.Ioc;
import net.duohuo.magappx.UrlScheme;

/**
 * Reads the QR code in a picture and opens what it says.
 */
public class RecognitionUtil {
    public static void decode(final Context context, final String picUrl) {
        // The download runs off the main thread, where Android does not allow network access.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String text = read(picUrl);
                // Toasts and opening pages must happen on the main thread, so the result is posted
                // to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (text == null) {
                            Ioc.get(IDialog.class).showToastShort(context, "未识别到二维码");
                        } else {
                            UrlScheme.toUrl(context, text);
                        }
                    }
                });
            }
        }).start();
    }

    private static String read(String picUrl) {
        // Try-with-resources closes the stream whether decoding succeeds or fails.
        try (InputStream in = new URL(picUrl).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // This is null when the downloaded bytes are not an image BitmapFactory can read.
            if (bitmap == null) {
                return null;
            }
            // One ARGB int per pixel, row by row, with the row stride equal to the width.
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (IOException | NotFoundException e) {
            return null;
        }
    }
}
