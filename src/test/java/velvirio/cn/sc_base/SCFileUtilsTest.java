/*
 * Robolectric tests of SCFileUtils, all run inside a JUnit temporary folder. The first test walks
 * one file through create, overwrite, append, copy, rename and list, checking content and
 * existence along the way. The second covers the calls the utility refuses and the one that
 * overwrites. The third switches the shadowed external-storage state to see the app folder appear
 * only while storage is mounted. Paths are built as strings from the temporary root, so the
 * string-path API is what gets exercised.
 */
package velvirio.cn.sc_base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SCFileUtilsTest {
    /**
     * TemporaryFolder makes a fresh root before each test and deletes it afterwards, so no test
     * sees another's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The Robolectric application context, passed to the copy, rename and list calls.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void createWriteCopyRenameList() {
        // Neither a nor b exists yet, so createFile has to make the missing directories for the
        // assertion to hold.
        String dir = tmp.getRoot() + "/a/b";
        String src = dir + "/x.txt";
        assertTrue(SCFileUtils.createFile(dir, "x.txt"));
        SCFileUtils.overlayContentToFile(src, "old");
        // The second overlay replaces the first, so "old" must not survive in what is read back.
        SCFileUtils.overlayContentToFile(src, "one");
        SCFileUtils.appendContentToFile(src, "\r\ntwo");
        // "one" plus "\r\ntwo" reads back as "one\ntwo\n": each line comes back followed by "\n",
        // whatever break was written.
        assertEquals("one\ntwo\n", SCFileUtils.getContentFromFile(src));

        String out = tmp.getRoot() + "/c";
        // Directory c has not been made yet, so the copy has to create it.
        assertTrue(SCFileUtils.copyFile(context, src, out, "y.txt", false));
        assertTrue(SCFileUtils.reNameFile(context, out + "/y.txt", "z.txt"));
        ArrayList<File> files = new ArrayList<>();
        assertTrue(SCFileUtils.getCurrentDirFiles(context, files, out));
        // Only z.txt is listed, so the rename left no y.txt behind.
        assertEquals(Collections.singletonList(new File(out, "z.txt")), files);
        assertEquals("one\ntwo\n", SCFileUtils.getContentFromFile(out + "/z.txt"));
        assertTrue(SCFileUtils.isFile(out + "/z.txt"));
        assertFalse(SCFileUtils.isExits(out + "/y.txt"));
    }

    @Test
    public void refusalsAndOverwrites() throws Exception {
        String root = tmp.getRoot().getPath();
        File a = tmp.newFile("a.txt");
        File b = tmp.newFile("b.txt");
        SCFileUtils.overlayContentToFile(a.getPath(), "A");
        SCFileUtils.overlayContentToFile(b.getPath(), "B long");

        // Copy is refused both for a source that does not exist (none.txt) and for a source that
        // is a directory (root itself).
        assertFalse(SCFileUtils.copyFile(context, root + "/none.txt", root, "n.txt", true));
        assertFalse(SCFileUtils.copyFile(context, root, root, "n.txt", true));
        // an existing target is replaced whether or not it is deleted first
        assertTrue(SCFileUtils.copyFile(context, a.getPath(), root, "b.txt", false));
        assertEquals("A\n", SCFileUtils.getContentFromFile(b.getPath()));

        // Renaming onto a name already taken (b.txt) fails and a.txt is kept; renaming a missing
        // file fails too.
        assertFalse(SCFileUtils.reNameFile(context, a.getPath(), "b.txt"));
        assertFalse(SCFileUtils.reNameFile(context, root + "/none.txt", "c.txt"));
        assertTrue(a.exists());
        // Reading a missing file gives null rather than an empty string.
        assertNull(SCFileUtils.getContentFromFile(root + "/none.txt"));

        ArrayList<File> files = new ArrayList<>(Collections.singletonList(a));
        // Listing a plain file returns false, and the list, which held a beforehand, is left
        // empty.
        assertFalse(SCFileUtils.getCurrentDirFiles(context, files, a.getPath()));
        assertTrue(files.isEmpty());
        // createDir returns true even though a.txt is already a plain file.
        assertTrue(SCFileUtils.createDir(root, "a.txt"));
        // a file cannot be created under a plain file, nor can a device be listed
        assertFalse(SCFileUtils.createFile(a.getPath(), "x.txt"));
        assertFalse(SCFileUtils.getCurrentDirFiles(context, files, "/dev/null"));
    }

    @Test
    public void appFolderOnlyOnMountedStorage() {
        // With storage mounted, the path is <external storage>/velvirio/<package name>, and that
        // directory is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String path = SCFileUtils.bindAppPacketToPath(context);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "velvirio/" + context.getPackageName()),
                new File(path));
        assertTrue(new File(path).isDirectory());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Once storage is unmounted, the call gives null instead of a path.
        assertNull(SCFileUtils.bindAppPacketToPath(context));
    }
}
