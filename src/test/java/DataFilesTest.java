import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The packed data files, read back through the engine's own readers. */
public class DataFilesTest {

    // a text by id: txtEN.res is read across its two segments
    @Test
    public void textsReadById() {
        assertEquals("Play", Engine.bytesToString(Engine.loadText(171)));
        assertEquals("Sentences", Engine.bytesToString(Engine.loadText(147)));
        // File 3 is expected to hold 317 entries.
        assertEquals(317, Engine.entryTotals[3]);
    }

    // a one-segment file read again after a reset starts over from its first byte
    @Test
    public void resetReaderReadsAgain() throws Exception {
        SegmentedResourceReader reader = new SegmentedResourceReader("/fsm.res", 0L, 0L, 1);
        int first = reader.readByte();
        reader.readByte();
        // reset() must report success and rewind, so the byte after it is the first byte again.
        assertTrue(reader.reset());
        assertEquals(first, reader.readByte());
    }

    // a layout's elements: the main menu holds its images, its card and five entry texts
    @Test
    public void layoutElementsDecode() {
        // Resource 0 is loaded and advanced before layout frames exist; the frames stay after it
        // is unloaded.
        Engine.initImageArrays();
        Engine.loadResource(0);
        Engine.advanceResource((byte) 0);
        Engine.unloadResource(0);
        assertEquals(23, Engine.layoutFrames.length);
        int elements = Engine.getElementCount(4, 0);
        int texts = 0;
        for (int i = 0; i < elements; i++) {
            int[] fields = Engine.readElement(4, 0, i);
            // Field 0 is the element kind, and kind 3 counts as a text; the first text's fields 1
            // to 3 are pinned.
            if (fields[0] == 3) {
                if (texts == 0) {
                    assertEquals(13, fields[1]);
                    assertEquals(60, fields[2]);
                    assertEquals(150, fields[3]);
                }
                texts++;
            }
        }
        assertEquals(29, elements);
        assertEquals(5, texts);
    }

    // a font's glyphs: image 0 carries the font table that text drawing measures with
    @Test
    public void fontGlyphsLoad() {
        byte[] image = Engine.getResourceEntry((byte) 2, 0);
        assertTrue(Engine.hasFontData(image));
        Engine.loadFont(Engine.extractFontData(image, 0, image.length), 0, 0);
        assertTrue(Engine.charIndex('A', 0) >= 0);
        // A height of 14 and 'W' wider than 'i' pin the metrics that text drawing measures with.
        assertEquals(14, Engine.fontHeight(0));
        assertTrue(Engine.charWidth('W', 0) > Engine.charWidth('i', 0));
        assertTrue(Engine.buildPngBytes(image, 0, image.length, 1) != null);
    }
}
