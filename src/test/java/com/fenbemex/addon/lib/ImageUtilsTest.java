/*
 * Tests ImageUtils under Robolectric using two DNG fixtures, one with and one without an embedded
 * preview, plus a non-raw properties file. Each test passes a resolved path to convert, metadata
 * or getBitmap, then checks the output's size, region colours or its empty or null result.
 */
package com.fenbemex.addon.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    /**
     * The methods under test take filesystem paths, so the classpath resource is resolved to one;
     * a missing resource throws here.
     */
    private String path(String name) {
        return getClass().getResource("/" + name).getPath();
    }

    // channel: 16 red, 0 blue
    private static void assertColour(Bitmap bitmap, int x, int y, int channel) {
        // The channel must outweigh the other two combined, which tolerates JPEG drift: 0xFFC81E14
        // with channel 16 gives 200 against 30+20=50 and passes.
        int pixel = bitmap.getPixel(x, y);
        int main = (pixel >> channel) & 0xff;
        int others = Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) - main;
        assertTrue(Integer.toHexString(pixel), main > others);
    }

    @Test
    public void convertWritesTheFullSizeJpegUnturned() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageUtils.convert(path("preview.dng"), out, "jpeg", true, 0, false, false);
        byte[] jpeg = out.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(120, bitmap.getWidth());
        assertEquals(80, bitmap.getHeight());
        // Red top-left and blue bottom-left show the output keeps its stored orientation.
        assertColour(bitmap, 10, 10, 16);
        assertColour(bitmap, 10, 70, 0);
        out.reset();
        // Non-raw input must leave the stream empty rather than throw.
        ImageUtils.convert(path("robolectric.properties"), out, "jpeg", true, 0, false, false);
        assertEquals(0, out.size());
    }

    @Test
    public void metadataGivesLibRawValuesOrTheSeededMap() {
        Map data = ImageUtils.metadata(path("preview.dng"));
        assertEquals("TestCam", data.get("make"));
        assertEquals("Model 1", data.get("model"));
        assertEquals("120", data.get("width"));
        assertEquals("80", data.get("height"));
        assertEquals("6", data.get("flip"));
        // Non-raw input falls back to a single Orientation entry instead of failing.
        assertEquals(Collections.singletonMap("Orientation", "0"), ImageUtils.metadata(path("robolectric.properties")));
    }

    @Test
    public void getBitmapSamplesTheEmbeddedPreview() {
        Bitmap bitmap = ImageUtils.getBitmap(path("preview.dng"), 48, 32, false, true);
        assertEquals(48, bitmap.getWidth());
        assertEquals(32, bitmap.getHeight());
    }

    @Test
    public void getBitmapWithoutPreviewDecodesHalfSizeAndRemovesTheTemporaryFile() {
        String source = path("nopreview.dng");
        // The decoded size is 60x40 here, even though there is no preview to sample.
        Bitmap bitmap = ImageUtils.getBitmap(source, 60, 40, false, true);
        assertEquals(60, bitmap.getWidth());
        assertEquals(40, bitmap.getHeight());
        assertColour(bitmap, 5, 5, 16);
        // No .jpeg may remain beside the source, so any intermediate file must be deleted.
        assertEquals(0, new File(source).getParentFile().list((dir, name) -> name.endsWith(".jpeg")).length);
    }

    @Test
    public void getBitmapTurnsByTheFlip() {
        Bitmap bitmap = ImageUtils.getBitmap(path("preview.dng"), 60, 40, true, false);
        // With the fourth argument true, the 60x40 request comes back 40x60 because the image is
        // turned.
        assertEquals(40, bitmap.getWidth());
        assertEquals(60, bitmap.getHeight());
        // Turned 90 degrees clockwise: the red top-left quarter is now top right, the blue one top left.
        assertColour(bitmap, 35, 5, 16);
        assertColour(bitmap, 5, 5, 0);
    }

    @Test
    public void getBitmapOfAFileThatIsNotRawIsNull() {
        assertNull(ImageUtils.getBitmap(path("robolectric.properties"), 60, 40, false, false));
    }
}
