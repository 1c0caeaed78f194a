/*
 * Runs the static IO helpers under Robolectric against real files, a local HTTP server and the
 * OptionsDbHelper table, and checks where they put and find files. Where files go depends on the
 * static IO.SD_CARD. A mounted value means the hidden brand folder on external storage, and
 * "root_filesystem" means the app files directory. Null means the choice saved under
 * "save_to_sdcard" or, if none is saved, the card state at that moment. Because SD_CARD is static
 * and outlives a test, each test sets it before relying on it.
 */
package com.peldenix.dmf.untils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.peldenix.dmf.base.Const;
import com.peldenix.dmf.base.DmfWebServiceConfiguration;
import com.peldenix.dmf.persistence.OptionsDbHelper;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class IOTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The tests expect readTextFileContent to end every line with this separator, the last one
     * included: "one\ntwo" reads back as one, sep, two, sep.
     */
    private final String sep = System.getProperty("line.separator");

    /**
     * The hidden folder IO uses on external storage when the card is chosen.
     */
    private File brandDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "." + DmfWebServiceConfiguration.DMF_BrandCode);
    }

    /** Whether this process still holds a descriptor open on the file (Linux /proc). */
    private static boolean isOpen(File file) throws Exception {
        // Each entry in /proc/self/fd links to a file this process has open, so a match means a
        // stream on the file was left open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (file.getCanonicalPath().equals(fd.getCanonicalPath())) {
                return true;
            }
        }
        return false;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void textFilesAreWrittenAndReadBack() throws Exception {
        IO.writeContentToFile(context, "note.txt", "one\ntwo");
        assertEquals("one" + sep + "two" + sep, IO.readTextFileContent(context, "note.txt"));
        assertEquals("one" + sep + "two" + sep,
                IO.readTextFileContent(context.getFileStreamPath("note.txt")));

        // Writing empty content truncates the file, and an empty file reads back as an empty
        // string, not as a lone separator.
        IO.writeContentToFile(context, "note.txt", "");
        assertEquals("", IO.readTextFileContent(context, "note.txt"));
    }

    @Test
    public void createDirPicksTheStorageRoot() {
        File parent = context.getCacheDir();
        // When a parent is given, the nested path a/b is made under it.
        File sub = IO.createDir(context, "a/b", parent);
        assertEquals(new File(parent, "a/b"), sub);
        assertTrue(sub.isDirectory());

        IO.SD_CARD = Environment.MEDIA_MOUNTED;
        File onCard = IO.createDir(context, "images", null);
        assertEquals(new File(brandDir(), "images"), onCard);
        assertTrue(onCard.isDirectory());

        // Any value other than mounted falls back to the app files directory.
        IO.SD_CARD = "root_filesystem";
        File internal = IO.createDir(context, "images", null);
        assertEquals(context.getFileStreamPath("images"), internal);
        assertTrue(internal.isDirectory());
    }

    @Test
    public void storageChoiceIsSavedOnFirstUseAndKept() {
        OptionsDbHelper options = OptionsDbHelper.getInstance(context);

        // Saving null clears the choice, since getValue reads a NULL value back as null, just as
        // for a missing row.
        options.update("save_to_sdcard", null);
        IO.SD_CARD = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With SD_CARD null and no saved choice, IO checks the card, finds it mounted, uses it and
        // saves that state.
        assertEquals(new File(brandDir(), "kept"), IO.createDir(context, "kept", null));
        assertEquals(Environment.MEDIA_MOUNTED, options.getValue("save_to_sdcard"));

        // A later run reads the saved choice, not the card.
        IO.SD_CARD = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(new File(brandDir(), "kept"), IO.createDir(context, "kept", null));

        options.update("save_to_sdcard", null);
        IO.SD_CARD = null;
        // The choice is cleared while the card is still unmounted from above, so the app files
        // directory is used and "root_filesystem" is saved.
        assertEquals(context.getFileStreamPath("kept"), IO.createDir(context, "kept", null));
        assertEquals("root_filesystem", options.getValue("save_to_sdcard"));

        IO.SD_CARD = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Once "root_filesystem" is saved, a mounted card no longer matters.
        assertEquals(context.getFileStreamPath("kept"), IO.createDir(context, "kept", null));
    }

    @Test
    public void downloadFileSavesTheBodyAndKeepsACachedFile() throws Exception {
        // One-element arrays let the handler lambda see a body changed later and hand back the
        // header it received.
        final String[] body = { "first" };
        final String[] userAgent = { null };
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            userAgent[0] = exchange.getRequestHeaders().getFirst("User-Agent");
            String path = exchange.getRequestURI().getPath();
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            // A missing file answers 404; a broken one ends after 3 of its 10 bytes.
            exchange.sendResponseHeaders(path.endsWith("missing.png") ? 404 : 200,
                    path.endsWith("broken.png") ? 10 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes, 0, path.endsWith("broken.png") ? 3 : bytes.length);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/logo.png";
        IO.SD_CARD = Environment.MEDIA_MOUNTED;
        File saved = new File(brandDir(), "downloads/logo.png");
        try {
            // The file takes the URL's last path segment, logo.png, and is saved under downloads
            // in the brand folder.
            assertTrue(IO.downloadFile(context, url, "downloads", false));
            assertEquals("first", read(saved));
            assertEquals(Const.userAgent, userAgent[0]);
            assertFalse(isOpen(saved));

            body[0] = "second";
            assertTrue(IO.downloadFile(context, url, "downloads", false));
            // With overwrite false, an existing file is kept and the call still returns true.
            assertEquals("first", read(saved));
            // With overwrite true, the body is fetched again and replaces the file.
            assertTrue(IO.downloadFile(context, url, "downloads", true));
            assertEquals("second", read(saved));

            // Neither an error page nor a cut-off body is kept as a cached file.
            for (String name : new String[] { "missing.png", "broken.png" }) {
                assertFalse(IO.downloadFile(context, url.replace("logo.png", name), "downloads", false));
                assertFalse(new File(brandDir(), "downloads/" + name).exists());
            }
        } finally {
            server.stop(0);
        }
        // Once the server is stopped the connection fails, and downloadFile returns false even
        // with overwrite true.
        assertFalse(IO.downloadFile(context, url, "downloads", true));
    }

    @Test
    public void storedFilesAreFoundUnderTheStorageRoot() throws Exception {
        IO.SD_CARD = Environment.MEDIA_MOUNTED;
        // getFileStream and getBitmapFromPath both take a path relative to the storage root that
        // createDir uses.
        File image = new File(IO.createDir(context, "folder", null), "name.png");
        // The image is 4 by 3, so a swapped width and height would fail the checks.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB), "png", image);

        InputStream in = IO.getFileStream(context, "folder/name.png");
        assertNotNull(in);
        in.close();
        assertNull(IO.getFileStream(context, "folder/missing.png"));
        // Both a missing file and a null path give null.
        assertNull(IO.getFileStream(context, null));

        Bitmap bitmap = IO.getBitmapFromPath(context, "folder/name.png");
        assertEquals(4, bitmap.getWidth());
        assertEquals(3, bitmap.getHeight());
        assertNull(IO.getBitmapFromPath(context, "folder/missing.png"));
        // getDrawableBitmapFromPath takes the absolute path instead of a relative one.
        assertEquals(4, IO.getDrawableBitmapFromPath(context, image.getPath()).getBitmap().getWidth());
    }

    @Test
    public void fileHelpers() throws Exception {
        // The name is the part after the last slash, or the whole string when there is no slash.
        assertEquals("c.png", IO.getFileName("http://host/a/b/c.png"));
        assertEquals("plain.png", IO.getFileName("plain.png"));

        File src = new File(context.getFilesDir(), "src.txt");
        Files.write(src.toPath(), "copied".getBytes(StandardCharsets.UTF_8));
        File dest = new File(context.getFilesDir(), "dest.txt");
        assertTrue(IO.isFilePath(src.getPath()));
        assertFalse(IO.isFilePath(dest.getPath()));
        assertTrue(IO.copyFiles(src, dest));
        assertEquals("copied", read(dest));
        assertFalse(IO.copyFiles(new File(context.getFilesDir(), "missing.txt"), dest));
    }

    @Test
    public void deleteOlderFileRemovesOnlyOldFiles() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "cleanup");
        File sub = new File(root, "sub");
        sub.mkdirs();
        // This is two hours before now: 2 × 60 × 60 × 1000 = 7,200,000 ms.
        long twoHoursAgo = System.currentTimeMillis() - 2 * 60 * 60 * 1000;
        File old = new File(root, "old.txt");
        File oldInSub = new File(sub, "old.txt");
        File fresh = new File(sub, "fresh.txt");
        for (File file : new File[] { old, oldInSub, fresh }) {
            file.createNewFile();
        }
        old.setLastModified(twoHoursAgo);
        oldInSub.setLastModified(twoHoursAgo);

        // The folder name is relative to external storage; with a limit of 60, files two hours old
        // are removed, in sub as well, while the file just made stays.
        IO.deleteOlderFile("cleanup", 60);
        assertFalse(old.exists());
        assertFalse(oldInSub.exists());
        assertTrue(fresh.exists());
        // The sub folder itself is kept.
        assertTrue(sub.isDirectory());

        // 25,600 free blocks of 4096 bytes are 100 MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 51200, 25600, 25600);
        // 25,600 × 4096 = 104,857,600 bytes, and dividing by 1,048,576 gives 100.
        assertEquals(100, IO.externalFreeSpaceSize());
        brandDir().mkdirs();
        // The brand folder is created first, so analizeDir runs on a folder that exists.
        IO.analizeDir();
    }
}
