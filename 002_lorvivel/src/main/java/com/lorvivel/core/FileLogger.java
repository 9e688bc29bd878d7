/*
 * Appends timestamped lines to two text files under files/logs/active: the main log, written
 * through log, logMessage and logException, and a "Battery" log that also takes request results
 * through logRequest. Every write runs as a task on one single-thread executor with a 500-slot
 * queue, so lines keep call order and callers do not wait on disk. A task arriving while the queue
 * is full only triggers a warning, and its line is lost. Each file is gzipped and restarted once
 * it reaches 8 MB. Outside debug mode each entry goes through RsaEncryptor before it is written.
 * archiveFile moves a finished file into logs/inactive.
 */
package com.lorvivel.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * FileLogger - Writes log lines to files under the app's files directory.
 */
public class FileLogger {

    private final String tag = FileLogger.class.getSimpleName();

    private static FileLogger instance;

    /**
     * The limit is 8,388,608 bytes and is checked against the file length before each write, so a
     * file can pass it by one entry.
     */
    private static long maxFileSize = 8 * 1024 * 1024;//8mb

    private Context appContext;

    /**
     * Both writers open in append mode and are replaced after rotation; after construction only
     * executor tasks use them.
     */
    private FileWriter activeWriter;

    private FileWriter debugWriter;

    private File activeLogFile;

    private File debugLogFile;

    /**
     * Path of the form "<filesDir>/logs/", the parent of both the active and the inactive
     * directory.
     */
    private String logDir;

    /**
     * Empty when NetworkUtils.isWeaveApp is true; otherwise the app name followed by ": ", put
     * before every main-log line.
     */
    private String logPrefix;

    /**
     * One thread with no idle timeout runs the queued tasks one at a time. Once 500 tasks are
     * waiting, further tasks go to the handler below, which only logs and does not run them.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1,0L, TimeUnit.MILLISECONDS,new ArrayBlockingQueue<Runnable>(500),new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
            Log.w(getClass().getSimpleName(),"Reached max limit on thread pool for file logger,this error is caused since Lorvivel file log reached its max size("+maxFileSize/1024/1024+"mb)" +
                    " so we're creating a new file.");
        }
    });

    private FileLogger(Context context) {
        // logDir must be set before initLogFiles, because getActiveDir builds its path from
        // logDir.
        appContext = context.getApplicationContext();
        logDir = context.getFilesDir().getAbsolutePath() + "/logs/";
        initLogFiles(context);
        logPrefix = NetworkUtils.isWeaveApp(context) ? "" : ServiceScheduler.getAppName(context) + ": ";
    }

    /**
     * Opening in append mode keeps content written before a restart. If any step throws, the error
     * is logged and the writers that failed to open stay null.
     */
    private void initLogFiles(Context context) {
        File dir = getActiveDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            activeLogFile = new File(getActiveDir(), "lorvivel_log.txt");
            debugLogFile = new File(getActiveDir(), "lorvivel_log_debug.txt");

            activeWriter = new FileWriter(activeLogFile, true);
            debugWriter = new FileWriter(debugLogFile, true);
            writeHeader(context);
        } catch (Exception ex) {
            Log.e(tag, "Failed creating log file", ex);
        }
    }

    @NonNull
    public File getActiveDir() {
        return new File(logDir, "active");
    }

    @NonNull
    public File getInactiveDir() {
        return new File(logDir, "inactive");
    }

    /**
     * Only the first caller's context is used; the instance keeps that context's application
     * context.
     */
    public static synchronized FileLogger getInstance(Context context) {
        if (instance == null) {
            instance = new FileLogger(context);
        }
        return instance;
    }

    /**
     * Returns at once; the size check, formatting and write all happen later on the executor
     * thread.
     */
    public void logWithTrace(final String tag, final String message, final Throwable ex) {

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Rotates once the file reaches 8 * 1024 * 1024 = 8,388,608 bytes. The content
                    // is gzipped to "lorvivel_log yyyyMMdd HH:mm.gz", then the file is deleted and
                    // reopened empty. A second rotation in the same minute replaces that archive,
                    // because compressFile deletes an existing target.
                    if (activeLogFile.length() >= maxFileSize)
                    {

                        Log.i(getClass().getSimpleName(),"log file reached its max size("+maxFileSize/1024/1024+"mb), creating a new file");
                        try {

                            File newFile = new File(activeLogFile.getAbsolutePath().replace(".txt","") + " " + DateFormats.formatMillis(System.currentTimeMillis(),"yyyyMMdd HH:mm") +".gz");
                            if(!newFile.exists()) {
                                newFile.createNewFile();
                            }

                            FileCompressor.compressFile(activeLogFile,newFile);
                            if (activeWriter != null) {
                                activeWriter.close();
                            }
                            activeLogFile.delete();
                            activeLogFile = new File(getActiveDir(), "lorvivel_log.txt");
                            activeWriter = new FileWriter(activeLogFile, true);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // The entry reads prefix, tag, local time as yyyy-MM-dd HH:mm:ss, epoch
                        // seconds and the message, separated by ", ".
                        String result = logPrefix + tag + ", " + getTimestamp() + ", " +
                                System.currentTimeMillis() / 1000 + ", " + message;

                        // The stack trace is printed into a memory buffer and added after a
                        // newline, so one entry can span many lines.
                        if (ex != null) {
                            ByteArrayOutputStream boas = new ByteArrayOutputStream();
                            PrintWriter writer = new PrintWriter(boas);
                            ex.printStackTrace(writer);
                            writer.close();
                            String stacktrace = new String(boas.toByteArray());
                            result += "\n" + stacktrace;
                        }

                        // In debug mode every line of the entry gets the marker, so "a\nb" becomes
                        // "*~*~*~*~*\ta\n*~*~*~*~*\tb"; otherwise the whole multi-line entry is
                        // encrypted as one string before the newline is added.
                        if (!ApiConfig.debugMode) {
                            result = RsaEncryptor.getInstance().encrypt(appContext, result);
                        } else {
                            result = "*~*~*~*~*\t" + result.replaceAll("\n", "\n*~*~*~*~*\t");
                        }
                        result += "\n";

                        activeWriter.append(result);
                        // Flushing each entry keeps the file length current for the next size
                        // check.
                        activeWriter.flush();
                    } catch (Exception ex) {
                        // FileLogger.this.tag is needed here because the method parameter named
                        // tag hides the field.
                        Log.e(FileLogger.this.tag, "Failed writing to log file", ex);
                    }
                }
            });

    }

    public void logMessage(String tag, String message) {
        logWithTrace(tag, message, null);
    }

    /**
     * Writes to the debug file with the fixed tag "Battery". It has no prefix or stack trace, and
     * it uses the same 8 MB rotation as the main log.
     */
    public void logBattery(final String message){
            executor.execute(new Runnable() {
                @Override
                public void run() {

                    if (debugLogFile.length() >= maxFileSize)
                    {

                        Log.i(getClass().getSimpleName(),"log file reached its max size("+maxFileSize/1024/1024+"mb), creating a new file");
                        try {

                            File newFile = new File(debugLogFile.getAbsolutePath().replace(".txt","") + " " + DateFormats.formatMillis(System.currentTimeMillis(),"yyyyMMdd HH:mm") +".gz");
                            if(!newFile.exists()) {
                                newFile.createNewFile();
                            }

                            FileCompressor.compressFile(debugLogFile,newFile);
                            if (debugWriter != null) {
                                debugWriter.close();
                            }
                            debugLogFile.delete();
                            debugLogFile = new File(getActiveDir(), "lorvivel_log_debug.txt");
                            debugWriter = new FileWriter(debugLogFile, true);
                            // The reopened file is empty, so the header is written again at its
                            // start.
                            writeHeader(appContext);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // debugWriter is still null if opening failed in initLogFiles; each call
                    // retries the open so a later call can still write.
                    if(debugWriter==null){
                        debugLogFile = new File(getActiveDir(), "lorvivel_log_debug.txt");

                        try {
                            debugWriter = new FileWriter(debugLogFile, true);
                            writeHeader(appContext);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        String result = "Battery" + ", " + getTimestamp() + ", " +
                                System.currentTimeMillis() / 1000 + ", " + message;

                        if (!ApiConfig.debugMode) {
                            result = RsaEncryptor.getInstance().encrypt(appContext, result);
                        } else {
                            result = "*~*~*~*~*\t" + result.replaceAll("\n", "\n*~*~*~*~*\t");
                        }
                        result += "\n";

                        debugWriter.append(result);
                        debugWriter.flush();
                    } catch (Exception ex) {
                        Log.e(FileLogger.this.tag, "Failed writing to log file", ex);
                    }
                }
            });

    }

    /**
     * For example, url "/sync" with method 1 and success true logs "/sync(POST)----Success" to the
     * debug file. A code outside 0 to 3 leaves the name empty, as in "/sync()----Failure".
     */
    public void logRequest(String url,int method,boolean success){
        String methodName = "";
        // method codes: 0 GET, 1 POST, 2 PUT, 3 DELETE
        switch (method){
            case 0 :
                methodName = "GET";
                break;
            case 1 :
                methodName = "POST";
                break;
            case 2 :
                methodName = "PUT";
                break;
            case 3 :
                methodName = "DELETE";
                break;
        }
        logBattery(url+"("+methodName+")----"+(success ? "Success" : "Failure"));
    }

    /**
     * The header is written only when the debug file is empty, so it lands once at the top: SDK
     * version, the Android ID when one is available, and the API level. The main log never gets
     * it.
     */
    private void writeHeader(Context context){

        if(debugLogFile.length()==0) {
            String header = "X-Lorvivel-Sdk-Version" + " : " + NetworkUtils.getLibraryVersion();
            final String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (!TextUtils.isEmpty(androidID)) {

                header += "\nX-Lorvivel-Device-Id" + " : Android_" + androidID;

            }
            header += "\nX-Android-Api-Level" + " : " + Build.VERSION.SDK_INT;
            header += "\n";
            try {
                debugWriter.append(header);
                debugWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String getTimestamp() {

        Calendar cal = Calendar.getInstance();
        // Each call formats with the device's default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(cal.getTime());
    }

    public File getActiveFile(){

        return activeLogFile;
    }

    public File getDebugFile(){

        return debugLogFile;
    }

    /**
     * Copies the whole source through one channel transfer from position 0, overwriting dst.
     */
    public void copyFile(File src,File dst)throws IOException{
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
    }

    /**
     * Copies the file into logs/inactive under the same name, replacing any file there, then
     * deletes the original. On an IOException the original is left in place.
     */
    public void archiveFile(File fileToBackup){
        try {

            File backupDir = getInactiveDir();
            if(!backupDir.exists()){

                backupDir.mkdirs();
            }
            copyFile(fileToBackup, new File(backupDir,fileToBackup.getName()));

            //delete the file after copy
            fileToBackup.delete();
        }
        catch (IOException ioe){
            ioe.printStackTrace();
        }
    }

    public void log(String tag, String message) {
        logMessage(tag, message);
    }

    public void logException(String tag, String message, Throwable ex) {
        logWithTrace(tag, message, ex);
    }

    /**
     * Like logRequest with a success flag, with the result text in place of Success/Failure.
     */
    public void logRequest(String url, int method, String result) {
        String[] methodNames = {"GET", "POST", "PUT", "DELETE"};
        // Any code outside 0 to 3, negatives included, gives an empty name; method 3 gives
        // "DELETE".
        String methodName = method >= 0 && method < methodNames.length ? methodNames[method] : "";
        logBattery(url + "(" + methodName + ")----" + result);
    }
}
