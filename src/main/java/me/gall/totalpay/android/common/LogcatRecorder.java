/*
 * Copies the device log, in threadtime format, into files on external storage while the recorder
 * runs. start sets the shared running flag and launches a new writer thread. stop clears the flag,
 * and the thread ends once its read loop next checks it. The writer alternates between
 * TPLogcat0.log and TPLogcat1.log under a Totalpay folder, emptying the other file once the
 * current one passes 800,000 bytes, so disk use stays near two files. Nothing is written when
 * external storage is not mounted.
 */
package me.gall.totalpay.android.common;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;

public class LogcatRecorder {

    /**
     * volatile so the writer thread sees a stop made on another thread. The flag is checked once
     * per line, so stop takes effect only after logcat emits another line.
     */
    private volatile boolean running = false;

    private static LogcatRecorder instance;

    private LogcatRecorder() {
    }

    /**
     * Created lazily on first call and reused afterwards.
     */
    public static LogcatRecorder getInstance() {
        if (instance == null) {
            instance = new LogcatRecorder();
        }
        return instance;
    }

    /**
     * Each call starts another writer thread, so calling start twice gives two threads appending
     * to the same files.
     */
    public void start() {
        running = true;
        (new LogcatWriter()).start();
    }

    public void stop() {
        running = false;
    }

    class LogcatWriter extends Thread {
        /**
         * file is the one being written; logFile0 and logFile1 are the two files it swaps between.
         */
        private File file = null, logFile0, logFile1;

        /**
         * Reads the logcat process id from a private field of the Process object, trying "pid"
         * first and then "id". Returns -1 if neither can be read; the result is only printed.
         */
        private int getProcessId(Process process) {
            Field field;
            int pid = -1;
            try {
                field = process.getClass().getDeclaredField("pid");
                field.setAccessible(true);
                pid = field.getInt(process);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    field = process.getClass().getDeclaredField("id");
                    field.setAccessible(true);
                    pid = field.getInt(process);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            return pid;
        }

        private void switchFile() {
            // The first call picks logFile0, and each later call flips to the other file.
            if (file == null || file == logFile1) {
                file = logFile0;
            } else {
                file = logFile1;
            }
        }

        private String getLogPath(String name) {
            return Environment.getExternalStorageDirectory() + File.separator + "Totalpay" + File.separator + name;
        }

        @Override
        public void run() {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                logFile0 = new File(getLogPath("TPLogcat0.log"));
                logFile1 = new File(getLogPath("TPLogcat1.log"));
                System.out.println("log started");
                setName("TPLogcat-thread");
                switchFile();
                System.out.println("log started 2");
                file.getParentFile().mkdirs();
                System.out.println("log started 3");
                // Loops until the file exists, pausing half a second after each IOException.
                while (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        try {
                            sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Process process = null;
                BufferedReader reader = null;
                BufferedWriter writer = null;

                try {
                    process = Runtime.getRuntime().exec(new String[]{"logcat",
                            "-v", "threadtime", "2>&1"});
                    int pid = getProcessId(process);
                    System.out.println("log started 4 :" + pid);
                    reader = new BufferedReader(new InputStreamReader(
                            process.getInputStream()));
                    writer = new BufferedWriter(new OutputStreamWriter(
                            new FileOutputStream(file, true)));
                    String line = "";

                    // Reading stops when stop clears running or when logcat closes its output,
                    // which makes readLine return null.
                    while (running) {
                        line = reader.readLine();
                        if (null == line) {
                            break;
                        }

                        writer.write(line);
                        writer.write("\r\n");

                        // 文件过大时切换到另一个日志文件并清空它
                        if (file.length() > 200 * 4000) {
                            writer.close();
                            switchFile();
                            file.delete();

                            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
                        }
                    }
                    System.out.println("log started END");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The logcat process is destroyed and both streams are closed on every exit
                    // path, including after an IOException.
                    if (null != process) {
                        process.destroy();
                    }
                    if (null != reader) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (null != writer) {
                        try {
                            writer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
