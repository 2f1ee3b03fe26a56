/*
 * Copies the bundled Tesseract data from the app's tessdata assets folder into a tessdata
 * directory in internal storage and remembers that location. initTessData sets the path, creates
 * the directory, then copies. getTessDataPath builds on that stored path, so it must be called
 * after initTessData.
 */
package com.rendadex.mrzscannerlib;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper class for saving Tesseract files
 * @hide
 */
class TesseractFileHelper {

    /**
     * Null until initTessData runs; ends with a slash so names can be appended directly.
     */
    private static String dataPath;

    static void initTessData(Context context) {

        dataPath = context.getFilesDir().getAbsolutePath() + "/TesseractFiles/";
        try {
            createWritableDir(dataPath + "tessdata");
        } catch (Exception e) {
            e.printStackTrace();
        }
        copyAssetsToFiles(context);
    }

    private static void createWritableDir(String path)
    {
        File file = new File(path);
        file.setReadable(true);
        file.setWritable(true);
        file.mkdirs();
    }

    private static void copyAssetsToFiles(Context context)
    {
        // An IOException on any file ends the loop, leaving later files uncopied, and is only
        // logged.
        try {
            String[] files = context.getAssets().list("tessdata");

            if(files != null) for (String fileName : files)
            {
                String destination = dataPath + "tessdata" +  "/" + fileName;
                InputStream inputStream = context.getAssets().open("tessdata" +  "/" + fileName);
                // Passing false truncates any earlier copy, so every init rewrites each file from
                // its asset.
                OutputStream outputStream = new FileOutputStream(destination, false);
                byte[] buffer = new byte[1024];
                int length = 0;
                while ((length = inputStream.read(buffer)) > 0){
                    outputStream.write(buffer, 0, length);
                }
                inputStream.close();
                outputStream.close();
            }
        }
        catch (IOException e)
        { Log.e("TESSERACT_HELPER", "Unable to copy files to tessdata " + e.toString()); }
    }

    static String getTessDataPath() {
        return dataPath + "tessdata";
    }
}
