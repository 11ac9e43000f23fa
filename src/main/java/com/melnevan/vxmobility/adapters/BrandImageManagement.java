/*
 * Downloads an image over HTTP, decodes it into a Bitmap and saves it as a JPEG under a
 * "vxmobility/<subfolder>" directory. Reading methods decode or check a file at that same path.
 * The base directory is on external storage when it is mounted, and under the data directory
 * otherwise. Each method works this choice out again on every call, so a writer and a later reader
 * agree only while the storage state stays the same. Failures do not reach the caller: writeToFile
 * prints the stack trace, getBitmap returns null, and isFile returns false.
 */
package com.melnevan.vxmobility.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.melnevan.vxmobility.vxobjects.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BrandImageManagement {

    public final static String IMG_BLUR = "blur.jpg";

    /**
     * The download runs first, before any directory work. If it yields no bitmap, nothing is
     * created or written. Any exception is printed and swallowed, so the caller cannot tell
     * whether the file was saved.
     */
    public static void writeToFile(Context c, String urlImg, String subfolder, String nameImage){
        try {
            Bitmap bitmap = null;
            bitmap = drawable_from_url(urlImg);

            String root = null;
            // getBitmap and isFile use this same root choice, so the saved file can be found again
            // only while the mount state is unchanged.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                root = Environment.getExternalStorageDirectory().toString();
            } else {
                root = Environment.getDataDirectory().toString();
            }

            Logger.e(false, "VXMOBILITY BRANDIMAGE","writeToFile - ");

            if(bitmap !=null && root != null){

                // mkdir creates a single level, so the base folder is made before the subfolder
                // inside it.
                File dirRoot = new File(root + "/vxmobility");
                if(!dirRoot.exists()){
                    dirRoot.mkdir();
                }

                File dir = new File(root + "/vxmobility/"+subfolder);
                if(!dir.exists()){
                    dir.mkdir();
                }
                File imageFile = new File(dir.getAbsolutePath(), nameImage);

                Logger.e(false, "VXMOBILITY BRANDIMAGE","writeToFile - dir : " + dir.getAbsolutePath() + " // " + nameImage);

                // An existing file with the same name is overwritten. Quality 100 is the top of
                // JPEG's 0–100 scale, which gives the least compression loss.
                FileOutputStream out = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            }else{
                Logger.e(false, "VXMOBILITY BRANDIMAGE","NULL Bitmap");
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null if the base folder or the subfolder is missing. If the folders exist but the
     * file does not, the result is whatever decodeFile gives for that path, which is null when
     * nothing can be decoded.
     */
    public static Bitmap getBitmap(Context context, String subfolder, String nameImage){
        Bitmap bitmap = null;
        String root = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            root = Environment.getExternalStorageDirectory().toString();
        } else {
            root = Environment.getDataDirectory().toString();
        }
        if(root != null){
            File dirRoot = new File(root + "/vxmobility");
            if(dirRoot.exists()) {
                File dir = new File(root + "/vxmobility/" + subfolder);
                if (dir.exists()) {
                    bitmap = BitmapFactory.decodeFile(dir.getAbsolutePath() + "/" + nameImage);
                } else
                    return null;

            }else
                return null;
        }

        return bitmap;
    }

    /**
     * True only when the base folder, the subfolder and the named file all exist along the same
     * path that writeToFile uses.
     */
    public static boolean isFile(String subfolder, String nameImage){
        String root = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            root = Environment.getExternalStorageDirectory().toString();
        } else {
            root = Environment.getDataDirectory().toString();
        }
        if(root != null){
            File dirRoot = new File(root + "/vxmobility");
            if(dirRoot.exists()) {
                File dir = new File(root + "/vxmobility/" + subfolder);
                if (dir.exists()) {
                    File file = new File(dir.getAbsolutePath(), nameImage);
                    if(file.exists())
                        return true;
                    else
                        return false;
                } else
                    return false;
            }else
                return false;
        }

        return false;

    }

    /**
     * The connect and read timeouts are 1000 ms each, so a slow server gives null rather than a
     * long block. Any IOException also returns null, as does a response that decodeStream cannot
     * turn into an image. The finally block disconnects the connection on every path.
     */
    private static Bitmap drawable_from_url(String url)
    {
        Bitmap x;
        HttpURLConnection connection = null;

        try{
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("User-agent","Mozilla/4.0");
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);

            connection.connect();
            InputStream input = connection.getInputStream();
            if(input != null) {
                try {
                    x = BitmapFactory.decodeStream(input);
                } finally {
                    input.close();
                }
            } else {
                return null;
            }
            return x;
        }catch (IOException ie)
        {
            return null;
        }finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

    }
}
