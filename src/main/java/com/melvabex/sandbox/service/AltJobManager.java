/*
 * Maps each job of a sandboxed app, keyed by user id, package name and the app's own job id, to a
 * distinct real id that is used with the system JobScheduler. Each mapping also stores the class
 * name and extras. putJob hands out real ids from a counter, removeJob and cancelJobsOfPackage
 * drop mappings, and findJobByRealId does the reverse lookup. getPendingJobs turns the system's
 * pending jobs back into the app's view. Every mutation holds the jobConfigs lock and rewrites
 * jobs.ini as one marshalled Parcel. The constructor loads that file first, so the counter resumes
 * above every stored real id.
 */
package com.melvabex.sandbox.service;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Pair;

import com.ixtatec.assistant.SandboxPackageManager;
import com.melvabex.sandbox.utilities.MyLog;
import com.melvabex.sandbox.utilities.SandboxConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 任务管理器
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AltJobManager {

    private Context context;//上下文
    private JobScheduler jobScheduler;//任务计划
    /**
     * The counter starts at 1 and is raised while loading; for example, stored real ids 3 and 7
     * leave it at 8.
     */
    private int nextRealId;//下一个实际id
    //key : 沙盒VS任务ID
    //value : 真实任务ID+执行用类名+扩展数据,用于请求
    private Map<JobId, JobConfig> jobConfigs;

    public AltJobManager(Context context) {
        this.context = context;
        nextRealId = 1;
        jobConfigs = new HashMap<>();
        jobScheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Loading runs before any putJob call can happen, so new real ids never reuse ids that are
        // already persisted.
        loadJobConfig();
    }

    /**
     * 加载任务配置
     */
    private void loadJobConfig() {
        // The file layout is an int version, an int entry count, and then for each entry a JobId
        // followed by a JobConfig, matching saveJobConfig.
        File file = SandboxPackageManager.getSandboxFile("jobs.ini");
        if (file.exists()) {
            MyLog.i("<AltJobManager> readJobConfiguration");
            Parcel parcel = Parcel.obtain();

            try {
                FileInputStream is = new FileInputStream(file);
                // The whole file is read into one buffer with a single read call.
                byte[] data = new byte[(int) file.length()];
                int read;
                try {
                    read = is.read(data);
                } finally {
                    is.close();
                }

                // A short read gives up before unmarshalling, so the map stays empty, and the
                // finally block still recycles the parcel.
                if (read != data.length) {
                    MyLog.e("<AltJobManager> failed to read job config");
                    return;
                }

                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                int version = parcel.readInt();
                // A version other than 1 is only logged, and parsing continues with the same
                // layout.
                if (version != 1) {
                    MyLog.w("<AltJobManager> unsupported config version : %d", version);
                }
                int count = parcel.readInt();
                for (int i = 0; i < count; i++) {
                    JobId jobId = new JobId(parcel);
                    JobConfig config = new JobConfig(parcel);
                    jobConfigs.put(jobId, config);
                    nextRealId = Math.max(nextRealId, config.realId + 1);
                }
            } catch (Exception e) {
                MyLog.e("<AltJobManager> failed to load job config");
                e.printStackTrace();
            } finally {
                parcel.recycle();
            }
        }
    }

    /**
     * 保存任务配置
     */
    private void saveJobConfig() {
        // The entire map is written out each time, so the file always reflects the full current
        // state.
        File file = SandboxPackageManager.getSandboxFile("jobs.ini");
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInt(1);
            parcel.writeInt(jobConfigs.size());
            for (Map.Entry<JobId, JobConfig> entry : jobConfigs.entrySet()) {
                entry.getKey().writeToParcel(parcel, 0);
                entry.getValue().writeToParcel(parcel, 0);
            }
            // Opening the stream truncates the old file before the new bytes are written.
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(parcel.marshall());
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            MyLog.e("<AltJobManager> failed to save job config");
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * 删除任务
     *
     * @param vuid  虚拟用户id
     * @param pname 包名
     * @param jobId 任务id
     * @return 任务真实id, 不存在时为 -1
     */
    public int removeJob(int vuid, String pname, int jobId) {
        synchronized (jobConfigs) {
            JobId id = new JobId(vuid, pname, jobId);
            // A missing key returns -1, and in that case the file is not rewritten.
            JobConfig config = jobConfigs.remove(id);
            if (config != null) {
                saveJobConfig();
                return config.realId;
            } else {
                return -1;
            }
        }
    }

    /**
     * 添加任务
     *
     * @param vuid      虚拟用户id
     * @param pname     包名
     * @param jobId     任务id
     * @param className 类名
     * @param extra     扩展信息
     * @return 任务真实id
     */
    public int putJob(int vuid, String pname, int jobId, String className, PersistableBundle extra) {
        synchronized (jobConfigs) {
            JobId id = new JobId(vuid, pname, jobId);
            JobConfig config = jobConfigs.get(id);
            if (config == null) {
                // A new key takes the next real id. An existing key keeps its real id and only has
                // its class name and extras replaced, so the system job id stays stable across
                // updates.
                config = new JobConfig(nextRealId++, className, extra);
                jobConfigs.put(id, config);
            } else {
                config.className = className;
                config.extras = extra;
            }
            // The map is saved on both the insert path and the update path.
            saveJobConfig();
            return config.realId;
        }
    }

    /**
     * 通过真实Id找到任务
     *
     * @param realId 任务真实id
     */
    public Pair<JobId, JobConfig> findJobByRealId(int realId) {
        // The search is a linear scan that returns the first entry with this real id, or null if
        // none matches. Real ids are unique because putJob hands each one out only once.
        synchronized (jobConfigs) {
            for (Map.Entry<JobId, JobConfig> entry : jobConfigs.entrySet()) {
                if (entry.getValue().realId == realId) {
                    return new Pair<>(entry.getKey(), entry.getValue());
                }
            }
        }
        return null;
    }

    /**
     * 删除包的任务
     *
     * @param vuid  虚拟用户id
     * @param pname 包名
     */
    public void cancelJobsOfPackage(int vuid, String pname) {
        synchronized (jobConfigs) {
            boolean needSave = false;
            // Removal goes through the iterator, so deleting during the loop does not throw
            // ConcurrentModificationException.
            for (Iterator<Map.Entry<JobId, JobConfig>> it = jobConfigs.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<JobId, JobConfig> entry = it.next();
                JobId jobId = entry.getKey();
                if (jobId.vuid == vuid && TextUtils.equals(pname, jobId.packageName)) {
                    it.remove();
                    // Each removed mapping also cancels its system job by real id, so no scheduled
                    // job is left pointing at a dropped entry.
                    jobScheduler.cancel(entry.getValue().realId);
                    needSave = true;
                }
            }
            // The file is written only when at least one entry matched.
            if (needSave) {
                saveJobConfig();
            }
        }
    }

    /**
     * 获取配置中的任务信息
     *
     * @param vuid  虚拟用户id
     * @param pname 包名
     */
    public List<JobInfo> getPendingJobs(int vuid, String pname) {
        // The system returns every pending job scheduled by the host process, and this list is
        // filtered in place. If the system returns null, null is passed straight back.
        List<JobInfo> list = jobScheduler.getAllPendingJobs();
        if (list != null) {
            synchronized (jobConfigs) {
                for (int i = 0; i < list.size(); i++) { //修改jobid和servicecomponent
                    JobInfo jobInfo = list.get(i);
                    // Jobs whose service class is not JOB_PROXY_CLASS are the host's own and are
                    // dropped from the result.
                    if (!jobInfo.getService().getClassName().equals(
                            SandboxConstants.JOB_PROXY_CLASS)) {
                        // The index is decremented after each removal, so the element that shifts
                        // into slot i is still examined.
                        list.remove(i--);
                        continue;
                    }
                    // findJobByRealId locks the same map, which is allowed because Java monitors
                    // are reentrant.
                    Pair<JobId, JobConfig> pair = findJobByRealId(jobInfo.getId());
                    if (pair == null) {
                        // A proxy job with no mapping is cancelled with the system and hidden from
                        // the result.
                        jobScheduler.cancel(jobInfo.getId());
                        list.remove(i--);
                    } else if (pair.first.vuid != vuid || !pair.first.packageName.equals(pname)) {
                        list.remove(i--);
                    } else {
                        // Reflection replaces the real id and the proxy component with the app's
                        // own values. For example, real id 8 mapped to user 0, package com.a and
                        // job 42 is returned as job 42 with component com.a and the stored class
                        // name.
                        com.melvabex.sandbox.reflect.android.app.job.JobInfo.jobId.set(jobInfo, pair.first.jobId);
                        com.melvabex.sandbox.reflect.android.app.job.JobInfo.service.set(jobInfo,
                                new ComponentName(pair.first.packageName, pair.second.className));
                    }
                }
            }
        }
        return list;
    }

    /**
     * This is the map key. equals compares all three fields and treats null package names as
     * equal, while hashCode adds vuid, jobId and the package name's hash.
     */
    public static class JobId implements Parcelable {
        public int vuid;
        public String packageName;
        public int jobId;

        public JobId(int vuid, String packageName, int jobId) {
            this.vuid = vuid;
            this.packageName = packageName;
            this.jobId = jobId;
        }

        /**
         * Reads the fields in the same order that writeToParcel writes them.
         */
        public JobId(Parcel in) {
            vuid = in.readInt();
            packageName = in.readString();
            jobId = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof JobId) {
                JobId other = (JobId) obj;
                return (other.vuid == vuid) && (other.jobId == jobId) && (TextUtils.equals(packageName, other.packageName));
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return vuid + jobId + packageName.hashCode();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(vuid);
            dest.writeString(packageName);
            dest.writeInt(jobId);
        }

        public static final Creator<JobId> CREATOR = new Creator<JobId>() {
            @Override
            public JobId createFromParcel(Parcel in) {
                return new JobId(in);
            }

            @Override
            public JobId[] newArray(int size) {
                return new JobId[size];
            }
        };
    }

    /**
     * This is the map value: the system-side real id plus the class name and optional extras
     * reported back by getPendingJobs.
     */
    public static class JobConfig implements Parcelable {
        public int realId;
        public String className;
        public PersistableBundle extras;

        public JobConfig(int realId, String className, PersistableBundle extras) {
            this.realId = realId;
            this.className = className;
            this.extras = extras;
        }

        public JobConfig(Parcel in) {
            realId = in.readInt();
            className = in.readString();
            // An int flag of 0 means the extras were null and no bundle follows.
            if (in.readInt() != 0) {
                extras = in.readPersistableBundle();
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(realId);
            dest.writeString(className);
            if (extras != null) {
                dest.writeInt(1);
                dest.writePersistableBundle(extras);
            } else {
                dest.writeInt(0);
            }
        }

        public static final Creator<JobConfig> CREATOR = new Creator<JobConfig>() {
            @Override
            public JobConfig createFromParcel(Parcel in) {
                return new JobConfig(in);
            }

            @Override
            public JobConfig[] newArray(int size) {
                return new JobConfig[size];
            }
        };
    }
}
