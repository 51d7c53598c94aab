/*
 * Stand-in for the Shizuku server, the device-side service that runs commands with shell rights.
 * It can't be had off a device, so this small replacement plays its part for the real client
 * (dev.rikka.shizuku:api): it is handed to the client as a device's provider would, answers the
 * attach and permission calls, and runs each requested process with the local /bin/sh.
 * The app's callers write the whole script, close stdin, then read or wait, so a process starts
 * when its output or exit code is first asked for, with its streams kept in temp files.
 */
package com.example.kbattery.stubs;

import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuApiConstants;

public final class ShizukuStandIn extends IShizukuService.Stub {
    private volatile boolean granted;
    /** What a permission request is answered with. */
    public volatile boolean allowRequests;
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    /** Set once a process is started from the main thread, which a device's app would freeze on. */
    public volatile boolean startedOnMainThread;
    private volatile IShizukuApplication app;
    private volatile boolean alive = true;
    private final List<DeathRecipient> deathRecipients = Collections.synchronizedList(new ArrayList<>());
    private static volatile ShizukuStandIn current;

    private ShizukuStandIn(boolean granted) {
        this.granted = granted;
    }

    /** Hands a fresh server to the client, as the Shizuku provider does when the app starts. */
    public static ShizukuStandIn attach(boolean permissionGranted) {
        ShizukuStandIn server = new ShizukuStandIn(permissionGranted);
        current = server;
        Shizuku.onBinderReceived(server, "com.example.kbattery");
        return server;
    }

    /** As if the server process died: pings fail and the client's death recipients are told. */
    public static void detach() {
        ShizukuStandIn server = current;
        server.alive = false;
        for (DeathRecipient recipient : new ArrayList<>(server.deathRecipients)) recipient.binderDied();
    }

    @Override public boolean pingBinder() { return alive; }
    @Override public boolean isBinderAlive() { return alive; }
    @Override public void linkToDeath(DeathRecipient recipient, int flags) { deathRecipients.add(recipient); }
    @Override public boolean unlinkToDeath(DeathRecipient recipient, int flags) { return deathRecipients.remove(recipient); }

    /** Each process run so far: its argv, a newline, then what the app wrote to its stdin. */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    @Override public void attachApplication(IShizukuApplication app, String packageName) throws RemoteException {
        Bundle reply = new Bundle();
        // The uid is fixed at 2000, while the Shizuku server reports the uid it runs as, which is
        // 0 when it was started with root.
        reply.putInt(ShizukuApiConstants.ATTACH_REPLY_SERVER_UID, 2000);
        reply.putInt(ShizukuApiConstants.ATTACH_REPLY_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION);
        reply.putInt(ShizukuApiConstants.ATTACH_REPLY_SERVER_PATCH_VERSION, 0);
        reply.putString(ShizukuApiConstants.ATTACH_REPLY_SERVER_SECONTEXT, "u:r:shell:s0");
        reply.putBoolean(ShizukuApiConstants.ATTACH_REPLY_PERMISSION_GRANTED, granted);
        reply.putBoolean(ShizukuApiConstants.ATTACH_REPLY_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false);
        this.app = app;
        app.bindApplication(reply);
    }

    @Override public void requestPermission(int requestCode) throws RemoteException {
        // Answers at once from allowRequests without showing anything, whereas the Shizuku server
        // asks the user to confirm before it replies.
        granted = allowRequests;
        Bundle reply = new Bundle();
        reply.putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, granted);
        app.dispatchRequestPermissionResult(requestCode, reply);
    }

    @Override public boolean checkSelfPermission() { return granted; }
    @Override public int checkPermission(String permission) { return granted ? 0 : -1; }
    @Override public int getVersion() { return ShizukuApiConstants.SERVER_VERSION; }
    @Override public int getUid() { return 2000; }
    @Override public String getSELinuxContext() { return "u:r:shell:s0"; }
    @Override public boolean shouldShowRequestPermissionRationale() { return false; }

    @Override public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) throws RemoteException {
        // No permission check is made here, so a process runs even when granted is false; the
        // Shizuku server rejects such a call with a SecurityException.
        if (Looper.getMainLooper().isCurrentThread()) startedOnMainThread = true;
        try {
            // The env argument is dropped, so the command runs with the test JVM's environment,
            // whereas the Shizuku server passes env to the process it starts.
            return new LocalProcess(cmd, dir);
        } catch (IOException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /** One process: stdin is collected in a file; the command runs when its results are asked for. */
    private final class LocalProcess extends IRemoteProcess.Stub {
        private final String[] cmd;
        private final String dir;
        private final File stdin = File.createTempFile("shizuku-in", null);
        private final File stdout = File.createTempFile("shizuku-out", null);
        private final File stderr = File.createTempFile("shizuku-err", null);
        private Process process;

        LocalProcess(String[] cmd, String dir) throws IOException {
            this.cmd = cmd;
            this.dir = dir;
        }

        private synchronized Process started() throws RemoteException {
            if (process == null) {
                try {
                    commands.add(String.join(" ", cmd) + "\n"
                            + new String(Files.readAllBytes(stdin.toPath()), StandardCharsets.UTF_8));
                    ProcessBuilder builder = new ProcessBuilder(cmd)
                            .redirectInput(stdin).redirectOutput(stdout).redirectError(stderr);
                    if (dir != null) builder.directory(new File(dir));
                    process = builder.start();
                    // Waits for the command to end before any stream is handed back, so output can
                    // only be read after exit, unlike the Shizuku server, whose streams are live
                    // pipes to a running process.
                    process.waitFor();
                } catch (IOException | InterruptedException e) {
                    throw new RemoteException(e.getMessage());
                }
            }
            return process;
        }

        private ParcelFileDescriptor open(File file, int mode) throws RemoteException {
            try {
                return ParcelFileDescriptor.open(file, mode);
            } catch (IOException e) {
                throw new RemoteException(e.getMessage());
            }
        }

        @Override public ParcelFileDescriptor getOutputStream() throws RemoteException {
            return open(stdin, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE);
        }

        @Override public ParcelFileDescriptor getInputStream() throws RemoteException {
            started();
            return open(stdout, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public ParcelFileDescriptor getErrorStream() throws RemoteException {
            started();
            return open(stderr, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public int waitFor() throws RemoteException { return started().exitValue(); }
        @Override public int exitValue() throws RemoteException { return started().exitValue(); }
        @Override public void destroy() { if (process != null) process.destroy(); }
        /**
         * Always false, even before the command has run, while the Shizuku server reports whether
         * its process is still running.
         */
        @Override public boolean alive() { return false; }

        @Override public boolean waitForTimeout(long timeout, String unit) throws RemoteException {
            try {
                return started().waitFor(timeout, TimeUnit.valueOf(unit));
            } catch (InterruptedException e) {
                throw new RemoteException(e.getMessage());
            }
        }
    }

    // Not used by this app.
    @Override public String getSystemProperty(String name, String defaultValue) { return defaultValue; }
    @Override public void setSystemProperty(String name, String value) { }
    @Override public int addUserService(IShizukuServiceConnection conn, Bundle options) { return -1; }
    @Override public int removeUserService(IShizukuServiceConnection conn, Bundle options) { return -1; }
    @Override public void exit() { }
    @Override public void attachUserService(android.os.IBinder binder, Bundle options) { }
    @Override public void dispatchPackageChanged(android.content.Intent intent) { }
    @Override public boolean isHidden(int uid) { return false; }
    @Override public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) { }
    @Override public int getFlagsForUid(int uid, int mask) { return 0; }
    @Override public void updateFlagsForUid(int uid, int mask, int value) { }
}
