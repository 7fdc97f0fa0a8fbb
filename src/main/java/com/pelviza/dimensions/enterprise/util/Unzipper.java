package com.pelviza.dimensions.enterprise.util;

import com.pelviza.dimensions.enterprise.logging.Logs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/*
Unzips files.
*/
public class Unzipper {
    
    /*
    Retrieves the ZIP input stream to a specific file.
    */
    protected ZipInputStream openZip(String pathToZip) throws FileNotFoundException{
        return new ZipInputStream(new FileInputStream(pathToZip));
    }
    
    /*
    Copies the current ZIP entry to a specified location.  The output path is the path
    to the location in the Android file system where an uncompressed version of the
    file will be stored.
    @param zipInputStream - ZIP input stream to copy
    @param outputPath - the path of the output location for the file
    @throws IOException if the ZIP stream cannot be converted into a file
    */
    protected void copyEntry(ZipInputStream zipInputStream, String outputPath) throws IOException{
        try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputPath))) {
            final int BUFFER_SIZE = 2048;
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            // read returns -1 at the end of the current entry, not of the archive, so only this entry
            // is copied.
            while ((count = zipInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
        }
    }
    
    protected void logInfo(String message){
        Logs.info("Unzipper::"+message);
    }
    
    protected void logError(String message, Throwable x){
        Logs.error("Unzipper::"+message, x);
    }
    
    /*
    Creates the directory, with any missing parents, if it does not exist yet.
    @param htmlLoc - location of the directory
    */
    protected void makeDirectory(String htmlLoc){
        File location = new File(htmlLoc);
        if (!location.exists()) {
            location.mkdirs();
        }
    }

    /*
    Extracts the ZIP file contents to the specified location.
    @param pathToZip - ZIP file location
    @param unzipLoc - unzipped file contents location
    */
    public void unzip(String pathToZip, String unzipLoc) {

        try (ZipInputStream zipInputStream = openZip(pathToZip)) {
            logInfo("Will unzip: " + pathToZip + " to " + unzipLoc);
            makeDirectory(unzipLoc);
            String targetEntry;
            ZipEntry entry = zipInputStream.getNextEntry();
            while (entry != null) {
                logInfo("zip entry: " + entry.getName());
                targetEntry = unzipLoc + File.separator + entry.getName();
                //Reject entries that would be written outside of the target directory
                if (!new File(targetEntry).getCanonicalPath().startsWith(new File(unzipLoc).getCanonicalPath() + File.separator)) {
                    // One bad entry stops the whole extraction. Entries already written stay on
                    // disk.
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    makeDirectory(targetEntry);
                } else {
                    // An archive need not list a file's folders as entries of their own.
                    makeDirectory(new File(targetEntry).getParent());
                    copyEntry(zipInputStream, targetEntry);
                }
                zipInputStream.closeEntry();
                entry = zipInputStream.getNextEntry();
            }

        } catch (Exception x) {
            // Runs before the error is logged. The default does nothing.
            onUnzipFailed();
            logError("Error extracting zip file: "+pathToZip, x);
        }
    }
    
    /*
    Processes a failure processing the ZIP file.
    */
    protected void onUnzipFailed(){
        //No-op.  Extend this class and provide a recovery method/task.
    }
}
