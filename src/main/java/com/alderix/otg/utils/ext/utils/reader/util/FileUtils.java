/*
 * Static helpers for local files: spotting image files by a case-insensitive jpg, png or bmp
 * extension, finding or listing them in a directory, deleting a tree, sorting by name, stripping
 * characters from names and writing a string to a file. isImage relies on getExtensionName,
 * containsImage and listImageFiles rely on isImage, and writeStringToFile clears the path with
 * deleteRecursively first.
 */
package com.alderix.otg.utils.ext.utils.reader.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FileUtils {

    /**
     * With recursive set, each entry goes back through this method and the search stops at the
     * first image at any depth; without it only direct children are tested and subfolders count as
     * non-images. A directory whose listing fails gives false.
     */
    public static boolean containsImage(File file, boolean recursive) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                if (recursive) {
                    for (int i = 0; i < files.length; i++) {
                        if (FileUtils.containsImage(files[i], true)) {
                            return true;
                        }
                    }
                } else {
                    for (File f : files) {
                        if (isImage(f)) {
                            return true;
                        }
                    }
                }
            }
        } else {
            if (isImage(file)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isImage(File file) {
        if (file.isFile()) {
            String extName = getExtensionName(file);
            // Each pattern must match the whole extension, so "JPG" passes while "jpeg" does not;
            // directories and missing paths are never images.
            if (extName != null
                    && (extName.matches("(?i)jpg") || extName.matches("(?i)png") || extName.matches("(?i)bmp"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the text after the last dot: "a.b.JPG" gives "JPG" and ".png" gives "png", while "a."
     * or a name without a dot gives null.
     */
    public static String getExtensionName(File file) {
        String extName = null;
        String name = file.getName();
        int index = name.lastIndexOf(".");
        if (index >= 0 && index+1 < name.length()) {
            extName = name.substring(index+1);
        }
        return extName;
    }
    
    public static String getExtensionName(String name) {
        String extName = null;
        int index = name.lastIndexOf(".");
        if (index >= 0 && index+1 < name.length()) {
            extName = name.substring(index+1);
        }
        return extName;
    }
    
    /**
     * Children go first because a directory must be empty to be removed; their results are
     * ignored, so the return value only says whether the given path itself was deleted.
     */
    public static boolean deleteRecursively(File file) {
        boolean isSuccess = false;
        if (file.isFile()) {
            isSuccess = file.delete();
        } else {
            File[] list = file.listFiles();
            if (list == null) {
                isSuccess = false;
            } else if(list.length == 0) {
                isSuccess = file.delete();
            } else {
                for (int i = 0; i < list.length; i++) {
                    deleteRecursively(list[i]);
                }
                isSuccess = file.delete();
            }
        }
        return isSuccess;
    }

    /**
     * Sorts in place by case-sensitive String.compareTo on the bare name, so "B.jpg" precedes
     * "a.jpg"; descending negates that result.
     */
    public static void sortByName(File[] files, boolean assending) {
        if (assending) {
            Arrays.sort(files, new Comparator<File>(){
                @Override
                public int compare(File f1, File f2) {
                    return f1.getName().compareTo(f2.getName());
                }
            });
        } else {
            Arrays.sort(files, new Comparator<File>(){
                @Override
                public int compare(File f1, File f2) {
                    return -f1.getName().compareTo(f2.getName());
                }
            });
        }
    }

    /**
     * Removes the chars "%", "|", "/" and ":" from the name.
     */
    public static String parseValidFileName(String name) {
        return name.replaceAll("[%|\\|/|:]", "");
    }

    /**
     * Only direct children are checked; a path that cannot be listed yields an empty array, not
     * null.
     */
    public static File[] listImageFiles(File directory) {
        ArrayList<File> imageList = new ArrayList<File>();
        File[] fileList = directory.listFiles();
        if (fileList != null) {
            for (File f : fileList) {
                if (FileUtils.isImage(f)) {
                    imageList.add(f);
                }
            }
        }
        return imageList.toArray(new File[imageList.size()]);
    }

    /**
     * Anything already at the path, even a directory tree, is removed so the file holds only this
     * string, encoded in the platform default charset.
     */
    public static final void writeStringToFile(File file, String string) throws IOException {
        if (file.exists()) {
            FileUtils.deleteRecursively(file);
        }
        file.createNewFile();
        FileOutputStream fos = new FileOutputStream(file);
        byte[] data = string.getBytes();
        fos.write(data);
        fos.close();
    }

}
