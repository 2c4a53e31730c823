/*
 * Gives the PwOcr find call made-up PNG photos as data URLs and checks the page corners it
 * reports. A page photo should yield its four corners, a flat grey image no corners and an info
 * text beginning "screen", and a call without an image the code "no_image".
 */
package app.galnolor.cashflow;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PwOcrPluginTest {
    /** A 400x300 photo as a data URL: noisy dark table, noisy light page from (100,60) to (300,240); or flat grey. */
    static String photo(boolean page) throws Exception {
        BufferedImage im = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        // A fixed seed makes the noise, and so the detected corners, the same on every run.
        Random r = new Random(1);
        for (int y = 0; y < 300; y++) for (int x = 0; x < 400; x++) {
            boolean in = x >= 100 && x < 300 && y >= 60 && y < 240;
            // Pixels inside the page get grey 200–239 and pixels on the table get 20–59; with page
            // false every pixel is 128.
            int g = !page ? 128 : in ? 200 + r.nextInt(40) : 20 + r.nextInt(40);
            im.setRGB(x, y, g << 16 | g << 8 | g);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(im, "png", png);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    }

    @Test public void findsAPagesCornersInOrder() throws Exception {
        Page p = new Page().call("PwOcr", "find", "{\"image\":\"" + photo(true) + "\"}");
        JSONArray c = p.data.getJSONArray("corners");
        // Corners are expected as x,y pairs running clockwise from top-left; each may be off by up
        // to 12 pixels, and a failure message shows info and the corners.
        double[] want = {100, 60, 300, 60, 300, 240, 100, 240};
        for (int i = 0; i < 8; i++) assertEquals(p.data.getString("info") + " " + c, want[i], c.getDouble(i), 12);
    }

    @Test public void flatColourIsAScreenAndNoPictureRejects() throws Exception {
        Page p = new Page().call("PwOcr", "find", "{\"image\":\"" + photo(false) + "\"}");
        assertTrue(p.data.isNull("corners"));
        assertTrue(p.data.getString("info").startsWith("screen"));
        p.call("PwOcr", "find", "{}");
        assertEquals("no_image", p.code);
    }
}
