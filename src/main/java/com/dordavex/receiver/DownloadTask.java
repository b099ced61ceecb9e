/*
 * Downloads one URL into a local file in chunks of up to 512 KB, resuming from the file's current
 * length. Each chunk is fetched by a FileDownloadThread using an HTTP Range request, and this
 * thread polls it every 10 seconds; when the network is down it waits 10 seconds and tries again.
 * finished becomes true when the file reaches the server-reported length, after a stop request, or
 * on any exception, and it is the value DownloadPatchService polls.
 */
package com.dordavex.receiver;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;

import org.cocos2dx.utils.PSNetwork;

class DownloadTask extends Thread{

    String urlStr;
    String fileName;
    private volatile boolean finished = false;
    private volatile boolean stopFlag = false;
    private static int DOWN_SIZE = 512 * 1024;
    private static int INTERVAL = 10 * 1000;
    private FileDownloadThread fds = null;

    public DownloadTask(String urlStr, String fileName) {
        this.urlStr = urlStr;
        this.fileName = fileName;
    }

    public void run() {
        try {
            URL url = new URL(urlStr);
            URLConnection conn = url.openConnection();
            //获取文件大小
            int length = conn.getContentLength();
            int startPos = 0;
            while(!stopFlag) {
                if(PSNetwork.isInternetConnectionAvailable()) {
                    File file = new File(fileName);
                    if(file.exists()) {
                        // The file length, not a counter, is the resume point, so bytes written by
                        // an earlier run or service instance are kept.
                        startPos = (int)file.length();
                    }
                    if(startPos >= length) {
                        System.out.println("Download Task is finished!!!!!!!!!");
                        finished = true;
                        return;
                    }

                    // Example: startPos 0 and length 1,000,000 give endPos 524,287, an inclusive
                    // range of 524,288 bytes; near the end, endPos is clamped to length.
                    int endPos = (startPos + DOWN_SIZE - 1) > length ? length : (startPos + DOWN_SIZE - 1);
                    System.out.println(startPos + ":" + endPos);
                    fds = new FileDownloadThread(url, file, startPos, endPos);
                    fds.start();

                    // fds is replaced for every chunk, so setStopFlag always reaches the chunk
                    // thread that is currently running.
                    while (!fds.isFinished()) {
                        System.out.println("Download Task sleep");
                        sleep(INTERVAL);
                    }

                    System.out.println("fds is finished....");
                    if(fds != null && !fds.isInterrupted()) {
                        System.out.println("fds interrupt...");
                        fds.interrupt();
                        fds = null;
                    }

                } else {
                    System.out.println("network is not available");
                    sleep(INTERVAL);
                }
            }

            finished = true;

        } catch (Exception e) {
            finished = true;
            e.printStackTrace();
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Usually called from the service's timer thread. Forwarding the flag to the current chunk
     * thread ends its read loop, and this loop then sees stopFlag and exits.
     */
    public void setStopFlag(boolean stopFlag) {
        this.stopFlag = stopFlag;
        if(fds != null) {
            fds.setStopFlag(stopFlag);
        }
    }
}
