package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PublishingSDKFileUtils {
    protected static final String TAG = PublishingSDKFileUtils.class.getSimpleName();

    /**
     * Returns the files in dir, or null where the folder is missing.
     */
    public File[] listFiles(String dir) {
        return new File(dir).listFiles();
    }

    public void makeDir(String dir) {
        new File(dir).mkdirs();
    }

    public boolean saveStringToFile(String path, String content) {
        try {
            Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException exception) {
            Log.e(TAG, "failed to write " + path + ". exception - " + exception.getMessage());
            return false;
        }
    }

    /**
     * Returns the file's content, or null where the file is missing or can't be read.
     */
    public String getStringFromFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            return null;
        }
    }

    public boolean removeFile(String path) {
        return new File(path).delete();
    }
}
