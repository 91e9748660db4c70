/*
 * Tests TextFile, which opens one file at a time for reading ("r"), writing ("w") or appending
 * ("w+"), with mode letters in either case. open, writeLine and close return ErrorCode values, 0
 * meaning success, while readLine returns "" on trouble and sets its errorCode field instead. The
 * file also tests the static path helpers and the folder operations: size, search, newest
 * modification time and deletion.
 */
package app.runtime;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesAppendsAndReadsLines() throws Exception {
        // The path contains a doubled separator, which open accepts.
        String path = tmp.getRoot() + "//t.txt";
        TextFile f = new TextFile();
        assertEquals(0, f.open(path, "W"));
        assertEquals(0, f.writeLine("a b"));
        assertEquals(0, f.close());
        assertEquals(0, f.open(path, "w+"));
        assertEquals(0, f.writeLine("c"));
        assertEquals(0, f.close());
        // writeLine ends each line with CR LF, and "w+" adds to the existing text instead of
        // replacing it.
        assertEquals("a b\r\nc\r\n", new String(Files.readAllBytes(new File(path).toPath())));

        assertEquals(0, f.open(path, "R"));
        assertEquals("a b", f.readLine());
        // isAtEnd turns true only after the last line is read, and it stays true after close.
        assertFalse(f.isAtEnd());
        assertEquals("c", f.readLine());
        assertTrue(f.isAtEnd());
        assertEquals(0, f.close());
        assertTrue(f.isAtEnd());
    }

    @Test
    public void lineEndsAndEmptyFile() throws Exception {
        File raw = tmp.newFile();
        // A lone CR and a lone LF each end a line, two LFs in a row give an empty line, and a last
        // line with no terminator is still read. Reading past the end returns "" without setting
        // an error.
        Files.write(raw.toPath(), "a\rb\n\nc".getBytes());
        TextFile f = new TextFile();
        assertEquals(0, f.open(raw.getPath(), "r"));
        for (String line : new String[] {"a", "b", ""}) {
            assertEquals(line, f.readLine());
            assertFalse(f.isAtEnd());
        }
        assertEquals("c", f.readLine());
        assertTrue(f.isAtEnd());
        assertEquals("", f.readLine());
        assertEquals(0, f.errorCode);
        f.close();

        // On an empty file the first readLine already returns "" with isAtEnd true.
        assertEquals(0, f.open(tmp.newFile().getPath(), "r"));
        assertEquals("", f.readLine());
        assertTrue(f.isAtEnd());
        f.close();
    }

    @Test
    public void refusals() throws Exception {
        String dir = tmp.getRoot().getPath();
        String file = tmp.newFile().getPath();
        TextFile f = new TextFile();
        // "a" is not a mode. A missing file and a folder both fail to open for reading with one
        // code, while a folder gives different codes for write and append. After these failures
        // readLine returns "" and sets ERR_FILENOTREAD.
        assertEquals(ErrorCode.ERR_INVALIDFILEMODE, f.open(file, "a"));
        assertEquals(ErrorCode.ERR_INVALIDFILENAMEREAD, f.open(dir + "/none", "r"));
        assertEquals(ErrorCode.ERR_INVALIDFILENAMEREAD, f.open(dir, "r"));
        assertEquals(ErrorCode.ERR_FILEOPENWRITE, f.open(dir, "w"));
        assertEquals(ErrorCode.ERR_FILEOPENAPPEND, f.open(dir, "w+"));
        assertEquals("", f.readLine());
        assertEquals(ErrorCode.ERR_FILENOTREAD, f.errorCode);

        assertEquals(0, f.open(file, "r"));
        // A second open while a file is open is refused. Writing to a file opened for reading
        // fails, and so does reading a file opened for writing.
        assertEquals(ErrorCode.ERR_FILEALREADYOPEN, f.open(file, "w"));
        assertEquals(ErrorCode.ERR_FILENOTWRITE, f.writeLine("x"));
        f.close();
        assertEquals(0, f.open(file, "w"));
        assertEquals("", f.readLine());
        assertEquals(ErrorCode.ERR_FILENOTREAD, f.errorCode);
        f.close();
    }

    @Test
    public void pathHelpers() {
        // getExtension uses the last dot only when it lies in the final path segment. getParent
        // gives "" for a top-level path and the path itself when it has no separator. getBaseName
        // drops only the last extension: "b.tar.gz" gives "b.tar".
        assertEquals("a/b", TextFile.normalizePath("a///b"));
        assertEquals("txt", TextFile.getExtension("a/b.txt"));
        assertEquals("", TextFile.getExtension("a."));
        assertEquals("", TextFile.getExtension("a"));
        assertEquals("", TextFile.getExtension("a.b/c"));
        assertEquals("a/b", TextFile.getParent("a/b/c"));
        assertEquals("", TextFile.getParent("/x"));
        assertEquals("x", TextFile.getParent("x"));
        assertEquals("b.txt", TextFile.getFileName("a/b.txt"));
        assertEquals("b.tar", TextFile.getBaseName("a/b.tar.gz"));
        assertEquals("b", TextFile.getBaseName("b"));
    }

    @Test
    public void folderOperations() throws Exception {
        File top = tmp.newFolder("top");
        File sub = new File(top, "sub");
        assertTrue(sub.mkdir());
        File a = new File(top, "a.txt");
        File b = new File(sub, "B.TXT");
        Files.write(a.toPath(), new byte[3]);
        Files.write(b.toPath(), new byte[5]);
        Files.createSymbolicLink(new File(top, "gone").toPath(), new File(top, "missing").toPath());
        top.setLastModified(1000000L);
        sub.setLastModified(9000000L);
        a.setLastModified(2000000L);
        b.setLastModified(3000000L);

        // 3 bytes in a.txt plus 5 in sub/B.TXT make 8, and the dangling link adds nothing.
        assertEquals(8, TextFile.folderSize(top));
        // Only the final name "b.txt" is looked for; it matches B.TXT in a subfolder, ignoring
        // case. A folder named "sub" is not returned.
        assertEquals(b.getAbsolutePath(), TextFile.findFileIn(top.getPath(), "x/b.txt"));
        assertNull(TextFile.findFileIn(top.getPath(), "sub"));
        // The folder's result is 3000000, the newest time of a file inside it; the folder times
        // 1000000 and 9000000 are not used. A missing path gives 0.
        assertEquals(3000000L, TextFile.lastModified(top.getPath()));
        assertEquals(2000000L, TextFile.lastModified(a.getPath()));
        assertEquals(0L, TextFile.lastModified(top + "/none"));

        // deleteFile refuses a folder with ERR_FILENOTFOUND. deleteRecursive removes the whole
        // tree, dangling link included, and reports ERR_FILEDIRECTORYNODELETE once the folder is
        // gone.
        assertEquals(ErrorCode.ERR_FILENOTFOUND, TextFile.deleteFile(sub.getPath()));
        assertEquals(0, TextFile.deleteFile(a.getPath()));
        assertFalse(a.exists());
        assertEquals(0, TextFile.deleteRecursive(top));
        assertFalse(top.exists());
        assertEquals(ErrorCode.ERR_FILEDIRECTORYNODELETE, TextFile.deleteRecursive(top));

        // listFiles returns null here, so deleteRecursive reports failure and findFile returns
        // null.
        File unreadable = new File(tmp.newFolder("unreadable").getPath()) {
            @Override
            public File[] listFiles() {
                return null; // as for a folder that cannot be listed
            }
        };
        assertEquals(ErrorCode.ERR_FILEDIRECTORYNODELETE, TextFile.deleteRecursive(unreadable));
        assertNull(TextFile.findFile(unreadable, "a.txt"));
    }
}
