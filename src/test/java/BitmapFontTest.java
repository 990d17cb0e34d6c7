import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sheets and text through BitmapFont, with the game at its main menu. */
public class BitmapFontTest {
    @BeforeClass
    public static void start() {
        Play.toMainMenu();
    }

    @Test
    public void imageModeSheetDrawsItsImage() throws Exception {
        BufferedImage red = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        red.setRGB(0, 0, 2, 2, new int[] {0xFF0000, 0xFF0000, 0xFF0000, 0xFF0000}, 0, 2);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        // Mode 1: one 2x2 module at (0,0); frame 0 of one piece (module 0, no offset); no anims;
        // image size 2x2; one palette of one colour; signature 0; then the image.
        ByteArrayOutputStream sheet = new ByteArrayOutputStream();
        sheet.write(new byte[] {1, 1, 0, 0, 0, 2, 2, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 2, 2, 1, 1, 0, 0, 0, 0,
                (byte) png.size(), (byte) (png.size() >> 8)});
        png.writeTo(sheet);
        BitmapFont font = new BitmapFont();
        font.load(sheet.toByteArray());
        Image target = Image.createImage(4, 4);
        Play.screen(); // just after a paint: the next one is a frame away
        Graphics saved = BitmapFont.graphics;
        BitmapFont.graphics = target.getGraphics();
        font.drawFrame(0, 1, 1, 0);
        BitmapFont.graphics = saved;
        int[] rgb = new int[16];
        target.getRGB(rgb, 0, 4, 0, 0, 4, 4);
        assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
        assertEquals(0xFF0000, rgb[5] & 0xFFFFFF);
        assertEquals(0xFF0000, rgb[10] & 0xFFFFFF);
    }

    @Test
    public void wrapAfterANewlineKeepsItsBreaksInOrder() {
        byte[] text = "Go on\nUnbelievable".getBytes();
        short[] breaks = GameCanvas.fontRenderer.wrapText(text, 40);
        // Two lines: up to the newline, then the long word, which has no space to break at.
        assertEquals(2, breaks[0]);
        assertEquals(5, breaks[1]);
        assertEquals(text.length, breaks[3]);
    }
}
