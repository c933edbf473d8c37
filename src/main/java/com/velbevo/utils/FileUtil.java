package com.velbevo.utils;

import java.io.File;

public class FileUtil {
    //删除文件夹中的所有文件，deleteThisPath为true时连同文件夹本身一起删除
    public static void deleteFolderFile(String path, boolean deleteThisPath) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolderFile(child.getAbsolutePath(), true);
            }
        }
        if (deleteThisPath) {
            file.delete();
        }
    }
}
