/*
 * Static helpers for local and downloaded files in an Android app: reading and writing text in
 * private storage, resolving a storage root, downloading over HTTP, copying, and scanning or
 * pruning a directory tree. The storage root is either a hidden directory named after
 * DmfWebServiceConfiguration.DMF_BrandCode on external storage or the app's internal files area,
 * chosen through the static SD_CARD state. initSDCardState fills SD_CARD lazily on the first
 * createDir or getFileStream call. downloadFile ties the parts together: getFileName names the
 * target, createDir resolves its directory, and downloadFileFromUrl fills it through
 * downloadStreamFromUrl.
 */
package com.peldenix.dmf.untils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.peldenix.dmf.base.Const;
import com.peldenix.dmf.base.DmfWebServiceConfiguration;
import com.peldenix.dmf.persistence.OptionsDbHelper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class IO {

    /**
     * Null until initSDCardState runs; within this class only that method assigns it. createDir
     * and getFileStream compare it with Environment.MEDIA_MOUNTED to pick external storage, and
     * any other value, such as "root_filesystem", selects internal storage.
     */
    public static String SD_CARD;

    /**
     * Reads a file from the app's private storage line by line while bytes remain available,
     * appending the platform line separator after each line. Every non-empty result therefore ends
     * with a separator, and an empty file yields an empty string.
     */
    public static String readTextFileContent(Context context, String textFileName)
            throws IOException {
        FileInputStream fIS = context.openFileInput(textFileName);
        BufferedInputStream bIS = new BufferedInputStream(fIS);
        DataInputStream dIS = new DataInputStream(bIS);

        StringBuilder resBuilder = new StringBuilder();
        String newLine = System.getProperty("line.separator");

        while (dIS.available() != 0) {
            resBuilder.append(dIS.readLine());
            resBuilder.append(newLine);
        }

        fIS.close();
        bIS.close();
        dIS.close();

        return resBuilder.toString();
    }

    /**
     * Same line-by-line reading as the Context overload, but takes any File instead of a name in
     * private storage.
     */
    public static String readTextFileContent(File textFile)
            throws IOException {
        FileInputStream fIS = new FileInputStream(textFile);
        BufferedInputStream bIS = new BufferedInputStream(fIS);
        DataInputStream dIS = new DataInputStream(bIS);

        StringBuilder resBuilder = new StringBuilder();
        String newLine = System.getProperty("line.separator");

        while (dIS.available() != 0) {
            resBuilder.append(dIS.readLine());
            resBuilder.append(newLine);
        }

        fIS.close();
        bIS.close();
        dIS.close();

        return resBuilder.toString();
    }

	/**
	 * With upperDir, path is resolved under it. Otherwise it goes under the hidden brand directory
	 * when external storage is selected, or under internal files otherwise. For example, "images"
	 * with a mounted card becomes <external>/.<brand code>/images. Missing directories, including
	 * parents, are created.
	 */
	public static File createDir(Context context, String path, File upperDir) {
		File file = null;
		if(upperDir != null){
			file = new File(upperDir, path);
		} else {
			// check SD_CARD State
			if(SD_CARD == null) { initSDCardState(context); }
			// SD_CARD must be initialised on the line above, or this equals call would dereference
			// null.
			if(SD_CARD.equals(Environment.MEDIA_MOUNTED)) {
				file = new File(Environment.getExternalStorageDirectory(),
						 "." + DmfWebServiceConfiguration.DMF_BrandCode + "/" + path);
			} else {
				file = context.getFileStreamPath(path);
			}
		}
		// create directories
		if(!file.exists()){
			file.mkdirs();
		}
		return file;
	}

    /**
     * MODE_PRIVATE replaces any existing content of targetFile, and the text is encoded with the
     * platform default charset.
     */
    public static void writeContentToFile(Context context, String targetFile, String message)
            throws IOException {
        FileOutputStream f = context.openFileOutput(
                targetFile, Context.MODE_PRIVATE);
        OutputStreamWriter myOutWriter = new OutputStreamWriter(f);

        myOutWriter.write(message);

        myOutWriter.flush();
        myOutWriter.close();
    }

    /**
     * Streams the response body into out in 1 KB chunks. Any status of 300 or above raises an
     * IOException, for example "HTTP 404 for <url>", and nothing is written. out is not closed
     * here, so the caller owns it.
     */
    public static void downloadStreamFromUrl(String fullURLPath, OutputStream out)
            throws IOException{
        // Download file from URL
    	HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpGet requestToServer = new HttpGet(fullURLPath);
            requestToServer.addHeader("User-Agent", Const.userAgent);
            //get the response
            HttpResponse response = httpclient.execute(requestToServer);
            // An error page is not the requested file.
            int status = response.getStatusLine().getStatusCode();
            // Redirect statuses also land here, so only 1xx and 2xx responses are copied.
            if (status >= 300) {
                throw new IOException("HTTP " + status + " for " + fullURLPath);
            }

            //set the input
            InputStream in = response.getEntity().getContent();

            byte[] buffer = new byte[1024];
            int len1 = 0;
            while ((len1 = in.read(buffer)) > 0) {
              out.write(buffer, 0, len1);
            }
        } finally {
            // Closes the connection and its content stream, also after a failure.
            httpclient.getConnectionManager().shutdown();
        }
    }

    public static void downloadFileFromUrl(String fullURLPath, File toPath)
            throws IOException{
        // Download file from URL
        Log.i("IO","DownloadFileFromUrl: " + fullURLPath);
    	// Opening the stream creates toPath or truncates it, so a previous copy is lost even when
    	// the download then fails.
    	FileOutputStream out = new FileOutputStream(toPath);
    	boolean complete = false;
    	try {
    		downloadStreamFromUrl(fullURLPath, out);
    		complete = true;
    	} finally {
    		out.close();
    		// A partial file would later pass for a complete cached one.
    		if (!complete) {
    			toPath.delete();
    		}
    	}
    }

	/**
	 * Resolves fileName against the storage root itself, not a subdirectory, so files saved
	 * through createDir must be named with their subpath, for example "images/logo.png". Returns
	 * null when fileName is null or the file does not exist. The caller must close the returned
	 * stream.
	 */
	public static InputStream getFileStream(Context context, String fileName) {
		FileInputStream fis = null;
		try {
			File file = null;

			if(SD_CARD == null) { initSDCardState(context); }

			if(SD_CARD != null && SD_CARD.equals(Environment.MEDIA_MOUNTED)) {
				file = new File(Environment.getExternalStorageDirectory(),
						"." + DmfWebServiceConfiguration.DMF_BrandCode);
			} else {
				file = context.getFilesDir();
			}
			
            String dirName = file.getAbsolutePath();
            if (fileName != null && (new File(dirName, fileName)).exists()) {
            	fis = new FileInputStream(dirName+"/"+fileName);
            }
        } catch (FileNotFoundException fnf) {
            Log.e("IO", "The file was not found: " + fileName + "; called from: " + context.toString());
            fnf.printStackTrace();
        }
        return fis;	
	}

    /**
     * Returns null when getFileStream finds no file. It also returns null when BitmapFactory
     * cannot decode the bytes.
     */
    public static Bitmap getBitmapFromPath(Context context, String fileName) {
        Bitmap bm = null;
        InputStream fis = getFileStream(context, fileName);
        if (fis != null) {
            bm = BitmapFactory.decodeStream(fis);
            try {
            fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bm;
    }
    
    public static boolean isFilePath(String filePath){
    	File file = new File(filePath);
    	return file.exists();
    }
    
    /**
     * filePath is decoded directly as given and is not resolved against the storage root the way
     * getFileStream resolves names.
     */
    public static BitmapDrawable getDrawableBitmapFromPath(Context context, String filePath) {
        return new BitmapDrawable(filePath);
    }
    

    /**
     * Returns the text after the last slash: "a/b/c.png" gives "c.png". A string with no slash is
     * returned whole, because lastIndexOf yields -1, and a trailing slash gives an empty string.
     */
    public static String getFileName(String url){
    	int indexStart = url.lastIndexOf('/');
    	return url.substring(indexStart+1, url.length());
    }

    /**
     * dest is created or overwritten. A failure while copying or while closing either stream makes
     * the result false, because a return inside finally replaces the pending true.
     */
    public static boolean copyFiles(File src, File dest){
    	// The streams are declared outside of the try block,
    	// otherwise they can't be closed in the finally block
    	FileInputStream in = null;
    	FileOutputStream out = null;
    	
    	try{
    	    in = new FileInputStream(src); 
    	    out = new FileOutputStream(dest);

    	    byte[] buf = new byte[4096];
    	    int len;
    	    while ((len = in.read(buf)) != -1){
    	        out.write(buf, 0, len);
    	    }
    	} catch (IOException e){
    		e.printStackTrace();
    	    return false;
    	
    	} finally {
    		if(in != null){
    			try{
    				in.close();
    			}catch (IOException e){
    		    	e.printStackTrace();
    		    	return false;
    			}
    		}
    		if(out != null){
    			try{
    				out.close();
    			}catch (IOException e){
    		    	e.printStackTrace();
    		    	return false;
    			}
    		}
    	}
    	return true;
    }

    /**
     * Returns true both after a download and when the download is skipped because the file already
     * exists and forceInitialize is false. Because downloadFileFromUrl deletes its target after a
     * failure, an earlier failed attempt does not cause a skip here.
     */
    public static boolean downloadFile(Context context, String srcURL, String targetDirectory, boolean forceInitialize){
    	boolean downloadedSuccessfuly = true;
		try {
            String fileName = getFileName(srcURL);
            File file = createDir(context, targetDirectory, null);
            File outputFile = new File(file, fileName);
            if( !outputFile.exists() ||  forceInitialize) {
                IO.downloadFileFromUrl(srcURL, outputFile);
            }
        } catch (MalformedURLException mue) {
            Log.e("IO", mue.getMessage());
            downloadedSuccessfuly = false;
        } catch (IOException e) {
            Log.e("IO", "Error at downloading/saving resource", e);
            downloadedSuccessfuly = false;
        }
		return downloadedSuccessfuly;
    }

    /**
     * A value already stored under "save_to_sdcard" wins. Otherwise the current external storage
     * state is checked once and stored as either MEDIA_MOUNTED or "root_filesystem". Later runs
     * therefore keep resolving the same root even if the card state changes.
     */
    private static void initSDCardState(Context context){
    	String sdcard = OptionsDbHelper.getInstance(context).getValue("save_to_sdcard");
		if(sdcard == null){
	    	SD_CARD = Environment.getExternalStorageState();
			if(SD_CARD.equals(Environment.MEDIA_MOUNTED)) {
				OptionsDbHelper.getInstance(context).update("save_to_sdcard", SD_CARD);
			}
			else {
				SD_CARD = "root_filesystem";
				OptionsDbHelper.getInstance(context).update("save_to_sdcard", SD_CARD);
			}
		} else {
			SD_CARD = sdcard;
		}
    }

	/**
	 * Logs free external space in MB, then the modification time in milliseconds and the absolute
	 * path of every file under the hidden brand directory.
	 */
	public static void analizeDir() {
		File file;
		Log.i("Analiza", "size = " + externalFreeSpaceSize());
		Log.i("Analiza", "START");
		file = new File(Environment.getExternalStorageDirectory(), 
				"." + DmfWebServiceConfiguration.DMF_BrandCode);
		analizeDir(file);
		Log.i("Analiza", "END");
	}

	/**
	 * Recurses into subdirectories and logs only plain files. A path that is not a directory is
	 * logged itself.
	 */
	private static void analizeDir(File file){
		if(file.isDirectory()){
			File[] arrFile = file.listFiles();
			for (File auxFile : arrFile) {
				if(auxFile.isDirectory()){
					analizeDir(auxFile);
				} else {
					Log.i("Analiza", auxFile.lastModified() + "  " + auxFile.getAbsolutePath());
				}
			}
		} else {
			Log.i("Analiza", file.lastModified() + "  " + file.getAbsolutePath());
		}
	}
	
	
	/**
	 * The cutoff is now minus minuteBeforeNow minutes; with 60, files last modified more than an
	 * hour ago are deleted. path is relative to external storage. Nothing happens when it is not a
	 * directory.
	 */
	public static void deleteOlderFile(String path, int minuteBeforeNow){
		Log.i("Delete on path", path);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, -minuteBeforeNow);

		File file = new File(Environment.getExternalStorageDirectory(), path);
		if(file.isDirectory()) {
			deleteOlderFile(file, cal.getTime().getTime());
		}
	}
	
	public static int externalFreeSpaceSize(){
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The product is formed in double so it cannot overflow int: 1,000,000 blocks of 4096
		// bytes give 4,096,000,000 bytes, which becomes 3906 after division by 1048576 and
		// truncation.
		return (int)((double)stat.getAvailableBlocks() * stat.getBlockSize() / (1024*1024));
	}

	/**
	 * Deletes only plain files older than timeToDelete. Directories are descended into but kept,
	 * even when they end up empty.
	 */
	private static void deleteOlderFile(File file, long timeToDelete){
		if(file.isDirectory()){
			File[] arrFile = file.listFiles();
			for (File auxFile : arrFile) {
				if(auxFile.isDirectory()){
					deleteOlderFile(auxFile, timeToDelete);
				} else if(auxFile.lastModified() < timeToDelete) {
					if(auxFile.delete()){
						Log.i("Delete file", auxFile.getAbsolutePath());
					} else {
						Log.i("Error delete file", auxFile.getAbsolutePath());
					}
				}
			}
		} 
	}
}
