package com.lanvotro.port;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

// Save import and export: finding saves in a picked folder, converting them,
// staging them and moving them into the game's save folder.
final class Saves {
  private Saves() {}

  // Save files: slot_<n> and meta_<n>, with an optional .json or .mp extension.
  private static final Pattern NAME = Pattern.compile("(slot|meta)_(\\d{1,2})(\\.json|\\.mp)?");

  // Backups are numbered from here, above the regular slots.
  static final int BACKUP_OFFSET = 10;

  // The folder name for replaced saves.
  static final String KEPT = "Cult of the Lamb replaced saves";

  // How many items of a slot's top-level array are kept before conversion.
  private static final int IOS_SHARED_KEYS = 1395;

  // UTF-8 BOM, put in front of every zipped save.
  static final byte[] BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

  // Whether a file number is one of the first `slots` slots or their backups.
  static boolean wanted(int n, int slots) {
    // Example with 3 slots: 0, 1 and 2, and the backups 10, 11 and 12.
    return (n >= 0 && n < slots) || (n >= BACKUP_OFFSET && n < BACKUP_OFFSET + slots);
  }

  // The game's save folder in the app's external files; null without one.
  static File root(Context context) {
    File external = context.getExternalFilesDir(null);
    return external == null ? null : new File(external, "user");
  }

  private static File incoming(Context context) {
    File external = context.getExternalFilesDir(null);
    return external == null ? null : new File(external, "user-incoming");
  }

  // A slot is taken when its slot file exists.
  static boolean taken(File root, int n) {
    return root != null && new File(root, "slot_" + n).isFile();
  }

  // ==== locate ====

  // A document in the picked tree.
  static final class Node {
    final Uri tree;
    final String id;
    final String name;
    final boolean dir;

    Node(Uri tree, String id, String name, boolean dir) {
      this.tree = tree;
      this.id = id;
      this.name = name;
      this.dir = dir;
    }

    Uri uri() {
      return DocumentsContract.buildDocumentUriUsingTree(tree, id);
    }
  }

  static Node top(Uri tree) {
    String id = DocumentsContract.getTreeDocumentId(tree);
    return new Node(tree, id, id, true);
  }

  private static List<Node> children(Context context, Node parent) {
    List<Node> out = new ArrayList<>();
    Uri under = DocumentsContract.buildChildDocumentsUriUsingTree(parent.tree, parent.id);
    String[] cols = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                     DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                     DocumentsContract.Document.COLUMN_MIME_TYPE};
    try (Cursor cursor = context.getContentResolver().query(under, cols, null, null, null)) {
      while (cursor != null && cursor.moveToNext()) {
        out.add(new Node(parent.tree, cursor.getString(0), cursor.getString(1),
          DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))));
      }
    }
    return out;
  }

  // ==== find ====
  // The picked folder is walked up to three levels below it.

  static final class Found {
    final Node node;
    final String kind;
    final int number;
    final String format;  // ".mp", ".json", or "" for no extension
    final int depth;      // 0 = directly inside the chosen folder

    Found(Node node, String kind, int number, String format, int depth) {
      this.node = node;
      this.kind = kind;
      this.number = number;
      this.format = format;
      this.depth = depth;
    }

    // Files that name the same slot are the same slot, so it goes to the one
    // nearer the chosen folder, and at the same depth to the better rank (.mp first).
    String target() {
      return kind + "_" + number;
    }

    boolean meta() {
      return "meta".equals(kind);
    }

    int rank() {
      return ".mp".equals(format) ? 0 : (".json".equals(format) ? 1 : 2);
    }
  }

  static List<Found> find(Context context, Node top, int slots) {
    List<Found> seen = new ArrayList<>();
    walk(context, top, 0, 3, slots, seen);
    List<Found> out = new ArrayList<>();
    for (Found found : seen) {
      // Looks for an earlier file naming the same slot. That file is replaced only by one nearer
      // the top or, at equal depth, of better rank.
      int i = 0;
      while (i < out.size() && !out.get(i).target().equals(found.target())) i++;
      if (i == out.size()) {
        out.add(found);
      } else if (found.depth < out.get(i).depth
              || (found.depth == out.get(i).depth && found.rank() < out.get(i).rank())) {
        out.set(i, found);
      }
    }
    // Sorted by number, then "slot" before "meta", since kinds are compared in reverse.
    out.sort((a, b) -> a.number != b.number ? a.number - b.number : b.kind.compareTo(a.kind));
    return out;
  }

  private static void walk(Context context, Node dir, int depth, int maxDepth, int slots,
                           List<Found> out) {
    for (Node child : children(context, dir)) {
      if (child.dir) {
        // Folders at depth 3 are not entered, so files are found at depths 0 to 3.
        if (depth < maxDepth) walk(context, child, depth + 1, maxDepth, slots, out);
        continue;
      }
      Matcher m = NAME.matcher(child.name);
      if (!m.matches()) continue;
      // NAME allows at most two digits, so the parse cannot overflow.
      int n = Integer.parseInt(m.group(2));
      if (wanted(n, slots)) {
        out.add(new Found(child, m.group(1), n,
          m.group(3) == null ? "" : m.group(3), depth));
      }
    }
  }

  // ==== convert ====

  private static byte[] read(Context context, Node node) throws IOException {
    try (InputStream in = context.getContentResolver().openInputStream(node.uri())) {
      if (in == null) throw new IOException("cannot read " + node.name);
      return readAll(in);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
    byte[] buf = new byte[65536];
    // Reading stops at the first read that returns no bytes.
    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    return out.toByteArray();
  }

  // Encrypted files are 'E', the AES key, the iv, then the AES/CBC body.
  private static byte[] decrypt(byte[] data) throws Exception {
    // One marker byte, a 16-byte key, a 16-byte iv and at least one 16-byte block make 49. Shorter
    // data, or data without the 'E', passes unchanged.
    if (data.length < 49 || data[0] != 'E') return data;
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE,
      new SecretKeySpec(Arrays.copyOfRange(data, 1, 17), "AES"),
      new IvParameterSpec(Arrays.copyOfRange(data, 17, 33)));
    return cipher.doFinal(data, 33, data.length - 33);
  }

  // Zipped saves are "ZB" or "ZP" followed by a gzip stream.
  private static boolean zipped(byte[] data) {
    return data.length > 2 && data[0] == 'Z' && (data[1] == 'B' || data[1] == 'P');
  }

  static byte[] unzip(byte[] data) throws IOException {
    // The gzip stream starts after the two marker bytes.
    try (GZIPInputStream in =
           new GZIPInputStream(new ByteArrayInputStream(data, 2, data.length - 2))) {
      return readAll(in);
    }
  }

  private static byte[] zip(byte[] json) throws IOException {
    ByteArrayOutputStream raw = new ByteArrayOutputStream(json.length / 8 + 64);
    raw.write('Z');
    raw.write('B');
    try (GZIPOutputStream gz = new GZIPOutputStream(raw)) {
      // The BOM goes inside the gzip, and only once.
      if (!startsWith(json, BOM)) gz.write(BOM);
      gz.write(json);
    }
    return raw.toByteArray();
  }

  private static boolean startsWith(byte[] data, byte[] prefix) {
    if (data.length < prefix.length) return false;
    for (int i = 0; i < prefix.length; i++) {
      if (data[i] != prefix[i]) return false;
    }
    return true;
  }

  // Whether the data, after a BOM and whitespace, starts a JSON object.
  private static boolean json(byte[] data) {
    int i = startsWith(data, BOM) ? 3 : 0;
    while (i < data.length
           && (data[i] == ' ' || data[i] == '\t' || data[i] == '\r' || data[i] == '\n')) {
      i++;
    }
    return i < data.length && data[i] == '{';
  }

  // A found file as a zipped JSON save: zipped saves pass as they are, JSON is
  // zipped, and anything else is taken as LZ4-packed MessagePack and converted.
  static byte[] convert(Context context, Found found, Converter converter) throws Exception {
    byte[] data = decrypt(read(context, found.node));
    if (zipped(data)) {
      // A zipped file passes as it is only when it holds JSON.
      if (!json(unzip(data))) throw new IOException(found.node.name + ": not a save");
      return data;  // already a save
    }
    boolean alreadyMp = ".mp".equals(found.format);
    // A .mp file always goes through MessagePack conversion, even when its bytes look like JSON.
    if (alreadyMp || !json(data)) {
      try {
        byte[] pc = Lz4.unpack(data);
        // Only slot data is cut down to IOS_SHARED_KEYS items before conversion; meta goes whole.
        if (!found.meta()) pc = MsgPack.keepItems(pc, IOS_SHARED_KEYS);
        data = converter.convert(pc, found.meta());
      } catch (Exception e) {
        throw new IOException(found.node.name + ": " + e.getMessage());
      }
      // The converter's output must itself be JSON before it is zipped.
      if (data == null || !json(data)) {
        throw new IOException(found.node.name + ": the game could not read it");
      }
    }
    return zip(data);
  }

  // A slot file and its meta file, if any, with their converted bytes.
  static final class Candidate {
    final int number;
    final Found slot;
    final Found meta;
    String error;    // set when conversion fails
    byte[] slotFile;
    byte[] metaFile;

    Candidate(int number, Found slot, Found meta) {
      this.number = number;
      this.slot = slot;
      this.meta = meta;
    }

    boolean backup() {
      return number >= BACKUP_OFFSET;
    }

    int shown() {
      // Example: slot 0 is shown as 1, and backup 11 as 2.
      return (backup() ? number - BACKUP_OFFSET : number) + 1;
    }
  }

  // One candidate per slot file, paired with the meta file of the same number.
  static List<Candidate> candidates(List<Found> found) {
    List<Candidate> out = new ArrayList<>();
    for (Found f : found) {
      // A meta file with no slot file of its number gets no candidate.
      if (f.meta()) continue;
      Found meta = null;
      for (Found m : found) {
        if (m.meta() && m.number == f.number) meta = m;
      }
      out.add(new Candidate(f.number, f, meta));
    }
    return out;
  }

  static void convert(Context context, Candidate c, Converter converter) {
    try {
      c.slotFile = convert(context, c.slot, converter);
      if (c.meta != null) c.metaFile = convert(context, c.meta, converter);
    } catch (Throwable t) {
      // After a failure, error is set, and slotFile may already be filled when it was the meta
      // file that failed. String.valueOf gives "null" for a throwable without a message, so error
      // is never left null here.
      c.error = String.valueOf(t.getMessage());
    }
  }

  // What a save file says about itself; each field keeps its default when the
  // file does not say.
  static final class Info {
    int day;
    String cult;
    double playTime;
  }

  // Null when the bytes are not a readable zipped JSON save.
  static Info info(byte[] slotFile) {
    if (slotFile == null || !zipped(slotFile)) return null;
    try {
      byte[] json = unzip(slotFile);
      int start = startsWith(json, BOM) ? BOM.length : 0;
      JSONObject o = new JSONObject(
        new String(json, start, json.length - start, "UTF-8"));
      Info out = new Info();
      out.day = o.optInt("Day");
      // A JSON null gives a null cult name, as a missing one does.
      out.cult = o.isNull("CultName") ? null : o.optString("CultName", null);
      out.playTime = o.optDouble("PlayTime", 0d);
      return out;
    } catch (Throwable t) {
      return null;
    }
  }

  // A slot's info, read from its meta file. Null when the slot is not taken;
  // empty when the meta file is missing, unreadable or not a save.
  static Info slotInfo(File root, int n) {
    if (!taken(root, n)) return null;
    File meta = new File(root, "meta_" + n);
    try {
      try (InputStream in = new FileInputStream(meta)) {
        byte[] data = readAll(in);
        Info out = info(data);
        return out != null ? out : new Info();
      }
    } catch (IOException e) {
      return new Info();
    }
  }

  // Files are written and synced to a staging folder, the "ready" marker last;
  // a staging folder without it is unfinished.
  static void stage(Context context, List<String> names, List<byte[]> files) throws IOException {
    File dir = incoming(context);
    if (dir == null) throw new IOException("no external files folder");
    // Anything left from an earlier staging is cleared first.
    deleteTree(dir);
    if (!dir.mkdirs()) {
      throw new IOException("cannot make " + dir);
    }
    for (int i = 0; i < names.size(); i++) {
      write(new File(dir, names.get(i)), files.get(i));
    }
    // Written last: apply() treats a folder without it as unfinished.
    write(new File(dir, "ready"), new byte[0]);
  }

  private static void write(File file, byte[] data) throws IOException {
    try (FileOutputStream o = new FileOutputStream(file)) {
      o.write(data);
      // Synced before the marker is written, so a marker on disk means every file before it is on
      // disk too.
      o.getFD().sync();
    }
  }

  private static void deleteTree(File dir) {
    File[] inner = dir.listFiles();
    if (inner != null) for (File e : inner) deleteTree(e);
    dir.delete();
  }

  // Moves a staged set into the save folder. Nothing staged, or no folder: null.
  static String apply(Context context) {
    File dir = incoming(context);
    File root = root(context);
    if (dir == null || root == null || !dir.isDirectory()) return null;
    if (!new File(dir, "ready").isFile()) {
      deleteTree(dir);
      return "saves: an unfinished import dropped";
    }
    // Every file an import would replace is set aside in a folder named for
    // the import.
    String stamp = stamp();
    File setAside = new File(keptDir(context), stamp);
    StringBuilder report = new StringBuilder("saves: imported");
    File[] files = dir.listFiles();
    if (files != null) {
      root.mkdirs();
      for (File file : files) {
        String name = file.getName();
        // Only save names move, which skips the marker.
        if (!NAME.matcher(name).matches()) continue;
        setAside(root, name, setAside, report);
        // A slot imported without its meta: the old meta is set aside too.
        if (name.startsWith("slot_") && !new File(dir, "meta_" + name.substring(5)).isFile()) {
          setAside(root, "meta_" + name.substring(5), setAside, report);
        }
        report.append(' ').append(file.renameTo(new File(root, name))
          ? name : name + " (FAILED)");
      }
    }
    // The staging folder is removed whether or not each move worked.
    deleteTree(dir);
    return report.toString();
  }

  // Whether Download/ can be written: from Android 11 (API 30) on, or with
  // WRITE_EXTERNAL_STORAGE granted.
  private static boolean downloadsWritable(Context context) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        || context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
          == android.content.pm.PackageManager.PERMISSION_GRANTED;
  }

  // Where replaced saves are kept: Download/ while the app can write there,
  // app-specific external data otherwise.
  private static File keptDir(Context context) {
    if (downloadsWritable(context)) {
      return new File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        KEPT);
    }
    // The same place that keptShown names.
    return new File(context.getExternalFilesDir(null), "replaced");
  }

  // The location to tell the user about.
  static String keptShown(Context context) {
    if (downloadsWritable(context)) return Environment.DIRECTORY_DOWNLOADS + "/" + KEPT;
    return "Android/data/" + context.getPackageName() + "/files/replaced";
  }

  // Moves an existing save file into the given folder; a zipped one is kept as
  // its JSON (.json). When that fails, the file is moved whole to a "replaced"
  // folder beside the save folder.
  private static void setAside(File root, String name, File folder, StringBuilder report) {
    File old = new File(root, name);
    if (!old.exists()) return;
    try {
      byte[] data;
      try (InputStream in = new FileInputStream(old)) {
        data = readAll(in);
      }
      String kept = name;
      if (zipped(data)) {
        // .json: the payload inside the gzip, not the gzip itself.
        byte[] json = unzip(data);
        data = Arrays.copyOfRange(json, startsWith(json, BOM) ? BOM.length : 0, json.length);
        kept = name + ".json";
      }
      // The folder is made only once there is a file to set aside.
      if (!folder.isDirectory() && !folder.mkdirs()) {
        throw new IOException("cannot make " + folder);
      }
      write(new File(folder, kept), data);
      // The old file is deleted only after its copy is written and synced.
      if (!old.delete()) throw new IOException("cannot delete " + old);
      report.append(" (old ").append(name).append(" kept as ").append(new File(folder, kept))
        .append(')');
    } catch (IOException e) {
      // Kept whole under its own name, or reported as not kept.
      File where = new File(new File(old.getParentFile().getParentFile(), "replaced"), folder.getName());
      where.mkdirs();
      report.append(old.renameTo(new File(where, name))
        ? " (old " + name + " kept in " + where + ": " + e.getMessage() + ")"
        : " (old " + name + " NOT kept: " + e.getMessage() + ")");
    }
  }

  static String stamp() {
    return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
  }

  // ==== export ====
  // Each zipped slot or meta file is converted to MessagePack, packed,
  // encrypted and written as a .mp file into `folder`: the document URI of a
  // folder in the picked tree, as MainActivity.savesExport makes it, not a
  // tree URI, which createDocument cannot resolve.

  // JSON in, MessagePack out.
  interface ToMessagePack {
    byte[] convert(byte[] json, boolean meta);
  }

  // MessagePack in, JSON out.
  interface Converter {
    byte[] convert(byte[] mp, boolean meta);
  }

  static int export(Context context, File root, Uri folder, ToMessagePack convert) throws Exception {
    ContentResolver resolver = context.getContentResolver();
    File[] files = root.listFiles();
    if (files == null) return 0;
    // Sorted so files are written in name order.
    Arrays.sort(files);
    int written = 0;
    for (File file : files) {
      if (!file.isFile() || !NAME.matcher(file.getName()).matches()) continue;
      // NAME also accepts .json and .mp names; only extensionless files are exported.
      if (file.getName().contains(".")) continue;  // only files without an extension
      byte[] data;
      try (InputStream in = new FileInputStream(file)) {
        data = readAll(in);
      }
      // Files that are not zipped saves are skipped and not counted.
      if (!zipped(data)) continue;
      byte[] json = unzip(data);
      // The BOM is stripped before the JSON goes to the converter.
      if (startsWith(json, BOM)) json = Arrays.copyOfRange(json, BOM.length, json.length);
      boolean meta = file.getName().startsWith("meta_");
      byte[] mp = convert.convert(json, meta);
      byte[] pc = Lz4.pack(MsgPack.toPc(mp, meta));
      byte[] out = encrypt(pc);
      String name = file.getName() + ".mp";
      Uri made = DocumentsContract.createDocument(resolver, folder, "application/octet-stream", name);
      if (made == null) throw new IOException("cannot write " + name);
      // "w" truncates.
      try (OutputStream o = resolver.openOutputStream(made, "w")) {
        if (o == null) throw new IOException("cannot write " + name);
        o.write(out);
      }
      written++;
    }
    return written;
  }

  // The form decrypt() reads: 'E', a random AES key, a random iv, then the
  // AES/CBC body.
  private static byte[] encrypt(byte[] data) throws Exception {
    SecureRandom rng = new SecureRandom();
    byte[] key = new byte[16];
    byte[] iv = new byte[16];
    rng.nextBytes(key);
    rng.nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE,
      new SecretKeySpec(key, "AES"),
      new IvParameterSpec(iv));
    byte[] body = cipher.doFinal(data);
    // Same layout decrypt() reads: the body starts at 33, after 1 + 16 + 16 bytes.
    byte[] out = new byte[33 + body.length];
    out[0] = 'E';
    System.arraycopy(key, 0, out, 1, 16);
    System.arraycopy(iv, 0, out, 17, 16);
    System.arraycopy(body, 0, out, 33, body.length);
    return out;
  }

  // ==== MessagePack ====
  static final class MsgPack {
    private MsgPack() {}

    // The data item that is replaced by TWITCH_DEFAULT.
    static final int TWITCH = 325;

    static final int PC_DATA_ITEMS = 1395;
    static final int PC_META_ITEMS = 31;
    private static final byte[] TWITCH_DEFAULT = {
        (byte) 0x96, (byte) 0xC0, (byte) 0xC3, (byte) 0xCA, 0x41,
        (byte) 0xA0, 0x00, 0x00, (byte) 0xC3, (byte) 0xC3, (byte) 0xC3,
      };

    // Cuts a top-level array down to its first `keep` items; anything else
    // passes as it is.
    static byte[] keepItems(byte[] data, int keep) throws IOException {
      try {
        int[] pos = {0};
        int head = data[0] & 0xFF;
        int items;
        if (head >= 0x90 && head <= 0x9F) {
          items = data[0] & 0x0F;
          pos[0] = 1;
        } else if (head == 0xDC) {
          items = uint(data, 1, 2);
          pos[0] = 3;
        } else if (head == 0xDD) {
          items = uint(data, 1, 4);
          pos[0] = 5;
        } else {
          return data;
        }
        // An array that is already short enough comes back as the same array.
        if (items <= keep) return data;
        for (int i = 0; i < keep; i++) skip(data, pos);
        ByteArrayOutputStream out = new ByteArrayOutputStream(pos[0] + 5);
        // The header is always rewritten as array32. Example: an array16 of 1400 items cut to 1395
        // starts DD 00 00 05 73, followed by the first 1395 items unchanged.
        out.write(0xDD);
        out.write(keep >>> 24);
        out.write(keep >>> 16);
        out.write(keep >>> 8);
        out.write(keep);
        int headerLen = (head >= 0x90 && head <= 0x9F) ? 1
          : (head == 0xDC ? 3 : 5);
        // Copies the items from after the old header to the end of the last kept item.
        out.write(data, headerLen, pos[0] - headerLen);
        return out.toByteArray();
      } catch (ArrayIndexOutOfBoundsException e) {
        throw new IOException("msgpack: the data ends early");
      }
    }

    // A MessagePack array in, the PC layout out: meta keeps up to 31 items;
    // data keeps up to 1395, with item 325 replaced by a default, padded with
    // nils and closed with an empty array.
    static byte[] toPc(byte[] mp, boolean meta) throws IOException {
      try {
        int[] pos = {0};
        int head = mp[0] & 0xFF;
        int items;
        if (head >= 0x90 && head <= 0x9F) {
          items = mp[0] & 0x0F;
          pos[0] = 1;
        } else if (head == 0xDC) {
          items = uint(mp, 1, 2);
          pos[0] = 3;
        } else if (head == 0xDD) {
          items = uint(mp, 1, 4);
          pos[0] = 5;
        } else {
          throw new IOException("msgpack: not an array");
        }
        // A data array must reach item TWITCH, so it needs at least TWITCH + 1 items.
        if (!meta && items <= TWITCH) {
          throw new IOException("msgpack: " + items + " items, not a DataManager");
        }
        int keep = Math.min(items, meta ? PC_META_ITEMS : PC_DATA_ITEMS);
        // Data always declares 1396 items: 1395 kept or padded, plus the closing array. Meta
        // declares only what it keeps. Example: 1000 data items give DC 05 74, the 1000 items, 395
        // nils and 90, while 40 meta items give DC 00 1F and the first 31.
        int written = meta ? keep : PC_DATA_ITEMS + 1;  // + the closing array for data
        ByteArrayOutputStream out = new ByteArrayOutputStream(mp.length + 16);
        out.write(0xDC);
        out.write(written >>> 8);
        out.write(written);
        for (int i = 0; i < keep; i++) {
          int start = pos[0];
          // The replaced item is still skipped in the input, so the items after it stay aligned.
          skip(mp, pos);
          if (!meta && i == TWITCH) {
            out.write(TWITCH_DEFAULT, 0, TWITCH_DEFAULT.length);
          } else {
            out.write(mp, start, pos[0] - start);
          }
        }
        if (!meta) {
          // missing items are nil
          for (int i = keep; i < PC_DATA_ITEMS; i++) {
            out.write(0xC0);
          }
          // an empty array closes the data
          out.write(0x90);
        }
        return out.toByteArray();
      } catch (ArrayIndexOutOfBoundsException e) {
        throw new IOException("msgpack: the data ends early");
      }
    }

    private static int uint(byte[] data, int at, int bytes) {
      int v = 0;
      // Big-endian. With four bytes, values from 80000000 up give a negative int.
      for (int i = 0; i < bytes; i++) v = (v << 8) | (data[at + i] & 0xFF);
      return v;
    }

    // Skips one value, nested values included.
    private static void skip(byte[] d, int[] p) throws IOException {
      int b = d[p[0]++] & 0xFF;
      // Each of these is a whole value in one byte: positive and negative fixint, nil, false and
      // true.
      if (b <= 0x7F || b >= 0xE0 || b == 0xC0 || b == 0xC2 || b == 0xC3) return;
      long n = 0;
      if (b >= 0xA0 && b <= 0xBF) {
        p[0] += b & 0x1F;
        return;
      }
      if (b >= 0x90 && b <= 0x9F) {
        n = b & 0x0F;
      } else if (b >= 0x80 && b <= 0x8F) {
        // A map holds two values per entry.
        n = 2L * (b & 0x0F);
      } else {
        switch (b) {
          case 0xCC:
          case 0xD0: p[0] += 1; break;
          case 0xCD:
          case 0xD1: p[0] += 2; break;
          case 0xCE:
          case 0xD2: p[0] += 4; break;
          case 0xCF:
          case 0xD3: p[0] += 8; break;
          // Fixext is one type byte plus 1, 2, 4, 8 or 16 data bytes.
          case 0xD4: p[0] += 2; break;
          case 0xD5: p[0] += 3; break;
          case 0xD6: p[0] += 5; break;
          case 0xD7: p[0] += 9; break;
          case 0xD8: p[0] += 17; break;
          case 0xC4:
          case 0xD9: p[0] += uint(d, p[0], 1) + 1; break;
          case 0xC5:
          case 0xDA: p[0] += uint(d, p[0], 2) + 2; break;
          case 0xC6:
          case 0xDB: p[0] += uint(d, p[0], 4) + 4; break;
          // ext8, ext16 and ext32 are the length bytes, one type byte, then the data, so ext8
          // takes 1 + 1 + length.
          case 0xC7: p[0] += uint(d, p[0], 1) + 2; break;
          case 0xC8: p[0] += uint(d, p[0], 2) + 3; break;
          case 0xC9: p[0] += uint(d, p[0], 4) + 5; break;
          case 0xCA: p[0] += 4; break;
          case 0xCB: p[0] += 8; break;
          case 0xDC:
            n = uint(d, p[0], 2);
            p[0] += 2;
            break;
          case 0xDD:
            // Counts are unsigned. Without the mask, a 32-bit count from 80000000 up would go
            // negative and the loop would skip nothing.
            n = uint(d, p[0], 4) & 0xFFFFFFFFL;
            p[0] += 4;
            break;
          case 0xDE:
            n = 2L * uint(d, p[0], 2);
            p[0] += 2;
            break;
          case 0xDF:
            n = 2L * (uint(d, p[0], 4) & 0xFFFFFFFFL);
            p[0] += 4;
            break;
          default:
            throw new IOException("msgpack: code " + b + " where an item should be");
        }
      }
      for (long i = 0; i < n; i++) skip(d, p);
    }
  }

  // MessagePack-CSharp LZ4 containers: an array of an ext 98 holding the block
  // lengths followed by the blocks, or a single ext 99 block. Anything else
  // passes as it is.
  static final class Lz4 {
    // The most one block unpacks to.
    static final int BLOCK = 32768;

    private final byte[] data;
    private int pos;

    private Lz4(byte[] data) {
      this.data = data;
    }

    static byte[] unpack(byte[] bytes) throws IOException {
      // Fewer than 3 bytes cannot hold either container.
      if (bytes.length < 3) return bytes;
      try {
        return unpackStrict(bytes);
      } catch (ArrayIndexOutOfBoundsException e) {
        throw new IOException("lz4: the data ends early");
      }
    }

    private static byte[] unpackStrict(byte[] bytes) throws IOException {
      Lz4 mp = new Lz4(bytes);
      // A block array is an array whose first element is the ext 98 of lengths and whose other
      // parts - 1 elements are the bin blocks.
      int parts = mp.arrayHeader();
      if (parts > 1) {
        int[] ext = mp.extHeader();
        if (ext != null && ext[0] == 98) {  // MessagePack-CSharp LZ4BlockArray
          // The lengths fill the ext body up to this end.
          int end = mp.pos + ext[1];
          List<Integer> lengths = new ArrayList<>();
          while (mp.pos < end) lengths.add((int) mp.integer());
          // Each bin block needs exactly one length.
          if (lengths.size() != parts - 1) {
            throw new IOException("lz4: " + lengths.size()
              + " lengths for " + (parts - 1) + " blocks");
          }
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          for (int length : lengths) {
            int size = mp.binHeader();
            // Each block must decode to its listed length.
            out.write(block(bytes, mp.pos, size, length));
            mp.pos += size;
          }
          return out.toByteArray();
        }
      }
      // Not a block array: the data is read again from the start as a single ext 99.
      mp.pos = 0;
      int[] block = mp.extHeader();
      if (block != null && block[0] == 99) {  // MessagePack-CSharp LZ4Block
        int end = mp.pos + block[1];
        // Inside ext 99 the unpacked length comes first as a MessagePack integer, and the rest of
        // the ext body is the block.
        int length = (int) mp.integer();
        return block(bytes, mp.pos, end - mp.pos, length);
      }
      return bytes;
    }

    private int readU8() {
      return data[pos++] & 0xFF;
    }

    private int readU16() {
      return (readU8() << 8) | readU8();
    }

    private long readU32() {
      return ((long) readU16() << 16) | readU16();
    }

    private int arrayHeader() {
      int b = readU8();
      if (b >= 0x90 && b <= 0x9F) return b & 0x0F;
      if (b == 0xDC) return readU16();
      if (b == 0xDD) return (int) readU32();
      return -1;
    }

    // An extension's type and size, or null when there is none.
    private int[] extHeader() {
      int b = readU8();
      int size;
      switch (b) {
        case 0xD4:
          size = 1;
          break;
        case 0xD5:
          size = 2;
          break;
        case 0xD6:
          size = 4;
          break;
        case 0xD7:
          size = 8;
          break;
        case 0xD8:
          size = 16;
          break;
        case 0xC7:
          size = readU8();
          break;
        case 0xC8:
          size = readU16();
          break;
        case 0xC9:
          size = (int) readU32();
          break;
        default:
          return null;
      }
      // Types 98 and 99 read the same whether signed or unsigned.
      return new int[] {(byte) readU8(), size};  // the type byte is signed
    }

    private int binHeader() throws IOException {
      int b = readU8();
      if (b == 0xC4) return readU8();
      if (b == 0xC5) return readU16();
      if (b == 0xC6) return (int) readU32();
      throw new IOException("lz4: no block where one should be");
    }

    private long integer() throws IOException {
      int b = readU8();
      if (b <= 0x7F) return b;
      // Negative fixint: E0 to FF are -32 to -1.
      if (b >= 0xE0) return (byte) b;
      switch (b) {
        case 0xCC:
          return readU8();
        case 0xCD:
          return readU16();
        case 0xCE:
          return readU32();
        case 0xCF:
          // readU32 returns a long, so the shift keeps all 64 bits.
          return (readU32() << 32) | readU32();
        case 0xD0:
          return (byte) readU8();
        case 0xD1:
          return (short) readU16();
        case 0xD2:
          return (int) readU32();
        case 0xD3:
          return (readU32() << 32) | readU32();
        default:
          throw new IOException("lz4: no length where one should be");
      }
    }

    // Packs as an LZ4BlockArray of literal-only blocks; every block must read
    // back to its input before it is written.
    static byte[] pack(byte[] bytes) throws IOException {
      // There is always at least one block, so empty input packs to one empty block. Example:
      // 70000 bytes make 3 blocks of 32768, 32768 and 4464.
      int blocks = Math.max(1, (bytes.length + BLOCK - 1) / BLOCK);
      ByteArrayOutputStream lengths = new ByteArrayOutputStream();
      for (int i = 0; i < blocks; i++) {
        writeInt(lengths, Math.min(BLOCK, bytes.length - i * BLOCK));
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length + bytes.length / 100 + 64);
      // One more element than blocks, because the ext 98 holding the lengths comes first.
      int parts = blocks + 1;
      if (parts <= 15) {
        out.write(0x90 | parts);
      } else {
        out.write(0xDC);
        out.write(parts >>> 8);
        out.write(parts);
      }
      // The lengths ext uses fixext when its body is 1, 2, 4, 8 or 16 bytes, and ext8 or ext16
      // otherwise. The three blocks above take 3 + 3 + 3 = 9 bytes, so C7 09.
      int lengthBytes = lengths.size();
      if (lengthBytes == 1) {
        out.write(0xD4);
      } else if (lengthBytes == 2) {
        out.write(0xD5);
      } else if (lengthBytes == 4) {
        out.write(0xD6);
      } else if (lengthBytes == 8) {
        out.write(0xD7);
      } else if (lengthBytes == 16) {
        out.write(0xD8);
      } else if (lengthBytes <= 0xFF) {
        out.write(0xC7);
        out.write(lengthBytes);
      } else {
        out.write(0xC8);
        out.write(lengthBytes >>> 8);
        out.write(lengthBytes);
      }
      // In either form the type byte follows the size.
      out.write(98);
      lengths.writeTo(out);
      for (int i = 0; i < blocks; i++) {
        int offset = i * BLOCK;
        int length = Math.min(BLOCK, bytes.length - offset);
        ByteArrayOutputStream raw = new ByteArrayOutputStream(length / 255 + length + 16);
        // Literal-only block: a token whose high nibble is the literal count, any extra length
        // bytes, then the literals, with no match. Example, 300 bytes: token F0, then 300 - 15 =
        // 285 written as FF and 30, which reads back as 15 + 255 + 30.
        if (length < 15) {
          raw.write(length << 4);
        } else {
          raw.write(0xF0);
          int left;
          for (left = length - 15; left >= 0xFF; left -= 0xFF) raw.write(0xFF);
          raw.write(left);
        }
        raw.write(bytes, offset, length);
        byte[] block = raw.toByteArray();
        // Read back with the same decoder that import uses.
        byte[] unpacked = block(block, 0, block.length, length);
        if (!Arrays.equals(unpacked,
              Arrays.copyOfRange(bytes, offset, offset + length))) {
          throw new IOException("lz4: a block does not read back");
        }
        // Blocks are always written as bin32, whatever their size.
        out.write(0xC6);
        out.write(block.length >>> 24);
        out.write(block.length >>> 16);
        out.write(block.length >>> 8);
        out.write(block.length);
        out.write(block, 0, block.length);
      }
      return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int n) {
      if (n <= 0x7F) {
        out.write(n);
      } else if (n <= 0xFF) {
        out.write(0xCC);
        out.write(n);
      } else if (n <= 0xFFFF) {
        out.write(0xCD);
        out.write(n >>> 8);
        out.write(n);
      } else {
        out.write(0xCE);
        out.write(n >>> 24);
        out.write(n >>> 16);
        out.write(n >>> 8);
        out.write(n);
      }
    }

    // Decodes one raw LZ4 block to exactly uncompressedLength bytes.
    static byte[] block(byte[] data, int at, int length, int uncompressedLength) throws IOException {
      byte[] out = new byte[uncompressedLength];
      int i = at;
      int o = 0;
      int end = at + length;
      while (i < end) {
        int token = data[i++] & 0xFF;
        int run = token >>> 4;
        if (run == 15) {
          // A run of 15 continues in extra bytes. Each 255 adds 255, and the first byte below 255
          // adds itself and ends it, so 15 followed by FF 05 gives 15 + 255 + 5 = 275.
          for (int b; (b = data[i] & 0xFF) == 255; ) {
            run += b;
            i++;
          }
          run += data[i++] & 0xFF;
        }
        System.arraycopy(data, i, out, o, run);
        i += run;
        o += run;
        // A block ends on literals, with no offset after them.
        if (i >= end) break;  // the last sequence is literals only
        int offset = (data[i] & 0xFF) | ((data[i + 1] & 0xFF) << 8);
        i += 2;
        int match = token & 0x0F;
        if (match == 15) {
          for (int b; (b = data[i] & 0xFF) == 255; ) {
            match += b;
            i++;
          }
          match += data[i++] & 0xFF;
        }
        // A match is at least 4 bytes long, so the nibble and its extra bytes count up from 4.
        match += 4;
        // The offset counts back from the output written so far, so it must lie between 1 and o.
        if (offset == 0 || offset > o) {
          throw new IOException("lz4: a bad offset");
        }
        // An offset shorter than the match copies bytes this same loop has just written. Offset 1
        // with a match of 6 repeats the last byte six times, which one arraycopy would not do.
        for (int k = 0; k < match; k++) {  // byte by byte: runs overlap
          out[o] = out[o - offset];
          o++;
        }
      }
      // The block must fill exactly the length given for it.
      if (o != uncompressedLength) {
        throw new IOException("lz4: " + o + " bytes, not " + uncompressedLength);
      }
      return out;
    }
  }
}
