/*
 * Checks how animated pictures in a quest description are split into frames and timed: a sprite
 * sheet with an mcmeta file, a numbered series, a GIF and a WebP, plus a sheet that cannot split
 * and one that names a single cell. The setup writes the mcmeta files and the quest through start.
 * It then builds the image files with ImageIO, and with hand-written WebP bytes, into the same
 * textures folder. The tests read the result back through the quest screen's description panel and
 * through Images.get, whose Animated values give the frame size and which frame shows at each
 * tick.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.pellatec.embersquesting.client.image.Animated;
import dev.pellatec.embersquesting.client.image.Images;
import dev.pellatec.embersquesting.client.image.SizedTexture;
import dev.pellatec.embersquesting.client.ui.QuestScreen;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.stream.IntStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Pictures in quest descriptions, from the import pack: sprite sheets, numbered series, GIF and WebP. */
class ImagesTest extends GameTest {
    /**
     * Textures folder of the eqpack namespace inside the import pack; the quest refers to files
     * here as eqpack:textures/ followed by the file name.
     */
    private static final String TEXTURES = "config/embersquesting/pack/assets/eqpack/textures/";

    @BeforeAll
    static void up() throws Exception {
        // Writing the mcmeta files through start also creates the textures folder that the ImageIO
        // writes below rely on.
        start(EXAMPLE, "config/embersquesting/client.json", "{\"details\": \"side\"}",
                TEXTURES + "sheet.png.mcmeta", "{\"animation\": {\"frametime\": 3}}",
                TEXTURES + "fire_1.png.mcmeta", "{\"series\": true}",
                TEXTURES + "cell.png.mcmeta", "{\"animation\": {\"width\": 4, \"height\": 4, \"frames\": [1]}}",
                TEXTURES + "bad.png.mcmeta", "{\"animation\": {\"width\": 4, \"height\": 4}}",
                "config/embersquesting/chapters/art/chapter.json", "{\"title\": \"Art\"}",
                "config/embersquesting/chapters/art/gallery.json", """
                {"title": "Gallery", "tasks": [{"type": "checkmark"}], "description": [
                  {"type": "image", "texture": "eqpack:textures/sheet.png", "width": 64},
                  {"type": "image", "texture": "eqpack:textures/fire_1.png", "width": 64},
                  {"type": "image", "texture": "eqpack:textures/anim.gif", "width": 64},
                  {"type": "image", "texture": "eqpack:textures/anim.webp", "width": 64},
                  {"type": "image", "texture": "eqpack:textures/bad.png"}
                ]}""");
        Path textures = folder.resolve(TEXTURES);
        // A 4x8 sheet with a red top half and a blue bottom half, so it holds two distinct 4x4
        // frames.
        BufferedImage sheet = new BufferedImage(4, 8, BufferedImage.TYPE_INT_ARGB);
        fill(sheet, 0, 4, 0xFFFF0000);
        fill(sheet, 4, 8, 0xFF0000FF);
        ImageIO.write(sheet, "png", textures.resolve("sheet.png").toFile());
        // cell.png reuses the same pixels; its mcmeta sets 4x4 cells and lists only frame 1, the
        // blue lower cell.
        ImageIO.write(sheet, "png", textures.resolve("cell.png").toFile());
        // fire_1 to fire_3 are 2x2 squares of distinct opaque colours; only fire_1 has the series
        // mcmeta, and the rest are found from it.
        for (int i = 1; i <= 3; i++) ImageIO.write(square(2, 0xFF000000 | i * 0x40), "png", textures.resolve("fire_" + i + ".png").toFile());
        // This image is 4 wide and 6 high, with 4x4 cells asked for; 6 rows do not divide into
        // 4-high frames, so it is rejected.
        ImageIO.write(new BufferedImage(4, 6, BufferedImage.TYPE_INT_ARGB), "png", textures.resolve("bad.png").toFile());
        // GIF frames shown for 10 and 20 hundredths of a second, which is 2 and 4 ticks at 20
        // ticks a second.
        Files.write(textures.resolve("anim.gif"), gif(10, 20));
        // WebP frames shown for 100 and 250 ms, which is 2 and 5 ticks.
        Files.write(textures.resolve("anim.webp"), webp(100, 250));
    }

    @Test
    void sheetsSeriesGifAndWebpPlayTheirFrames() {
        // Selecting the quest builds the screen whose description panel is read next.
        QuestScreen.select("art/gallery");
        UIElement desc = QuestScreen.current().modularUI.ui.rootElement.selectId("eq_panel_desc").findFirst().orElseThrow();
        // Each picture is 64 wide at its frame's aspect; the sheet that won't split says so.
        assertEquals(List.of("64.0x64.0", "64.0x64.0", "64.0x64.0", "64.0x64.0", "Image not found: eqpack:textures/bad.png"),
                desc.getChildren().stream().map(row -> row.getChildren().getFirst()).map(view -> view instanceof Label label
                        ? label.getText().getString() : view.getSizeWidth() + "x" + view.getSizeHeight()).toList());
        // Frames shown over the first ticks of the shared clock.
        assertEquals("4x4 [0, 0, 0, 1, 1, 1, 0, 0]", played("sheet.png"));
        // The sheet shows each 4x4 frame for its frametime of 3 ticks and loops at tick 6; the
        // series shows each of its three pictures for 2 ticks and also loops at tick 6.
        assertEquals("2x2 [0, 0, 1, 1, 2, 2, 0, 0]", played("fire_1.png"));
        // GIF: frame 0 for ticks 0 and 1, frame 1 for ticks 2 to 5, and back to frame 0 at tick 6.
        assertEquals("3x3 [0, 0, 1, 1, 1, 1, 0, 0]", played("anim.gif"));
        // WebP: frame 1 holds for five ticks, 2 through 6, so the loop restarts at tick 7.
        assertEquals("2x2 [0, 0, 1, 1, 1, 1, 1, 0]", played("anim.webp"));
        // A series frame after the first is the next numbered file's own texture.
        assertEquals("eqpack:textures/fire_2.png", Images.get(Identifier.parse("eqpack:textures/fire_1.png")).texture(1).toString());
        // The sheet that cannot split has no Animated at all, matching the not-found label above.
        assertNull(Images.get(Identifier.parse("eqpack:textures/bad.png")));
    }

    @Test
    void aSheetNamingOneCellShowsThatCellCropped() {
        // One frame smaller than the sheet is copied into its own texture, not the whole sheet drawn at cell size.
        Animated cell = Images.get(Identifier.parse("eqpack:textures/cell.png"));
        // The crop keeps the cell's 4x4 size rather than the sheet's 4x8.
        assertEquals("4x4", cell.width() + "x" + cell.height());
        assertNotEquals(Identifier.parse("eqpack:textures/cell.png"), cell.texture(0));
        // The registered texture is cast to SizedTexture to read the pixel size actually uploaded,
        // which would be 4x8 had the whole sheet been used.
        SizedTexture texture = (SizedTexture) Minecraft.getInstance().getTextureManager().getTexture(cell.texture(0));
        assertEquals("4x4", texture.ldlib2$getImageWidth() + "x" + texture.ldlib2$getImageHeight());
    }

    /**
     * Frame size, then the frame index at each of ticks 0 to 7.
     */
    private static String played(String name) {
        Animated image = Images.get(Identifier.parse("eqpack:textures/" + name));
        return image.width() + "x" + image.height() + " " + IntStream.range(0, 8).map(t -> image.frame(t)).boxed().toList();
    }

    /**
     * Paints rows from (inclusive) to to (exclusive) across the full width.
     */
    private static void fill(BufferedImage image, int from, int to, int argb) {
        for (int y = from; y < to; y++) for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, argb);
    }

    private static BufferedImage square(int size, int argb) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        fill(image, 0, size, argb);
        return image;
    }

    /** A 3x3 GIF whose frames show for the given hundredths of a second. */
    private static byte[] gif(int... delays) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            // No stream metadata is given; each frame brings its own image metadata.
            writer.prepareWriteSequence(null);
            for (int i = 0; i < delays.length; i++) {
                // The first frame is green and later ones yellow, so the frames differ.
                BufferedImage frame = square(3, i == 0 ? 0xFF00FF00 : 0xFFFFFF00);
                // The default per-frame metadata is edited as a tree in the GIF native format,
                // changing only the delayTime of GraphicControlExtension; setFromTree writes the
                // edited tree back, and without it the default delay would be kept.
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                IIOMetadataNode tree = (IIOMetadataNode) meta.getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode control = (IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0);
                control.setAttribute("delayTime", String.valueOf(delays[i]));
                meta.setFromTree("javax_imageio_gif_image_1.0", tree);
                writer.writeToSequence(new IIOImage(frame, null, meta), null);
            }
            writer.endWriteSequence();
        }
        // The bytes are taken after the stream is closed, so everything written has reached the
        // array.
        return bytes.toByteArray();
    }

    /** An animated 2x2 WebP whose frames (one lossless colour each) show for the given milliseconds. */
    private static byte[] webp(int... durations) {
        // 512 bytes leaves room: the header is 12 bytes, VP8X 18, ANIM 14, and each frame 46, so
        // two frames come to 136.
        ByteBuffer file = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is written as 0 here and filled in at the end, once the length is known.
        file.put("RIFF".getBytes()).putInt(0).put("WEBP".getBytes());
        // Extended header chunk with a 10-byte payload: a flags byte, three reserved bytes, and
        // the canvas size in two 3-byte fields.
        file.put("VP8X".getBytes()).putInt(10).put((byte) 2).put(new byte[3]).put(new byte[] {1, 0, 0, 1, 0, 0});
        // Animation chunk of 6 bytes, all zero here.
        file.put("ANIM".getBytes()).putInt(6).putInt(0).putShort((short) 0);
        for (int i = 0; i < durations.length; i++) {
            // Even-sized, so no chunk needs padding.
            byte[] frame = vp8l(i == 0 ? 0xFF00FFFF : 0xFFFF00FF);
            // The ANMF payload is 16 bytes of its own fields, then the nested VP8L chunk's 8-byte
            // header and data. The duration is three little-endian bytes, so 250 ms is written as
            // 250, 0, 0.
            file.put("ANMF".getBytes()).putInt(16 + 8 + frame.length).put(new byte[6]).put(new byte[] {1, 0, 0, 1, 0, 0})
                    .put((byte) durations[i]).put((byte) (durations[i] >> 8)).put((byte) 0).put((byte) 2);
            file.put("VP8L".getBytes()).putInt(frame.length).put(frame);
        }
        // The RIFF size counts everything after the 8 bytes of the RIFF tag and size field: 136
        // minus 8 gives 128 for two frames.
        file.putInt(4, file.position() - 8);
        // Trims the buffer to what was written.
        return Arrays.copyOf(file.array(), file.position());
    }

    /** A lossless 2x2 bitstream of one colour: every prefix code has a single symbol, so pixels take no bits. */
    private static byte[] vp8l(int argb) {
        // Header fields are packed from the lowest bit up, each pair being a value and its width
        // in bits; together they fill 43 bits.
        long bits = 0;
        int at = 0;
        int[][] fields = {{0x2F, 8}, {1, 14}, {1, 14}, {1, 1}, {0, 3}, {0, 1}, {0, 1}, {0, 1}};
        for (int[] field : fields) {
            bits |= (long) field[0] << at;
            at += field[1];
        }
        byte[] head = new byte[16];
        // The long is spread over the first eight bytes, least significant byte first; the rest of
        // head stays zero.
        for (int i = 0; i < 8; i++) head[i] = (byte) (bits >> 8 * i);
        // Five simple codes of one 8-bit symbol: green, red, blue, alpha, then distance 0.
        int[] symbols = {argb >> 8 & 0xFF, argb >> 16 & 0xFF, argb & 0xFF, argb >>> 24, 0};
        BitSet set = BitSet.valueOf(head);
        // Each code is a 1, a 0 and a 1, then the symbol's eight bits lowest first, so 11 bits per
        // code; the five codes bring the total to 43 + 55 = 98 bits.
        for (int symbol : symbols) {
            set.set(at++);
            at++;
            set.set(at++);
            for (int b = 0; b < 8; b++, at++) if ((symbol >> b & 1) == 1) set.set(at);
        }
        // toByteArray drops trailing zero bytes, and copyOf pads back to an even count: 98 bits
        // need 13 bytes, and (98 + 15) / 16 * 2 gives 14, so the chunk needs no padding byte.
        return Arrays.copyOf(set.toByteArray(), (at + 15) / 16 * 2);
    }
}
