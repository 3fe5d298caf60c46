/*
 * Singleton that builds directory and file paths under a base directory set by setBaseDir, creates
 * directories on demand and writes byte arrays to files. Paths are plain string concatenation, so
 * setBaseDir must run before any path method. The caller supplies the separator between baseDir
 * and the directory name.
 */
package xin.lance.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileManager {

    private static final FileManager INSTANCE = new FileManager();
    private String baseDir;

    private void ensureDir(String path) {
        // File.mkdir makes one level only, so the parent, normally baseDir, must already exist.
        File file = new File(getDirPath(path, false));
        if (!file.exists()) {
            file.mkdir();
        }

    }

    public static final FileManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns true after writing and false when opening or writing throws an IOException; errors
     * from flush or close in finally still reach the caller.
     */
    public static boolean writeBytes(File file, byte bytes[]) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(bytes);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                fos.flush();
                fos.close();
            }
        }
        return false;
    }

    public File getFile(String fileName, String dirPath) {
        if (StringUtils.isEmpty(fileName)) {
            return null;
        }
        return new File(getFilePath(fileName, dirPath));
    }

    public String getFilePath(String fileName, String dirPath) {
        // Example: baseDir "/sdcard/app/", dirPath "img" and fileName "a.png" give
        // "/sdcard/app/img/a.png".
        return new StringBuffer(baseDir).append(dirPath).append(File.separator).append(fileName).toString();
    }

    public String getBaseDir() {
        return baseDir;
    }

    public String getDirPath(String path, boolean ensureDir) {
        if (ensureDir) {
            ensureDir(path);
        }
        return new StringBuffer(baseDir).append(path).toString();
    }

    public boolean exists(String fileName, String dirPath) {
        if (fileName == null) {
            return false;
        }
        File file = new File(getFilePath(fileName, dirPath));
        return file.exists();
    }

    public void clearDir(String path) {
        File dir = new File(getDirPath(path, true));
        File[] files;
        // Deletes only the direct entries; a subdirectory is removed only when it is already
        // empty.
        if (dir.exists() && (files = dir.listFiles()) != null) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }

    }

    public boolean saveIfAbsent(String fileName, String dirPath, byte[] content) {
        ensureDir(dirPath);
        File file = new File(getFilePath(fileName, dirPath));
        try {
            // An existing file is kept as is, without comparing its content with the given bytes.
            if (file.exists())
                return true;
            if (!writeBytes(file, content))
                return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;

        File base = new File(baseDir);
        if (!base.exists())
            base.mkdir();
    }

}
