/*
 * Writes timestamped log entries into a per-day text file in the app's private files directory,
 * and hands out copies of that file for sharing or reading. The constructor sets the level and
 * makes sure today's file exists. startLog, e, w, i and d all go through writeToFile, which
 * appends one entry plus a separator marker on each call. readFromFile turns the markers back into
 * CRLF line breaks, and sendEmail and findLogFile copy that text into a time-stamped temp file;
 * sendEmail also attaches the copy to a send intent through a FileProvider URI.
 */
package dcs.mPOS.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.format.Time;
import android.util.Log;

import dcs.mPOS.class_folder.PosConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MLog {

    /**
     * Appears only in the prefixes of error and debug entries.
     */
    private String activityName;
    /**
     * Static, so each constructor call overwrites the level for every MLog instance; an entry is
     * written when the level is at least that entry's number.
     */
    private static int logLevel; //0= DISABLED, 1 = ERROR, 2 = WARNING, 3 = INFORMATION, 4 = DEBUG
    private Context mContext;

    /**
     * A null or 0 level becomes 4, so new MLog(ctx, null, "Sale") writes all four kinds of entry.
     */
    public MLog(Context currentContext, Integer level, String activity_Name) {
        //log level indicates the level at which to write on the log (error, warning, info, debug = LEVEL 1,2,3,4)
        this.mContext = currentContext;
        this.activityName = activity_Name;
        //check if Log Level is Set
        if (level == null || level == 0)
            this.logLevel = 4; //always log EVERYTHING
        else
            this.logLevel = level;

        // A failure here is only reported to logcat; writeToFile opens the file in append mode,
        // which creates it if it is still missing.
        if (!createLogFile()) {
            return; //Can't Proceed
        }

    }

    /**
     * Writes four separate timestamped entries describing the device and the current log file
     * name.
     */
    public void startLog() {
        writeToFile("<------- LOG STARTED ------->");
        writeToFile("Device: " + Build.MODEL);
        writeToFile("Android v: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
        writeToFile("File Name: " + getFileName());

        if(logLevel == 0)
            writeToFile("Log Disabled");

    }

    public void e(String ErrortoLog) {
        // Logcat gets the message before the level check, whatever the level is.
        Log.e("--------- ", ErrortoLog);
        if (logLevel >= 1)
            writeToFile("(Error @ " + activityName + ") " + ErrortoLog);
    }

    public void w(String WarningtoLog) {
        if (logLevel >= 2)
            writeToFile("(Warning) " + WarningtoLog);
    }

    /**
     * Information entries carry only the timestamp, with no prefix or activity name.
     */
    public void i(String InformationtoLog) {
        if (logLevel >= 3)
            writeToFile(InformationtoLog);
    }

    public void d(String DebugInformation) {
        if (logLevel >= 4)
            writeToFile("(Debug @ " + activityName + ") " + DebugInformation);
    }

    //build an email intent with a copy of the log file attached
    public Intent sendEmail(String storeName, String[] emails) throws Exception{

        FileOutputStream fileStreamWriter = null;

        String fileNameNoExt = getFileName().replace(".txt", "");
        // For store "StoreA", log "App_dd-mm-yyyy.txt" and time 14:05:09, this gives
        // "StoreA_App_dd-mm-yyyy_14:05:09".
        String tmpFileName = storeName + "_" + fileNameNoExt + "_" + getDate(2);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain"); //set email type to text
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Logs from " + storeName + "  " + getDate(0));

        //check if log File exists
        File mfile = new File(mContext.getFilesDir(), getFileName());
        // The copy below is built from the live log, so a missing or unreadable log stops here
        // before any temp file is touched.
        if(!mfile.exists() || !mfile.canRead()){
            throw new Exception("Log File Not Found");
        }

        try {
            //saving log file to filesDir with a more comprehensible name
            //first erase any previous temp log file from this store
            File dir = new File(mContext.getFilesDir(), "/");
            // Deletes earlier temp copies for the same store and day, so repeated sends leave only
            // the newest copy on disk.
            for (File f : dir.listFiles()) {
                if (f.isFile() && f.getName().endsWith(".txt")) {
                    String name = f.getName();
                    if (name.startsWith(storeName + "_" + fileNameNoExt))
                        f.delete();
                }
            }

            //write into new temp file
            fileStreamWriter = mContext.openFileOutput(tmpFileName + ".txt", Context.MODE_PRIVATE);
            // readFromFile returns the entries with separators turned into CRLF, or an empty
            // string if reading fails, which gives an empty attachment instead of an exception.
            fileStreamWriter.write(readFromFile().getBytes());
            fileStreamWriter.flush();
            fileStreamWriter.close();

            File tmpfile = new File(mContext.getFilesDir(), tmpFileName+".txt");
            if (!tmpfile.exists()){
                Log.e("Log", "Can Not Copy Log file to Cache or Temp File NOT Created");
                throw new Exception("Can Not Copy Log file to Cache or Temp File NOT Created");
            }

            //share the temp file through the FileProvider
            Uri uri = FileProvider.getUriForFile(mContext, "com.mPos.fileProvider", tmpfile);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

        } catch (IOException ioException) {
            Log.e("Log", "Can Not Copy Log file to Cache. EX: " + ioException.toString());
            throw new Exception("Can Not Copy Log file to Cache");
        }finally {
            if (fileStreamWriter != null) {
                try {
                    fileStreamWriter.close();
                } catch (IOException ioException) {
                    throw new Exception("Can Not Close fileStreamWriter");
                }
            }
        }

        return emailIntent;

    }

    //to get a copy of the Log File Object
    private File findLogFile() throws Exception{

        FileOutputStream fileStreamWriter = null;

        String fileNameNoExt = getFileName().replace(".txt", "");
        // Temp copies made here are named with "Prefix: " plus the configured prefix instead of a
        // store name from the caller, so cleanup here and in sendEmail affects different files.
        String storeName = "Prefix: " + PosConfig.PREFIX;
        String tmpFileName = storeName + "_" + fileNameNoExt + "_" + getDate(2);

        //check if log File exists
        File mfile = new File(mContext.getFilesDir(), getFileName());
        if(!mfile.exists() || !mfile.canRead()){
            throw new Exception("Log File Not Found");
        }

        try {
            //saving log file to filesDir with a more comprehensible name
            //first erase any previous temp log file from this store
            File dir = new File(mContext.getFilesDir(), "/");
            for (File f : dir.listFiles()) {
                if (f.isFile() && f.getName().endsWith(".txt")) {
                    String name = f.getName();
                    if (name.startsWith(storeName + "_" + fileNameNoExt))
                        f.delete();
                }
            }

            //write into new temp file
            fileStreamWriter = mContext.openFileOutput(tmpFileName + ".txt", Context.MODE_PRIVATE);
            fileStreamWriter.write(readFromFile().getBytes());
            fileStreamWriter.flush();
            fileStreamWriter.close();

            File tmpfile = new File(mContext.getFilesDir(), tmpFileName+".txt");
            if (!tmpfile.exists()){
                Log.e("Log", "Can Not Copy Log file to Cache or Temp File NOT Created");
                throw new Exception("Can Not Copy Log file to Cache or Temp File NOT Created");
            }

            return tmpfile;

        } catch (IOException ioException) {
            Log.e("Log", "Can Not Copy Log file to Cache. EX: " + ioException.toString());
            throw new Exception("Can Not Copy Log file to Cache");
        }finally {
            if (fileStreamWriter != null) {
                try {
                    fileStreamWriter.close();
                } catch (IOException ioException) {
                    throw new Exception("Can Not Close fileStreamWriter");
                }
            }
        }
    }

    /**
     * Each call writes a fresh temp copy and deletes older copies with the same prefix and day.
     */
    public File getLogFile() throws Exception {

        return findLogFile();
    }

    /**
     * Reads the temp copy, not the live log, so entries written after the copy are left out.
     */
    public String readLogFile() throws Exception {
        File file = findLogFile();

        //Read text from file
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            // Each CRLF-separated entry comes back as its own line and gets a '\n' appended.
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (Exception e) {
            throw new Exception("Can Read Log File. Ex: " + e.getMessage());
        }

        return text.toString();
    }

    private String getFileName() {

        //filename is {AppLabel_date.txt}
        String fileNameWithDate = mContext.getString(mContext.getApplicationInfo().labelRes)
                                    + "_"
                                    + getDate(1)
                                    + ".txt";

        return fileNameWithDate;
    }

    /**
     * 0 gives date and time for entries and subjects, 1 gives the date used in file names, 2 gives
     * the time used in temp-copy names; any other value returns an empty string.
     */
    private String getDate(int formatType) {

        String date = "";
        Time now = new Time();

        now.setToNow();

        switch (formatType) {

            case 0:
                date = now.format("%d/%m/%Y  %H:%M:%S");
                break;

            case 1:
                date = now.format("%d-%m-%Y");
                break;

            case 2:
                date = now.format("%H:%M:%S");
                break;

            default:
                break;
        }

        return date;

    }

    private boolean createLogFile() {

        try{
            File mfile = new File(mContext.getFilesDir(), getFileName());
            if (!mfile.exists()) {
                mfile.createNewFile();
            }
        }catch (Exception e){
            Log.e("Log", "Can Not Create File: " + getFileName() + "EX: " + e.toString());
            return false;
        }

        return true;
    }

    private void writeToFile(String data) {

        FileOutputStream fileStreamWriter = null;
        // Produces e.g. "dd/mm/yyyy  hh:mm:ss - text".
        String text = getDate(0) + " - " + data;
        try {
            // The stream is opened and closed for each entry, so nothing stays open between calls
            // and each write picks up the current day's file.
            fileStreamWriter = mContext.openFileOutput(getFileName(), mContext.MODE_APPEND);
            fileStreamWriter.write(text.getBytes());
            // This marker, not a newline, ends each entry; readFromFile relies on it to split
            // entries apart.
            fileStreamWriter.write("!@#SEpaRAtor!@#".getBytes());
            fileStreamWriter.flush();
            fileStreamWriter.close();
        } catch (IOException ioException) {
            // Write failures go only to logcat, and the caller's logging call returns normally.
            Log.e("Log", "File Write Failed: " + ioException.toString());
        } finally {
            if (fileStreamWriter != null) {
                try {
                    fileStreamWriter.close();
                } catch (Exception ex) {
                    Log.e("LOG", "Error Closing FileOutputStream: " + ex.toString());
                }
            }
        }
    }

    public String readFromFile() {
        String value = "";
        FileInputStream fileInputStream = null;
        File mfile = null;
        try {
            mfile = new File(mContext.getFilesDir(), getFileName());
            fileInputStream = new FileInputStream(mfile);
            BufferedReader bfReader = new BufferedReader(new InputStreamReader(fileInputStream));
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();
            // readLine drops line breaks inside entries, so multi-line entry text is joined into
            // one line before the markers become CRLF.
            while ((receiveString = bfReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }
            fileInputStream.close();
            value = stringBuilder.toString();
            value = value.replace("!@#SEpaRAtor!@#", "\r\n");

        } catch (FileNotFoundException e) {
            // Every failure leaves value as an empty string.
            Log.e("Log", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("Login", "Can not read file: " + e.toString());
        } catch (Exception e) {
            Log.e("Login", "Can not read file: " + e.toString());
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception ex) {
                    Log.e("LOG", "Error Closing FileInputStream: " + ex.toString());
                }
            }
        }
        return value;
    }
}
