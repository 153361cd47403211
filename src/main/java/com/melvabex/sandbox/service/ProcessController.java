/*
 * Keeps a registry of live pids grouped by uid and process name, and serves requests over a local
 * socket so that sandboxed processes can register child pids and send signals within their own
 * group. The host calls addProcess, while a listener thread started in the constructor reads
 * fixed-size requests and hands them to registerPid or signalProcess. pidsByProcess and
 * processesByPid are two views of the same registry. They are updated together while holding the
 * pidsByProcess monitor, which is the lock shared by the host thread and the listener thread.
 */
package com.melvabex.sandbox.service;

import android.content.Context;
import android.net.Credentials;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.SparseArray;

import com.melvabex.sandbox.NativeUtils;
import com.melvabex.sandbox.utilities.SandboxConstants;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProcessController {

    /**
     * Size threshold for processesByPid. When an insert pushes past it, dead pids are pruned, so
     * the registry can still grow beyond it while all tracked processes are alive.
     */
    private static final int MAX_TRACKED_PIDS = 50;

    private RequestServerThread listenerThread;
    /**
     * Maps each group to its pids. A group's entry is removed when its last pid goes, so empty
     * sets are not kept.
     */
    private Map<ProcessKey, Set<Integer> > pidsByProcess;
    /**
     * Reverse index from pid to group, used for the fast owner lookup. Its keys mirror the
     * contents of the sets in pidsByProcess.
     */
    private SparseArray<ProcessKey> processesByPid;
    private Context context;

    public ProcessController(Context context) {
        this.context = context;
        this.pidsByProcess = new HashMap<>();
        this.processesByPid = new SparseArray<>();
        this.listenerThread = new RequestServerThread();
        this.listenerThread.start();
    }

    /**
     * Drops each pid that no longer answers signal 0 from both maps. It takes no lock itself, so
     * callers must already hold the pidsByProcess monitor.
     */
    private void removeDeadProcesses() {
        for (int i=0;i<processesByPid.size();i++) {
            int pid = processesByPid.keyAt(i);
            ProcessKey key = processesByPid.valueAt(i);
            // signal 0 only checks whether the process still exists
            if (NativeUtils.nativeSendSignal(pid, 0) != 0) {
                Set<Integer> pids = pidsByProcess.get(key);
                if (pids != null) {
                    pids.remove(pid);
                    if (pids.size() == 0) {
                        pidsByProcess.remove(key);
                    }
                }
                // removeAt shifts later entries down, so the index steps back; otherwise the entry
                // that moves into slot i would be skipped.
                processesByPid.removeAt(i);
                i--;
            }
        }
    }

    /**
     * Records pid as a member of the group (uid, processName), creating the group's set on first
     * use, then prunes dead pids if the registry has grown past the threshold.
     */
    public void addProcess(int uid, int pid, String processName) {
        synchronized (pidsByProcess) {
            ProcessKey key = new ProcessKey(uid, processName);
            Set<Integer> pids = pidsByProcess.get(key);
            if (pids == null) {
                pids = new HashSet<>();
                pidsByProcess.put(key, pids);
            }
            pids.add(pid);

            processesByPid.put(pid, key);
            if (processesByPid.size() > MAX_TRACKED_PIDS) {
                removeDeadProcesses();
            }
        }
    }

    /**
     * Resolves a pid to its group through the reverse index first. When that misses, it scans
     * every group's pid set, and it returns null when neither knows the pid.
     */
    private ProcessKey findOwner(int pid) {
        ProcessKey key = processesByPid.get(pid);
        if (key == null) {
            for (Map.Entry<ProcessKey, Set<Integer>> entry : pidsByProcess.entrySet()) {
                if (entry.getValue().contains(pid)) {
                    return entry.getKey();
                }
            }
        }
        return key;
    }

    /**
     * Request type 0 adds request.argument as a new pid of the group that already owns
     * request.targetPid. An unknown targetPid is ignored, and null is returned so the listener
     * sends no reply.
     */
    private byte[] registerPid(ControlRequest request) {
        synchronized (pidsByProcess) {
            ProcessKey ownerProcess = processesByPid.get(request.targetPid);
            if (ownerProcess != null) {
                Set<Integer> pids = pidsByProcess.get(ownerProcess);
                if (pids != null) {
                    pids.add(request.argument);
                    processesByPid.put(request.argument, ownerProcess);
                }
            }
            if (processesByPid.size() > MAX_TRACKED_PIDS) {
                removeDeadProcesses();
            }
        }
        return null;
    }

    /**
     * Request type 1 sends signal request.argument and answers with a 4-byte native-order int.
     * targetPid -1 signals the caller's group, and 0 means the caller itself. Any other negative
     * value is replaced by its absolute value, so -1234 targets pid 1234. A single target is
     * allowed when it is the caller or shares the caller's group. The reply is then 1 when
     * refused, otherwise the native call's return value.
     */
    private byte[] signalProcess(ControlRequest request) {
        boolean denied = false;
        byte[] result;
        if (request.targetPid == -1) {
            synchronized (pidsByProcess) {
                // The group-wide case looks the caller up only in the reverse index. A caller that
                // is not there signals nothing, and the reply is still 0.
                ProcessKey callerProcess = processesByPid.get(request.peerCredentials.getPid());
                if (callerProcess != null) {
                    for (int i=0;i<processesByPid.size();i++) {
                        int pid = processesByPid.keyAt(i);
                        ProcessKey currProcess = processesByPid.valueAt(i);
                        // Pid 1 and the caller itself are skipped, so the caller is not signalled
                        // when it targets its own group.
                        if (pid == 1) {
                            continue;
                        }
                        if (pid == request.peerCredentials.getPid()) {
                            continue;
                        }
                        if (callerProcess.equals(currProcess)) {
                            Set<Integer> pids = pidsByProcess.get(currProcess);
                            if (pids != null) {
                                pids.remove(pid);
                                if (pids.size() == 0) {
                                    pidsByProcess.remove(currProcess);
                                }
                            }
                            // Each signalled pid leaves the registry at once, and the
                            // post-decrement keeps the loop from skipping the entry shifted into
                            // slot i.
                            processesByPid.removeAt(i--);
                            NativeUtils.nativeSendSignal(pid, request.argument);
                        }
                    }
                }
            }
            ByteBuffer buf = ByteBuffer.allocate(4);
            buf.order(ByteOrder.nativeOrder());
            // The group-wide reply is 0 however many pids were signalled and whatever the native
            // calls returned.
            buf.putInt(0); //OK
            result = buf.array();
        } else {
            int targetPid;
            if (request.targetPid > 0) {
                targetPid = request.targetPid;
            } else if (request.targetPid == 0) {
                targetPid = request.peerCredentials.getPid();
            } else {
                targetPid = -request.targetPid;
            }
            synchronized (pidsByProcess) {
                int callerPid = request.peerCredentials.getPid();
                ProcessKey callerProcess = findOwner(callerPid);
                ProcessKey targetProcess = findOwner(targetPid);
                if (targetPid == android.os.Process.myPid()) {
                    // the controlling process itself never receives signals from clients
                    denied = true;
                } else if (targetPid != callerPid) {
                    // A pid unknown to the registry on either side is refused, so only registered
                    // pids of the same group can signal each other.
                    if (callerProcess == null || targetProcess == null || !callerProcess.equals(targetProcess)) {
                        denied = true;
                    }
                }
            }
            if (denied) {
                ByteBuffer buf = ByteBuffer.allocate(4);
                buf.order(ByteOrder.nativeOrder());
                buf.putInt(1); //deny signal
                return buf.array();
            } else {
                int ret = NativeUtils.nativeSendSignal(targetPid, request.argument);

                ByteBuffer buf = ByteBuffer.allocate(4);
                buf.order(ByteOrder.nativeOrder());
                buf.putInt(ret);

                return buf.array();
            }
        }
        return result;
    }

    /**
     * Accepts one connection at a time and handles a single request per connection before closing
     * it.
     */
    public class RequestServerThread extends Thread {
        private boolean running;
        private LocalServerSocket serverSocket;

        public RequestServerThread() {
            running = true;
            setName("sandbox_process_controller");
        }

        @Override
        public void run() {
            super.run();
            try {
                // A LocalServerSocket created from a name binds in the abstract namespace. If this
                // fails, running is cleared and the accept loop does not start.
                serverSocket = new LocalServerSocket(SandboxConstants.DEFAULT_SANDBOX_PREFIX + ":process");
            } catch (Exception e) {
                e.printStackTrace();
                running = false;
            }
            while (running) {
                LocalSocket clientSocket = null;
                try {
                    clientSocket = serverSocket.accept();
                    InputStream in = clientSocket.getInputStream();
                    // Wire format is three native-order 32-bit ints: request type, target pid,
                    // argument.
                    byte[] data = new byte[3*4];
                    int readed = in.read(data);
                    // Only one read is attempted. A request that this read returns in fewer than
                    // 12 bytes is dropped without a reply.
                    if (readed == data.length) {
                        ByteBuffer buf = ByteBuffer.wrap(data);
                        buf.order(ByteOrder.nativeOrder());
                        ControlRequest request = new ControlRequest();
                        request.requestType = buf.getInt();
                        request.targetPid = buf.getInt();
                        request.argument = buf.getInt();
                        // The caller identity used by signalProcess comes from the socket
                        // connection's credentials, not from the payload.
                        request.peerCredentials = clientSocket.getPeerCredentials();

                        byte[] result = null;
                        if (request.requestType == 0) {
                            result = registerPid(request);
                        } else if (request.requestType == 1) {
                            result = signalProcess(request);
                        }

                        // Type 0 and unknown request types produce null and therefore no reply.
                        if (result != null) {
                            OutputStream out = clientSocket.getOutputStream();
                            out.write(result);
                            out.close();
                        }
                    }

                    in.close();
                    clientSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (clientSocket != null) {
                        try {
                            clientSocket.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Group identity: two keys are equal when uid and processName both match. processName must be
     * non-null because equals and hashCode call into it.
     */
    private static class ProcessKey {
        public int uid;
        public String processName;

        public ProcessKey(int uid, String processName) {
            this.uid = uid;
            this.processName = processName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ProcessKey that = (ProcessKey) o;

            if (uid != that.uid) return false;
            return processName.equals(that.processName);
        }

        @Override
        public int hashCode() {
            int result = uid;
            result = 31 * result + processName.hashCode();
            return result;
        }
    }

    private static class ControlRequest {
        public int requestType;
        public int targetPid;
        public int argument;
        public Credentials peerCredentials;
    }
}
