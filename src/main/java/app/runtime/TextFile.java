/*
 * Manages one text file opened for reading, writing or appending, plus static path and folder
 * helpers. open chooses by mode letter: "r" needs an existing file and sets up a line reader, "w"
 * truncates, and "w+" appends through one output stream. Calls report failure through ErrorCode
 * values, or 0, rather than exceptions. The static helpers collapse doubled slashes, split paths
 * on '/' and '.', and walk folder trees recursively to delete, measure, search or find the latest
 * change.
 */
package app.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class TextFile {
    /**
     * Set once a read finds no more lines; reset by open and close.
     */
    public boolean endOfFile;
    /**
     * Holds the result of the last readLine only; other methods return their codes directly.
     */
    public int errorCode;
    public FileInputStream inputStream;
    public File file = null;
    public LineReader reader = null;
    public FileOutputStream outputStream = null;

    public TextFile() {
        this.inputStream = null;
        this.endOfFile = false;
        this.errorCode = 0;
    }

    public boolean isReadable() {
        return this.file != null && this.reader != null;
    }

    public boolean isWritable() {
        return this.file != null && this.outputStream != null;
    }

    public int open(String fileName, String mode) {
        // A null name or mode returns 0 as if it succeeded, and nothing is opened.
        if (fileName == null || mode == null) {
            return 0;
        }
        String path = normalizePath(fileName);
        // A file left open for reading or writing must be closed before this object can open
        // another.
        if (isReadable() || isWritable()) {
            return ErrorCode.ERR_FILEALREADYOPEN;
        }
        // Mode letters are compared ignoring case, so "R" and "W+" also work.
        if (!mode.equalsIgnoreCase("r")) {
            if (mode.equalsIgnoreCase("w")) {
                try {
                    this.file = new File(path);
                    this.outputStream = new FileOutputStream(this.file);
                } catch (Exception e) {
                    return ErrorCode.ERR_FILEOPENWRITE;
                }
            } else {
                if (!mode.equalsIgnoreCase("w+")) {
                    return ErrorCode.ERR_INVALIDFILEMODE;
                }
                try {
                    this.file = new File(path);
                    // The append flag keeps existing bytes, where plain "w" truncates the file to
                    // empty.
                    this.outputStream = new FileOutputStream(this.file, true);
                } catch (Exception e) {
                    return ErrorCode.ERR_FILEOPENAPPEND;
                }
            }
            this.endOfFile = false;
            return 0;
        }
        try {
            // file is set even when the path is not a plain file. isReadable still stays false,
            // because no reader exists, so a later open is allowed.
            File file = new File(path);
            this.file = file;
            if (file.isFile()) {
                this.reader = new LineReader(new FileReader(this.file), 8192);
                // A byte stream is opened on the same file beside the reader, and close shuts
                // both.
                this.inputStream = new FileInputStream(this.file);
                this.endOfFile = false;
                return 0;
            }
            return ErrorCode.ERR_INVALIDFILENAMEREAD;
        } catch (Exception e) {
            return ErrorCode.ERR_FILEOPENREAD;
        }
    }

    /**
     * Closes the reader, the input stream and then the output stream. A failure returns at once
     * and leaves that stream and file set, so a later close starts again from there.
     */
    public int close() {
        if (this.file != null) {
            LineReader lineReader = this.reader;
            if (lineReader != null) {
                try {
                    lineReader.close();
                } catch (Exception e) {
                    return ErrorCode.ERR_FILECLOSE;
                }
                this.reader = null;
            }
            FileInputStream fileInputStream = this.inputStream;
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    return ErrorCode.ERR_FILECLOSE;
                }
                this.inputStream = null;
            }
            FileOutputStream fileOutputStream = this.outputStream;
            if (fileOutputStream != null) {
                try {
                    // Flush and then sync push the written bytes to the device before the stream
                    // is closed.
                    fileOutputStream.flush();
                    this.outputStream.getFD().sync();
                    this.outputStream.close();
                } catch (Exception e) {
                    return ErrorCode.ERR_FILECLOSE;
                }
                this.outputStream = null;
            }
            this.file = null;
        }
        this.endOfFile = false;
        return 0;
    }

    public String readLine() {
        String line = "";
        this.errorCode = 0;
        if (!isReadable()) {
            this.errorCode = ErrorCode.ERR_FILENOTREAD;
            return "";
        }
        try {
            String nextLine = this.reader.readLine(false);
            if (nextLine != null) {
                line = nextLine;
            } else {
                // A null line means nothing was left, so an empty string is returned and the end
                // flag is set.
                this.endOfFile = true;
            }
            // The end is also marked when the reader reports eof or has no stream, so the call
            // that returns the last line can already make isAtEnd true.
            if (this.reader.in == null || this.reader.eof) {
                this.endOfFile = true;
            }
            return line;
        } catch (IOException e) {
            this.errorCode = ErrorCode.ERR_FILEREADING;
            return "";
        }
    }

    public int writeLine(String text) {
        // Null text writes nothing and returns 0.
        if (text == null) {
            return 0;
        }
        if (!isWritable()) {
            return ErrorCode.ERR_FILENOTWRITE;
        }
        try {
            // Bytes use the platform default charset, and each line ends with CR LF.
            this.outputStream.write(text.getBytes());
            this.outputStream.write("\r\n".getBytes());
            return 0;
        } catch (IOException e) {
            return ErrorCode.ERR_FILEWRITING;
        }
    }

    public boolean isAtEnd() {
        // A file not open for reading counts as being at its end.
        if (!isReadable()) {
            return true;
        }
        return this.endOfFile;
    }

    public static long lastModified(String target) {
        if (target == null) {
            return 0L;
        }
        String normalizedName = normalizePath(target);
        File file = new File(normalizedName);
        // For a folder, this is the newest time of any file beneath it, seeded with the folder's
        // own time. A path that is neither a folder nor a file gives 0.
        if (file.isDirectory()) {
            return latestModified(file, file.lastModified());
        }
        if (!file.isFile()) {
            return 0L;
        }
        return file.lastModified();
    }

    public static String normalizePath(String path) {
        if (path == null) {
            return "";
        }
        // The loop repeats because one replace pass can leave pairs: "a///b" becomes "a//b" and
        // then "a/b".
        while (path.contains("//")) {
            path = path.replace("//", "/");
        }
        return path;
    }

    /**
     * 46 is '.' and 47 is '/'. "a/b.txt" gives "txt". A name with no dot, or a trailing dot such as
     * "a.", gives "", also when a folder name holds the dot, as in "a.b/c".
     */
    public static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        int pos = path.lastIndexOf(46);
        if (pos < 0 || pos >= path.length() || path.indexOf(47, pos) >= 0) {
            return "";
        }
        return path.substring(pos + 1);
    }

    public static String getParent(String path) {
        if (path == null) {
            return "";
        }
        // A path with no slash comes back unchanged. "a/b/c" gives "a/b", and "/x" gives an empty
        // string.
        int pos = path.lastIndexOf(47);
        return (pos < 0 || pos >= path.length()) ? path : path.substring(0, pos);
    }

    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // Keeps everything after the last slash, so "a/b/" gives "" and "c.txt" stays as it is.
        int pos = path.lastIndexOf(47);
        if (pos >= 0 && pos < path.length()) {
            path = path.substring(pos + 1);
        }
        return path;
    }

    public static String getBaseName(String path) {
        if (path == null) {
            return "";
        }
        String fileName = getFileName(path);
        // The dot is searched in the file name only, so "a.b/c" gives "c" and "x.tar.gz" gives
        // "x.tar".
        int pos = fileName.lastIndexOf(46);
        return (pos < 0 || pos >= fileName.length()) ? fileName : fileName.substring(0, pos);
    }

    public static boolean isFile(String target) {
        if (target == null) {
            return false;
        }
        String normalizedName = normalizePath(target);
        return new File(normalizedName).isFile();
    }

    public static boolean isDirectory(String target) {
        if (target == null) {
            return false;
        }
        String normalizedName = normalizePath(target);
        return new File(normalizedName).isDirectory();
    }

    public static int deleteFile(String target) {
        if (target == null) {
            return 0;
        }
        String normalizedName = normalizePath(target);
        // Folders and missing paths both give ERR_FILENOTFOUND; only plain files are deleted.
        if (!isFile(normalizedName)) {
            return ErrorCode.ERR_FILENOTFOUND;
        }
        try {
            File f = new File(normalizedName);
            // A false return from delete is reported as the same security error as a thrown
            // SecurityException.
            return f.delete() ? 0 : ErrorCode.ERR_FILEDELETESECURITY;
        } catch (SecurityException e) {
            return ErrorCode.ERR_FILEDELETESECURITY;
        }
    }

    public static int deleteRecursive(File f) {
        // Children are removed depth first. The first failure stops the walk and leaves the
        // remaining entries in place.
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            // A folder whose contents cannot be listed cannot be emptied.
            if (children == null) {
                return ErrorCode.ERR_FILEDIRECTORYNODELETE;
            }
            for (File child : children) {
                int err = deleteRecursive(child);
                if (err != 0) {
                    return err;
                }
            }
        }
        try {
            // A plain file, or a folder just emptied, is deleted here.
            if (f.delete()) {
                return 0;
            }
            return ErrorCode.ERR_FILEDIRECTORYNODELETE;
        } catch (SecurityException e) {
            return ErrorCode.ERR_FILEDELDIRSECURITY;
        }
    }

    public static long folderSize(File directory) {
        long result = 0;
        File[] contents = directory.listFiles();
        // An unreadable folder or a broken link lists nothing and adds 0.
        if (contents == null) {
            return 0;
        }
        for (File f : contents) {
            // File sizes are summed at any depth, and folder entries add nothing of their own.
            if (f.isFile()) {
                result += f.length();
            } else {
                result += folderSize(f);
            }
        }
        return result;
    }

    public static String findFile(File folder, String name) {
        String result;
        // Searches depth first, children before the node itself. It returns the absolute path of
        // the first file whose name matches ignoring case, or null.
        File[] files = folder.isDirectory() ? folder.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                String found = findFile(file, name);
                if (found != null) {
                    return found;
                }
            }
        }
        // A plain file given as the folder is checked against the name directly.
        if (folder.isFile() && folder.getName().equalsIgnoreCase(name)) {
            result = folder.getAbsolutePath();
        } else {
            result = null;
        }
        return result;
    }

    public static String findFileIn(String path, String name) {
        if (path == null || name == null) {
            return null;
        }
        // Only the last path part of name is matched, so "dir/Readme.TXT" looks for any file named
        // readme.txt, in any case, under path.
        return findFile(new File(path), getFileName(name));
    }

    public static long latestModified(File folder, long maxDate) {
        File[] contents = folder.listFiles();
        long latest = maxDate;
        // An unreadable folder lists nothing and leaves the date as it is.
        if (contents == null) {
            return latest;
        }
        for (File f : contents) {
            if (f.isFile()) {
                // Only files can raise the date. Subfolders are walked with the running maximum,
                // so their own times are not counted.
                if (f.lastModified() > latest) {
                    latest = f.lastModified();
                }
            } else {
                latest = latestModified(f, latest);
            }
        }
        return latest;
    }
}
