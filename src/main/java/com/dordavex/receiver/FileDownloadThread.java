/*
 * Fetches one byte range of a URL and writes it into a file at the same offset, so consecutive
 * ranges fill the file in order. run sends a Range header for startPosition-endPosition, seeks the
 * RandomAccessFile to startPosition, then copies 1 KB reads until curPosition reaches endPosition,
 * the stream ends, or stopFlag is set. finished is set on every exit path, errors included, and
 * DownloadTask polls it.
 */
package com.dordavex.receiver;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

class FileDownloadThread extends Thread{

    private static final int BUFFER_SIZE = 1024;
    private URL url;
    private File file;
    private int startPosition;
    private int endPosition;
    private int curPosition;
    private volatile boolean stopFlag = false;
    private volatile boolean finished = false;
    private int downloadSize = 0;

    public FileDownloadThread(URL url, File file, int startPosition, int endPosition){
        this.url = url;
        this.file = file;
        this.startPosition = startPosition;
        this.curPosition = startPosition;
        this.endPosition = endPosition;
    }

    public void run() {
        BufferedInputStream bis = null;
        RandomAccessFile fos = null;
        byte[] buf = new byte[BUFFER_SIZE];
        URLConnection con = null;

        try {
            con = url.openConnection();
            con.setAllowUserInteraction(true);
            // An inclusive HTTP range, e.g. bytes=0-524287 for the first 512 KB chunk.
            con.setRequestProperty("Range", "bytes=" + startPosition + "-"+ endPosition);

            // Mode rw creates the file if it is absent and keeps existing bytes, so the seek lands
            // right after the part already downloaded.
            fos = new RandomAccessFile(file, "rw");
            fos.seek(startPosition);
            bis = new BufferedInputStream(con.getInputStream());
            while (curPosition < endPosition && !stopFlag) {
                int len = bis.read(buf, 0, BUFFER_SIZE);
                if (len == -1) {
                    break;
                }
                fos.write(buf, 0, len);
                curPosition += len;
                // downloadSize counts only bytes up to endPosition: with endPosition 100 and
                // curPosition 90, a 20-byte read gives curPosition 110 and adds 20 - 10 + 1 = 11,
                // although all 20 bytes were written.
                if (curPosition > endPosition) {
                    downloadSize += len - (curPosition - endPosition) + 1;
                } else {
                    downloadSize += len;
                }
            }
            finished = true;
        } catch (Exception e) {
            Log.d(getName() + "Error:", e.getMessage());
            e.printStackTrace();
            finished = true;
        } finally {
            // Closing in finally releases the connection stream and the file even after an
            // exception or a stop.
            try {
                if (bis != null) bis.close();
                if (fos != null) fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public int getDownloadSize() {
        return downloadSize;
    }

    public void setStopFlag(boolean stopFlag) {
        this.stopFlag = stopFlag;
    }

}
