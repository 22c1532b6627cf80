/*
 * Walks the save dialogs end to end under Robolectric. manageSaves opens a window with import,
 * export and cancel, and a button leads to the folder picker. The picker's answer drives
 * background work, whose outcome appears as the next AlertDialog. LocalDocuments exposes folders
 * under a temporary directory as document trees, and results are checked on disk. An import is
 * staged in user-incoming and applied only when a later MainActivity starts, and an export is read
 * back through the import's own code.
 */
package com.lanvotro.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.lanvotro.port.host.LocalDocuments;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SavesFlowTest {

    /**
     * Each test gets a fresh temporary folder for the folders the picker is made to return.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity game;
    private File saves;

    @Before
    public void startTheGame() {
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The folder holding the game's own saves; tests place existing saves here before an
        // import or export.
        saves = Saves.root(game);
    }

    @Test
    public void theWindowOffersImportAndExportAndComesBackAfterAPick() throws Exception {
        // the game's language sets the window's direction: right to left for Arabic
        AlertDialog arabic = open("ar");
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.getWindow().getDecorView().getLayoutDirection());
        click(arabic, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog window = open("en");
        assertEquals(View.LAYOUT_DIRECTION_LTR, window.getWindow().getDecorView().getLayoutDirection());
        assertEquals("Saves", shadowOf(window).getTitle());
        String help = shadowOf(window).getMessage().toString();
        // The help text must name the LocalLow folder and the place replaced saves are kept, as
        // Saves.keptShown gives it.
        assertTrue(help, help.contains("LocalLow") && help.contains(Saves.keptShown(game)));
        assertEquals("Export", window.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        assertEquals("Cancel", window.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // The positive button is the import, and it asks for a folder with
        // ACTION_OPEN_DOCUMENT_TREE.
        click(window, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult picker = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // while the picker runs, the game's second call is ignored
        MainActivity.manageSaves("en", 3);
        idle();
        assertSame(window, ShadowAlertDialog.getLatestAlertDialog());
        // a folder without saves
        shadowOf(game).receiveResult(picker.intent, Activity.RESULT_OK,
            new Intent().setData(LocalDocuments.register(tmp.newFolder("empty"))));
        // LocalDocuments.register turned the empty folder into the tree URI a picker would return.
        // waitFor returns the title it actually saw, so a wrong dialog shows up in the failure.
        assertEquals("No saves", waitFor("No saves"));
        assertEquals("No saves were found in this folder.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // a cancelled pick ends the flow as well, and the window opens again
        pick(DialogInterface.BUTTON_POSITIVE, null);
        // The Saves window opening again shows the cancelled flow let manageSaves start over.
        assertEquals("Saves", shadowOf(open("en")).getTitle());
    }

    @Test
    public void anImportIsStagedAndMovedInAtTheNextStart() throws Exception {
        File picked = tmp.newFolder("picked");
        // Fixture: slot_0 and its meta one level down in zipped form, slot_1 as plain JSON, slot_2
        // as LZ4-packed MessagePack two levels down, slot_10 zipped then encrypted, slot_11 as
        // three bytes no form accepts, and a text file. The game folder already holds slot_1 with
        // its meta.
        write(new File(picked, "a/slot_0"), zipped("{\"Day\":5,\"CultName\":\"Lambs\",\"PlayTime\":3725}"));
        write(new File(picked, "a/meta_0"), zipped("{\"Day\":5,\"CultName\":\"Lambs\",\"PlayTime\":3725}"));
        write(new File(picked, "slot_1.json"), "{\"Day\":2}".getBytes(StandardCharsets.UTF_8));
        write(new File(picked, "b/c/slot_2.mp"), Saves.Lz4.pack(new byte[] {(byte) 0x92, 7, (byte) 0xC3}));
        write(new File(picked, "slot_10"), encrypted(zipped("{\"Day\":1}")));
        write(new File(picked, "slot_11"), new byte[] {5, 6, 7});
        write(new File(picked, "notes.txt"), new byte[] {1});
        write(new File(saves, "slot_1"), zipped("{\"Day\":9,\"CultName\":\"Old\",\"PlayTime\":600}"));
        write(new File(saves, "meta_1"), zipped("{\"Day\":9,\"CultName\":\"Old\",\"PlayTime\":600}"));
        Uri tree = LocalDocuments.register(picked);

        AlertDialog list = importFrom(tree, "Choose a save");
        // Slots are shown one-based, so slot_n is Slot n+1, and slot_10 and slot_11 are backups of
        // slots 1 and 2. Details come from the meta: 3725 s of PlayTime reads 1:02 in hours and
        // minutes, and a slot without a meta shows ?. The text file is not listed.
        assertEquals(Arrays.asList("Slot 1 · Day 5 · Lambs · 1:02", "Slot 2 · ?", "Slot 3 · ?",
            "Backup of slot 1 · ?", "Backup of slot 2 · cannot be read: slot_11: the game could not read it"),
            items(list));
        // Picking the unreadable backup ends in the failure dialog instead of the slot list.
        shadowOf(list).clickOnItem(4);
        idle();
        assertEquals("Import failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        shadowOf(importFrom(tree, "Choose a save")).clickOnItem(0);
        idle();
        AlertDialog slots = ShadowAlertDialog.getLatestAlertDialog();
        // The target list shows the game's own slots. The existing slot_1 reads Day 9 and 600 s,
        // that is 0:10.
        assertEquals(Arrays.asList("Slot 1 · empty", "Slot 2 · Day 9 · Old · 0:10", "Slot 3 · empty"), items(slots));
        shadowOf(slots).clickOnItem(1);
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Slot 1 · Day 5 · Lambs · 1:02 goes into slot 2.\n\nSlot 2 holds a save: it is kept in "
            + Saves.keptShown(game) + ".", shadowOf(confirm).getMessage().toString());
        // Confirming stages the import. The picked file, already zipped, arrives byte for byte as
        // slot_1, beside its meta and the ready marker.
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        File incoming = new File(game.getExternalFilesDir(null), "user-incoming");
        assertArrayEquals(Files.readAllBytes(new File(picked, "a/slot_0").toPath()),
            Files.readAllBytes(new File(incoming, "slot_1").toPath()));
        assertTrue(new File(incoming, "meta_1").isFile() && new File(incoming, "ready").isFile());

        AlertDialog imported = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save imported", shadowOf(imported).getTitle());
        click(imported, DialogInterface.BUTTON_POSITIVE);
        // Accepting the result restarts the game through RestartActivity, which gets this
        // process's pid in the pid extra.
        Intent restart = shadowOf(game).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(android.os.Process.myPid(), restart.getIntExtra("pid", -1));

        // A new MainActivity start applies the staging. slot_1 now holds the imported save, and
        // the replaced one sits in a new folder under Downloads as plain slot_1.json and
        // meta_1.json.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("{\"Day\":5,\"CultName\":\"Lambs\",\"PlayTime\":3725}", json(Files.readAllBytes(new File(saves, "slot_1").toPath())));
        File[] kept = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            Saves.KEPT).listFiles();
        assertEquals("{\"Day\":9,\"CultName\":\"Old\",\"PlayTime\":600}",
            new String(Files.readAllBytes(new File(kept[0], "slot_1.json").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(kept[0], "meta_1.json").isFile());
    }

    @Test
    public void anExportWritesTheSavesInThePcFormReadableByTheImport() throws Exception {
        JSONObject data = new JSONObject();
        // 400 members give a data array long enough for the conversion, which refuses one without
        // an item 325.
        for (int i = 0; i < 400; i++) data.put("m" + i, i);
        write(new File(saves, "slot_0"), zipped(data.toString()));
        write(new File(saves, "meta_0"), zipped("{\"Day\":3,\"CultName\":\"Lambs\"}"));
        File picked = tmp.newFolder("picked");
        assertEquals("Saves exported", exportInto(LocalDocuments.register(picked)));
        File[] made = picked.listFiles();
        assertEquals(1, made.length);
        assertTrue(made[0].getName().startsWith("Cult of the Lamb saves "));
        // One new folder whose name starts with the fixed prefix, holding the slot and meta with
        // the .mp extension.
        assertEquals(Arrays.asList("meta_0.mp", "slot_0.mp"), sorted(made[0].list()));

        // read back through the import's own code
        Uri tree = LocalDocuments.register(made[0]);
        List<Saves.Candidate> back = Saves.candidates(Saves.find(game, Saves.top(tree), 3));
        // The static native converter is private, so reflection reaches it. The lambda turns
        // reflection's checked exceptions into AssertionError.
        Method facade = MainActivity.class.getDeclaredMethod("nativeConvertSave", byte[].class, boolean.class);
        facade.setAccessible(true);
        Saves.convert(game, back.get(0), (blob, meta) -> {
            try {
                return (byte[]) facade.invoke(null, blob, meta);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        assertNull(back.get(0).error);
        JSONObject slot = new JSONObject(json(back.get(0).slotFile));
        // the members by position, item 325 replaced, nils after the last member
        assertEquals(1395, slot.length());
        assertEquals(399, slot.getInt("399"));
        assertEquals(6, slot.getJSONArray("325").length());
        assertTrue(slot.isNull("400"));
        // The meta's first member, Day, comes back as member 0 with its value 3.
        assertEquals(3, new JSONObject(json(back.get(0).metaFile)).getInt("0"));

        // nothing to export: no folder is left, and the dialog says so
        new File(saves, "slot_0").delete();
        new File(saves, "meta_0").delete();
        File empty = tmp.newFolder("nothing");
        assertEquals("Export failed", exportInto(LocalDocuments.register(empty)));
        assertEquals("There are no saves to export.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The picked folder stays empty, so the export made no folder of its own.
        assertEquals(0, empty.list().length);
    }

    /**
     * Returns the newest dialog once the main looper has run the posted work of manageSaves.
     */
    private AlertDialog open(String lang) {
        MainActivity.manageSaves(lang, 3);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // the window's import or export button, and the picker's answer: the folder, or cancelled
    private void pick(int button, Uri tree) {
        click(open("en"), button);
        ShadowActivity.IntentForResult picker = shadowOf(game).getNextStartedActivityForResult();
        // RESULT_OK carries the folder as the intent's data, and a cancel sends no data.
        shadowOf(game).receiveResult(picker.intent, tree != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
            tree != null ? new Intent().setData(tree) : null);
    }

    private AlertDialog importFrom(Uri tree, String title) throws Exception {
        pick(DialogInterface.BUTTON_POSITIVE, tree);
        // A progress dialog must show right after the pick, before the background reading replaces
        // it.
        assertEquals("Reading the saves…", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        waitFor(title);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String exportInto(Uri tree) throws Exception {
        pick(DialogInterface.BUTTON_NEUTRAL, tree);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The export's result is whichever dialog replaces the one present after the pick, awaited
        // for up to 500 rounds of 20 ms, about ten seconds.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            Thread.sleep(20);
            idle();
        }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    // the title of the dialog that the background work shows, once it is there
    static String waitFor(String title) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && title.equals(String.valueOf(shadowOf(d).getTitle()))) return title;
            Thread.sleep(20);
        }
        // If the title never comes, the latest title is returned so that the caller's assertEquals
        // shows what appeared instead.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    static void idle() {
        // Runs every task posted to the main looper, so dialogs shown from posted work exist
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static List<String> items(AlertDialog dialog) {
        CharSequence[] items = shadowOf(dialog).getItems();
        String[] out = new String[items.length];
        for (int i = 0; i < items.length; i++) out[i] = items[i].toString();
        return Arrays.asList(out);
    }

    static List<String> sorted(String[] names) {
        // Sorts in place, since File.list gives no fixed order.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    static void write(File file, byte[] data) throws Exception {
        // Parent folders are made first, so fixtures can sit several levels deep.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    // a zipped save: "ZB" and the gzip of the JSON
    static byte[] zipped(String json) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('Z');
        out.write('B');
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    // the JSON of a zipped save, without the BOM
    static String json(byte[] zippedSave) throws Exception {
        String json = new String(Saves.unzip(zippedSave), StandardCharsets.UTF_8);
        return json.startsWith("\uFEFF") ? json.substring(1) : json;
    }

    // the 'E' form: the marker, the key, the iv and the AES/CBC body
    static byte[] encrypted(byte[] data) throws Exception {
        // The reader has to take the key and iv from the file itself, since both are written ahead
        // of the AES/CBC body with PKCS5 padding.
        byte[] key = new byte[16], iv = new byte[16];
        Arrays.fill(key, (byte) 1);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('E');
        out.write(key);
        out.write(iv);
        out.write(cipher.doFinal(data));
        return out.toByteArray();
    }
}
