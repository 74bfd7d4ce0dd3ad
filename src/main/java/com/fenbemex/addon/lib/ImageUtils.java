/*
 * Decodes raw camera image files through a native library and turns them into JPEG output or
 * display-sized bitmaps. convert streams the natively decoded bitmap straight into a caller's
 * stream at full JPEG quality. getBitmap prefers an embedded thumbnail when one is requested and
 * is large enough. Otherwise it decodes the raw data natively and round-trips it through a
 * temporary JPEG beside the source. It then optionally rotates the result using metadata filled in
 * by native code. The native library must load before any method runs, which the static
 * initializer enforces.
 */
package com.fenbemex.addon.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class ImageUtils {

    static {
        try {
            // A load failure is rethrown as a NullPointerException carrying the original message,
            // so class initialization fails and every later use of the class throws.
            System.loadLibrary("image");
        } catch (Throwable e) {
            throw new NullPointerException(e.getMessage());
        }
    }

    public static void convert(String f, OutputStream os, String format, boolean useCam, int half, boolean thumb,
                               boolean auto) {
        Bitmap bm = decodeRaw(f, useCam, half, thumb, auto);
        // When native decoding yields no bitmap, nothing is written to the stream and the caller
        // gets no error signal.
        if (bm == null) {
            return;
        }
        bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
    }

    private static native Bitmap decodeRaw(String src, boolean useCam, int half, boolean thumb,
                                           boolean auto);

    private static native byte[] decodeThumbBytes(String src);

    public static Bitmap getBitmap(String f, int w, int h, boolean rotate, boolean thumb) {
        File cache = null;
        try {
            byte[] embed = null;
            if (thumb) {
                // Embedded thumbnail bytes are only fetched when thumb is set; otherwise the raw
                // decode below always runs.
                embed = decodeThumbBytes(f);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This bounds-only pass reads the thumbnail's size and MIME type without allocating
            // pixels.
            options.inJustDecodeBounds = true;
            int imgw = 0;
            int imgh = 0;
            if (embed != null) {
                BitmapFactory.decodeByteArray(embed, 0, embed.length, options);
                imgw = options.outWidth;
                imgh = options.outHeight;
                // A thumbnail that isn't a recognizable image, or is 50 pixels or less on either
                // side (for example 160x50), is dropped in favor of a full raw decode.
                if (options.outMimeType == null || imgw <= 50 || imgh <= 50) {
                    embed = null;
                }
            }
            if (embed == null) {
                Bitmap bm = decodeRaw(f, true, 2, true, true);
                // A bitmap with zero row bytes is treated like a failed decode.
                if (bm == null || bm.getRowBytes() == 0) {
                    return null;
                }
                imgw = bm.getWidth();
                imgh = bm.getHeight();

                // Write the decoded raw image to a temporary JPEG next to the source file
                File source = new File(f);
                cache = new File(source.getParent(), source.getName() + "-" + System.currentTimeMillis() + ".jpeg");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(cache);
                    // Thumbnails use quality 50 and other images quality 90. The file is read back
                    // below and deleted in the outer finally block.
                    bm.compress(Bitmap.CompressFormat.JPEG, thumb ? 50 : 90, fos);
                } catch (Throwable e) {
                    Log.e("RAW", e.getMessage());
                } finally {
                    if (fos != null) {
                        try {
                            fos.flush();
                        } catch (Throwable t) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Throwable t) {
                        }
                    }
                    try {
                        // The native bitmap is recycled whether or not compression succeeded,
                        // since only the cached file is used from here on.
                        bm.recycle();
                    } catch (Throwable t) {
                    }
                }
            }


            options.inJustDecodeBounds = false;
            // Each ratio compares source size to requested size, and fractions are floored, so a
            // ratio of 1.9 gives a sample size of 1.
            float rw = (float) imgw / w;
            float rh = (float) imgh / h;
            // Uses the smaller ratio so the closer-fitting side stays at least the requested size:
            // 4000x3000 into 800x800 gives 5 and 3.75, so a sample size of 3 yields about
            // 1333x1000.
            options.inSampleSize = (int) (rw < rh ? Math.floor(rw) : Math.floor(rh));
            Bitmap bitmap = null;
            if (cache != null) {
                // The cached file is decoded without the options object, so the sample size
                // applies only to the embedded-thumbnail path.
                bitmap = BitmapFactory.decodeFile(cache.getPath());
            } else {
                bitmap = BitmapFactory.decodeByteArray(embed, 0, embed.length, options);
            }
            Runtime.getRuntime().gc();
            if (bitmap == null || bitmap.getRowBytes() == 0) {
                return null;
            }
            if (rotate) {
                Map data = metadata(f);
                // The native call is expected to supply "flip"; any lookup or parse failure is
                // caught below and the method returns null.
                int orientation = Integer.valueOf((String) data.get("flip"));
                if (orientation != 0) {
                    // Map the flip value reported by the native library to rotation degrees
                    Matrix matrix = new Matrix();
                    int degrees = 0;
                    // Flip values other than 3, 5 and 6 leave degrees at 0. For example, 6 rotates
                    // the bitmap 90 degrees clockwise.
                    if (orientation == 3) {
                        degrees = 180;
                    } else if (orientation == 5) {
                        degrees = 270;
                    } else if (orientation == 6) {
                        degrees = 90;
                    }
                    matrix.postRotate(degrees);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                }
            }
            return bitmap;
        } catch (Throwable e) {
            // Any failure, including native errors, is logged and reported as a null result.
            Log.e("RAW", e.getMessage());
        } finally {
            // This runs on every exit path, including a successful return, so the temporary JPEG
            // is removed unless deletion itself fails.
            if (cache != null) {
                try {
                    cache.delete();
                } catch (Throwable t) {
                }
            }
        }
        return null;
    }

    private static native void getMetadata(String src, Object map);

    public static Map metadata(String src) {
        Map map = new HashMap();
        // The "Orientation" key is present even if the native call adds nothing, because the
        // native method fills this same map in place.
        map.put("Orientation", "0");
        getMetadata(src, map);
        return map;
    }


}
