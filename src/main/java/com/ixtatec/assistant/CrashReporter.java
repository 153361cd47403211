/*
 * Collects crash reports for sandboxed packages and writes each one as a log file in the app's
 * external "log" directory, with one subdirectory per package. Reports come from callers of
 * reportCrash and from DebuggerThread, which accepts native crash notices on a local socket and
 * passes confirmed ones to reportCrash. reportCrashInternal throttles reports per package and
 * queues a CrashInfo to a handler thread that is created on demand. That thread saves the log,
 * passes the status code to weakly held listeners and shuts down after 5 seconds without work.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.net.Credentials;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.melvabex.sandbox.NativeUtils;
import com.melvabex.sandbox.alt.client.AltClientProcess;
import com.melvabex.sandbox.p.PluginHelper;
import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.service.ProcessControlService;
import com.melvabex.sandbox.utilities.MyLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CrashReporter {
    public interface CrashListener {
        void onCrash(String pkgName, int status);
    }
    private static CrashReporter instance;

    /**
     * Time in epoch milliseconds of each package's last successful save. It is synchronized
     * because the handler thread writes it while reporting threads read it.
     */
    private Map<String, Long> lastReportTimes;
    /**
     * Null while no report is pending; the thread and the handler are created and torn down
     * together under the CrashReporter.class lock.
     */
    private Handler crashHandler;
    private HandlerThread crashThread;
    private AltActivityManager sandboxService;
    private Context context;
    private DebuggerThread debuggerThread;

    /**
     * Holds weak references, so being registered here does not keep a listener alive. Cleared
     * entries are removed on the next notification.
     */
    private Set<WeakReference<CrashListener>> listeners;

    private CrashReporter(Context context) {
        this.context = context;
        lastReportTimes = Collections.synchronizedMap(new HashMap<String, Long>());
        // The debugger thread starts once, with the singleton, and this class never stops it.
        debuggerThread = new DebuggerThread();
        listeners = new HashSet<>();
        debuggerThread.start();
    }

    /**
     * Returns the status given to listeners: 0 saved, -1 no package name, -2 external storage not
     * mounted, -3 writing failed, -4 no temp file. Output goes to a temp file first and is renamed
     * into the package directory only when it is complete.
     */
    private int saveCrashLog(CrashInfo crashInfo) {
        if (TextUtils.isEmpty(crashInfo.packageName)) {
            return -1;
        }
        // The analytics event is sent before the storage check, so it goes out even when no file
        // can be written.
        AnalyticsTracker.logGameError(crashInfo.packageName, crashInfo.crashMessage);

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return -2;
        }

        File logDir = getLogFile(context, crashInfo.packageName);
        MyLog.i("crash log path %s", logDir.getAbsolutePath());
        if (!logDir.exists())
            logDir.mkdirs();

        File tmpFile = createTempLogFile(context);

        if (tmpFile == null || !tmpFile.exists()) {
            return -4;
        }
        boolean fail = false;
        FileWriter writer = null;
        try {
            PrintWriter printWriter;
            long crashTime = System.currentTimeMillis();
            // The value goes to Thread.sleep, which counts milliseconds. The crash time was taken
            // before this wait.
            if (crashInfo.delaySeconds > 0) {
                Thread.sleep(crashInfo.delaySeconds);
            }
            // Dumps the last 1000 main-buffer logcat lines into the temp file first; the crash
            // details are appended after them.
            // Where there is no logcat to run, the log holds the crash details alone.
            try {
                Runtime.getRuntime().exec("logcat -v threadtime -d -b main -t 1000 -f " + tmpFile.getAbsolutePath()).waitFor();
            } catch (IOException e) {
                MyLog.w("no logcat for the crash log: %s", e);
            }

            // Opened in append mode so that the logcat lines already in the file are kept.
            writer = new FileWriter(tmpFile.getAbsolutePath(), true);
            printWriter = new PrintWriter(writer);

            printWriter.write("\n\n--------crash info start-------\n");
            printWriter.write("crash vuid="+crashInfo.userId+"\n");
            // sandboxService must have been set by now. If it is null, the exception is caught
            // below and the result is -3.
            printWriter.write("crash did="+ sandboxService.getDeviceId() + "\n");
            printWriter.write("crash hasactivity="+ crashInfo.hasActivity +"\n");
            printWriter.write("crash time="+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(crashTime)) +"\n");
            if (crashInfo.crashMessage != null)
                printWriter.append(crashInfo.crashMessage);
            printWriter.write("--------crash info end-------\n");

            if (crashInfo.activityStack != null) {
                printWriter.write("\n--------activity stack start-------\n");
                printWriter.write(crashInfo.activityStack);
                printWriter.write("--------activity stack end-------\n");
            }

            printWriter.flush();
            printWriter.close();

            // With five or more files in the package directory, the file with the lowest name is
            // deleted before the new one is added. Names follow log_yyyy-MM-dd_HH:mm:ss.SSS, so
            // the lowest name is the oldest. One file goes per save, so five existing files become
            // four plus the new one.
            File[] logFiles = logDir.listFiles();
            if (logFiles != null && logFiles.length >= 5) {
                File eldestFile = null;
                for (File logFile : logFiles) {
                    if (eldestFile != null) {
                        eldestFile = eldestFile.getName().compareTo(logFile.getName()) <= 0 ?  eldestFile : logFile;
                    } else {
                        eldestFile = logFile;
                    }
                }
                if (eldestFile != null)
                    eldestFile.delete();
            }

            // The file name uses the current time, taken after the sleep and the logcat dump
            // rather than at crashTime.
            File newLogFile = new File(logDir, "log_" + new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS").format(new Date()));
            if (!newLogFile.exists())
                newLogFile.createNewFile();
            tmpFile.renameTo(newLogFile);

            // Only a successful save resets the throttle, so a failed attempt does not block a
            // retry within the 10-second window.
            lastReportTimes.put(crashInfo.packageName, System.currentTimeMillis());
            MyLog.i("save log over %s",crashInfo.packageName);
        } catch (Throwable e) {
            fail = true;
            e.printStackTrace();
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (fail) {
            // The partial temp file sits in the log root, beside the package directories, and is
            // removed on any failure.
            tmpFile.delete();
            return -3;
        } else {
            return 0;
        }
    }

    public static synchronized CrashReporter getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context so the singleton does not hold on to the caller's
            // activity.
            instance = new CrashReporter(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the package's own directory in the app-specific external "log" directory; the log
     * files for that package go inside it.
     */
    public static File getLogFile(Context context, String packageName) {
        return new File(context.getExternalFilesDir("log"), packageName);
    }

    /**
     * Called when a report is queued, so the stack reflects that moment rather than the time of
     * writing.
     */
    private String getActivityStack() {
        return (sandboxService != null) ? sandboxService.dumpState() : null;
    }


    /**
     * Consumer side of the crash queue. Message 1 carries a CrashInfo to save, and message 2 is
     * the idle timer that stops the thread.
     */
    private class CrashHandler extends Handler {
        final static int STOP_TIME = 5000;
        public CrashHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    notifyListeners(((CrashInfo)msg.obj).packageName, saveCrashLog((CrashInfo)msg.obj));
                    // The idle timer restarts only after the last queued report, so a burst of
                    // reports keeps the thread alive.
                    if (!hasMessages(1)) {
                        removeMessages(2);
                        sendEmptyMessageDelayed(2, STOP_TIME);
                    }
                    break;
                case 2:
                    // Uses the same lock as reportCrashInternal, so no report can be queued
                    // between this check and the teardown. If a report is queued first, the check
                    // fails and the thread stays.
                    synchronized (CrashReporter.class) {
                        if (!hasMessages(1)) {
                            removeMessages(2);
                            // The fields are cleared after quit, so the next report builds a new
                            // thread and handler.
                            crashThread.quit();
                            crashThread = null;
                            crashHandler = null;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * One queued report. delaySeconds is the wait before the logcat dump, in the units
     * Thread.sleep takes.
     */
    private class CrashInfo {
        public String packageName;
        public int userId;
        public String crashMessage;
        public int delaySeconds = 0;
        public String activityStack;
        public boolean hasActivity;
    }


    /**
     * Public entry that applies the 10-second per-package throttle.
     */
    public void reportCrash(int vuid, String packageName, String crashMsg, int delay, boolean hasActivity) {
        reportCrashInternal(vuid, packageName, crashMsg, delay, hasActivity, false);
    }

    /**
     * Passing overTime as true skips the throttle. Example: if a save for a package finished at
     * 20000 ms, a report at 26000 ms is dropped with only a log line (6000 < 10000), and one at
     * 31000 ms is queued. A null or empty package name is never queued, and listeners get -1 at
     * once on the caller's thread.
     */
    public void reportCrashInternal(int vuid, String packageName, String crashMsg, int delay, boolean hasActivity, boolean overTime) {
        if (!TextUtils.isEmpty(packageName)) {
            Long lastReportTime = lastReportTimes.get(packageName);
            if (!overTime && lastReportTime != null && (System.currentTimeMillis() - lastReportTime) < 10000) {
                MyLog.i("collection logs in CRASH_TIME_INTEVAL %s", packageName);// 生产者
            } else {
                synchronized (CrashReporter.class) {
                    if (crashThread == null) {
                        crashThread = new HandlerThread("crashthread");
                        crashThread.start();
                        crashHandler = new CrashHandler(crashThread.getLooper());// 消费者
                    }
                    // Cancels a pending idle stop so that the thread stays alive for this report.
                    crashHandler.removeMessages(2);
                    Message message = Message.obtain();
                    CrashInfo crashInfo = new CrashInfo();
                    crashInfo.userId = vuid;
                    crashInfo.delaySeconds = delay;
                    crashInfo.packageName = packageName;
                    crashInfo.crashMessage = crashMsg;
                    crashInfo.activityStack = getActivityStack();
                    crashInfo.hasActivity = hasActivity;

                    message.what = 1;
                    message.obj = crashInfo;

                    crashHandler.sendMessage(message);
                }
            }


        } else {
            notifyListeners(packageName, -1);
        }

    }

    private void notifyListeners(String pkg, int status) {
        // The size check runs outside the lock, while iteration and removal run under the set's
        // own monitor.
        if (listeners.size() > 0) {
            synchronized (listeners) {
                Iterator<WeakReference<CrashListener>> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    CrashListener listener = iterator.next().get();
                    if (listener != null) {
                        listener.onCrash(pkg, status);
                    } else {
                        iterator.remove();
                    }
                }
            }
        }
    }

    public void setSandboxService(AltActivityManager service) {
        this.sandboxService = service;
    }

    /**
     * Listens on a local socket named sandbox_debuggerd. Each connection carries one 12-byte
     * notice: thread id, signal and code, as native-order 32-bit ints. The sender's pid comes from
     * the socket credentials, not from the message.
     */
    public class DebuggerThread extends Thread {
        private LocalServerSocket serverSocket;
        private boolean running = true;
        public DebuggerThread() {
            setName("sandbox_debuggerd");
        }

        @Override
        public void run() {
            super.run();
            try {
                serverSocket = new LocalServerSocket("sandbox_debuggerd");
            } catch (IOException e) {
                e.printStackTrace();
                // If the socket cannot be created, the loop never runs and the thread ends.
                running = false;
            }

                while (running) {
                    LocalSocket client = null;
                    try {
                        client = serverSocket.accept();
                        Credentials credentials = client.getPeerCredentials();
                        byte[] buf = new byte[12];

                        ByteBuffer byteBuffer = ByteBuffer.wrap(buf).order(ByteOrder.nativeOrder());
                        client.getInputStream().read(buf);

                        int tid = byteBuffer.getInt();
                        int sig = byteBuffer.getInt();
                        int code = byteBuffer.getInt();

                        // A notice counts only when the thread still exists under /proc and the
                        // pid belongs to a known sandbox process with an initial package. The
                        // native prepare call then decides whether to report it.
                        String path = String.format(Locale.ENGLISH, "/proc/%d/task/%d", credentials.getPid(), tid);
                        boolean crash = false;
                        File file = new File(path);
                        boolean hasActivity = false;
                        AltActivityManager.ProcessRecord processRecord = null;
                        if (file.exists()) {
                            processRecord = sandboxService.getProcessByPid(credentials.getPid());
                            if (processRecord != null && processRecord.initPackage != null) {
                                crash = NativeUtils.nativePrepareCrashReport(credentials.getPid(), tid);
                            }
                        }

                        try {
                            // Sends one zero byte back and closes the connection before the slower
                            // reporting work. Errors while writing this reply are ignored.
                            client.getOutputStream().write(0);
                        } catch (Exception ex) {}
                        client.close();
                        if (crash) {
                            NativeUtils.nativeCrashReport(credentials.getPid(), tid, sig, code);
                            hasActivity = sandboxService.isCallerSandboxed(credentials.getPid());
                            // crash can be true only after a record with an initial package was
                            // found, so processRecord is set here. The report has no message text
                            // and no delay.
                            reportCrash(processRecord.vuid, processRecord.initPackage, null, 0, hasActivity);
                            ProcessControlService processControlService = AltActivityManager.getDelegate();
                            if (processControlService != null) {
                                processControlService.setPackageState(processRecord.initPackage, hasActivity);
                            }
                            PluginHelper.increaseCrashRecord(processRecord.vuid, processRecord.initPackage);
                            MyLog.e("<AltCrashManager> %s crashed(%s)", processRecord.initPackage, hasActivity);
                        }
                    } catch (Exception e) {
                        // Any failure, including a sandboxService that is still null, drops this
                        // notice and closes the socket, and the loop keeps accepting.
                        e.printStackTrace();
                        if (client != null) {
                            try {
                                client.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The file gets a ".crashlog" prefix in the app-specific external log directory. Returns null
     * when creation fails, which saveCrashLog turns into -4.
     */
    public static File createTempLogFile(Context context) {
        File tempFile = null;
        try {
            tempFile = File.createTempFile(".crashlog", "", context.getExternalFilesDir("log"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempFile;
    }

}
