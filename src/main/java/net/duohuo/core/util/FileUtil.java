package net.duohuo.core.util;

import java.io.File;

import net.duohuo.core.ioc.Ioc;

public class FileUtil {
    /** A folder of that name in the app's files, made when missing. */
    public static File getDir(String name) {
        File dir = new File(Ioc.getApplicationContext().getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    public static File getCacheDir() {
        return Ioc.getApplicationContext().getCacheDir();
    }
}
