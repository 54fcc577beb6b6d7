/*
 * Extracts every entry of a zip file into an output folder on a background thread. It first sums
 * the entry sizes, then writes each file while sending byte progress through a
 * ZipExtractorHandler. The outcome is reported through the same handler once the task ends.
 */
package com.bririrex.sdk;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a zip (the main expansion file) into a folder, reporting its progress in bytes.
 */
public class ZipExtractorTask extends AsyncTask<Void, Void, Boolean> {

    private final File mInput;
    private final File mOutput;
    private final boolean mReplaceAll;
    private final ZipExtractorHandler mHandler;

    public ZipExtractorTask(String zipPath, String outPath, boolean replaceAll, ZipExtractorHandler handler) {
        mInput = new File(zipPath);
        mOutput = new File(outPath);
        mReplaceAll = replaceAll;
        mHandler = handler;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The first pass only sums sizes so that every progress message can carry the same total.
        // Entries with an unknown size of -1 count as 0.
        try (ZipFile zip = new ZipFile(mInput)) {
            // For example, entries of 9 and 13 bytes give a total of 22.
            long max = 0;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                max += Math.max(0, e.nextElement().getSize());
            }
            long progress = 0;
            byte[] buffer = new byte[8192];
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                File file = new File(mOutput, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Creates parent folders even when the zip has no directory entry for them.
                file.getParentFile().mkdirs();
                // When replaceAll is false, an existing file is kept as is, but its size still
                // counts toward progress so the total can be reached.
                if (mReplaceAll || !file.exists()) {
                    try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
                progress += Math.max(0, entry.getSize());
                // One progress message is sent per entry that is not a directory. With the 9 and
                // 13 byte example, the messages carry 9 and then 22 out of 22. Both counts are
                // cast to int.
                mHandler.obtainMessage(ZipExtractorHandler.MSG_PROGRESS, (int) max, (int) progress).sendToTarget();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread after doInBackground returns, so the finish message is queued
        // behind every progress message sent to the same handler.
        mHandler.obtainMessage(ZipExtractorHandler.MSG_FINISH, success ? 1 : 0, 0).sendToTarget();
    }
}
