/*
 * Unit-tests the parts of Saves beneath the dialogs. It covers finding saves in a picked tree and
 * pairing them into candidates, refusing files no converter turns into a save, the LZ4 block
 * codec, rewriting MessagePack into the PC layout, and applying a staged import. Folders reach
 * Saves as document trees through LocalDocuments, and fixtures come from SavesFlowTest's write and
 * zipped helpers.
 */
package com.lanvotro.port;

import static com.lanvotro.port.SavesFlowTest.write;
import static com.lanvotro.port.SavesFlowTest.zipped;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import com.lanvotro.port.host.LocalDocuments;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SavesTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every lookup goes through a tree URI, as the picker would give one.
     */
    private List<Saves.Found> find(File folder) {
        return Saves.find(context, Saves.top(LocalDocuments.register(folder)), 3);
    }

    @Test
    public void findKeepsTheNearestBestRankedSavesOfTheSlotsAndBackups() throws Exception {
        File picked = tmp.newFolder();
        write(new File(picked, "a/b/c/slot_0"), new byte[1]);
        write(new File(picked, "a/b/c/d/slot_1"), new byte[1]);   // deeper than three levels
        write(new File(picked, "meta_1"), new byte[1]);            // a meta without its slot
        write(new File(picked, "slot_2"), new byte[1]);
        write(new File(picked, "a/slot_2.mp"), new byte[1]);       // better rank, but farther
        write(new File(picked, "meta_2.json"), new byte[1]);
        write(new File(picked, "meta_2.mp"), new byte[1]);
        write(new File(picked, "slot_3"), new byte[1]);            // past the three slots
        write(new File(picked, "slot_13"), new byte[1]);
        write(new File(picked, "slot_12"), new byte[1]);
        List<String> found = new ArrayList<>();
        for (Saves.Found f : find(picked)) found.add(f.node.name + "@" + f.depth);
        // Depth counts folders below the picked one. A nearer file beats a better-ranked one, so
        // slot_2 at depth 0 wins over a/slot_2.mp. At equal depth .mp wins over .json. slot_3 and
        // slot_13 fall outside the three slots and their backups, while slot_12 stays.
        assertEquals(Arrays.asList("slot_0@3", "meta_1@0", "slot_2@0", "meta_2.mp@0", "slot_12@0"), found);

        List<String> candidates = new ArrayList<>();
        for (Saves.Candidate c : Saves.candidates(find(picked)))
            candidates.add(c.slot.node.name + "+" + (c.meta != null ? c.meta.node.name : null));
        // Candidates pair each slot with the meta of the same number when there is one. meta_1 has
        // no slot_1 and is dropped.
        assertEquals(Arrays.asList("slot_0+null", "slot_2+meta_2.mp", "slot_12+null"), candidates);
    }

    @Test
    public void convertRefusesWhatIsNoSave() throws Exception {
        File picked = tmp.newFolder();
        write(new File(picked, "slot_0"), zipped("[1]"));
        write(new File(picked, "slot_1"), new byte[] {1, 2, 3});
        write(new File(picked, "slot_2"), new byte[] {1, 2, 3});
        List<Saves.Found> found = find(picked);
        // Each message starts with the file's name. A converter answering with an array and one
        // answering with null both count as the game not reading the file.
        assertConvertFails(found.get(0), (b, m) -> "{}".getBytes(), "slot_0: not a save");
        assertConvertFails(found.get(1), (b, m) -> "[1]".getBytes(), "slot_1: the game could not read it");
        assertConvertFails(found.get(2), (b, m) -> null, "slot_2: the game could not read it");
    }

    private void assertConvertFails(Saves.Found f, Saves.Converter converter, String message) {
        try {
            Saves.convert(context, f, converter);
            // fail throws AssertionError, which catch (Exception) does not take, so a conversion
            // that succeeds fails the test.
            fail(message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void lz4PacksWhatItUnpacksAndRefusesBrokenBlocks() throws Exception {
        byte[] data = new byte[70000];
        new Random(1).nextBytes(data);
        // The fixed seed keeps the data the same on every run.
        byte[] packed = Saves.Lz4.pack(data);
        assertArrayEquals(data, Saves.Lz4.unpack(packed));
        try {
            Saves.Lz4.unpack(Arrays.copyOf(packed, packed.length - 100));
            fail("a short block");
        } catch (IOException e) {
            assertEquals("lz4: the data ends early", e.getMessage());
        }
        // In an LZ4 block, a token's high nibble counts literals and its low nibble plus 4 gives
        // the match length, followed by a two-byte little-endian offset. Here the whole four-byte
        // input must give five bytes.
        try {
            // one literal, then a match at offset 0
            Saves.Lz4.block(new byte[] {0x10, 'a', 0, 0}, 0, 4, 5);
            fail("a bad offset");
        } catch (IOException e) {
            assertEquals("lz4: a bad offset", e.getMessage());
        }
        // a match repeats what is already written: 'a', then offset 1 for 4 more
        assertArrayEquals("aaaaa".getBytes(), Saves.Lz4.block(new byte[] {0x10, 'a', 1, 0}, 0, 4, 5));
    }

    private static byte[] array(int items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 0xDC is MessagePack's array 16 header with a big-endian count. Each item is a one-byte
        // positive fixint, so item i sits at offset 3 + i.
        out.write(0xDC);
        out.write(items >>> 8);
        out.write(items);
        for (int i = 0; i < items; i++) out.write(i & 0x7F);
        return out.toByteArray();
    }

    @Test
    public void msgPackKeepsItemsAndMakesThePcLayout() throws Exception {
        byte[] cut = Saves.MsgPack.keepItems(array(1400), 1395);
        // The cut array comes back under an array 32 header holding 1395, that is 0x0573, followed
        // by the first 1395 one-byte items.
        assertArrayEquals(new byte[] {(byte) 0xDD, 0, 0, 5, 0x73}, Arrays.copyOf(cut, 5));
        assertEquals(5 + 1395, cut.length);
        byte[] small = array(3);
        // An array already within the limit comes back as the same instance.
        assertSame(small, Saves.MsgPack.keepItems(small, 1395));

        byte[] pc = Saves.MsgPack.toPc(array(400), false);
        // From 400 items the PC layout has 1396. They are 399 kept items, an 11-byte default array
        // of six at item 325, 995 nils and a closing empty array. That makes 3 + 399 + 11 + 995 +
        // 1 bytes, with 0x0574 in the header.
        assertArrayEquals(new byte[] {(byte) 0xDC, 5, 0x74}, Arrays.copyOf(pc, 3));
        assertEquals(324 & 0x7F, pc[3 + 324]);
        assertEquals((byte) 0x96, pc[3 + 325]);                    // item 325: the default
        assertEquals(326 & 0x7F, pc[3 + 325 + 11]);
        assertEquals((byte) 0xC0, pc[pc.length - 2]);              // nils, then the closing array
        assertEquals((byte) 0x90, pc[pc.length - 1]);
        assertEquals(3 + 399 + 11 + 995 + 1, pc.length);
        byte[] meta = Saves.MsgPack.toPc(array(40), true);
        // As a meta, the array is cut to its first 31 items under an array 16 header.
        assertArrayEquals(Arrays.copyOf(new byte[] {(byte) 0xDC, 0, 31, 0, 1}, 5), Arrays.copyOf(meta, 5));
        assertEquals(3 + 31, meta.length);
        try {
            // A data array of 325 items has no item 325 to replace and is refused.
            Saves.MsgPack.toPc(array(325), false);
            fail("a short data array");
        } catch (IOException e) {
            assertEquals("msgpack: 325 items, not a DataManager", e.getMessage());
        }
    }

    @Test
    public void applyDropsAnUnfinishedImportAndSetsAsideTheOldMetaOfASlotWithout() throws Exception {
        File ext = context.getExternalFilesDir(null);
        File incoming = new File(ext, "user-incoming");
        write(new File(incoming, "slot_0"), zipped("{\"new\":1}"));
        // Without the ready marker the staging counts as unfinished: it is deleted and nothing
        // reaches user.
        assertEquals("saves: an unfinished import dropped", Saves.apply(context));
        assertFalse(incoming.exists());
        assertFalse(new File(ext, "user/slot_0").exists());

        write(new File(ext, "user/slot_0"), zipped("{\"old\":1}"));
        write(new File(ext, "user/meta_0"), zipped("{\"Day\":1}"));
        // This import brings slot_0 without a meta, so the old meta_0 must not stay beside the new
        // slot. It is moved aside with the old slot, both as .json.
        Saves.stage(context, Arrays.asList("slot_0"), Arrays.asList(zipped("{\"new\":1}")));
        assertTrue(Saves.apply(context).startsWith("saves: imported"));
        assertArrayEquals(zipped("{\"new\":1}"), java.nio.file.Files.readAllBytes(new File(ext, "user/slot_0").toPath()));
        assertFalse(new File(ext, "user/meta_0").exists());
        File[] kept = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            Saves.KEPT).listFiles();
        assertEquals(Arrays.asList("meta_0.json", "slot_0.json"), SavesFlowTest.sorted(kept[0].list()));
    }
}
