/*
 * Stand-in for the VIX binding and the host it drives, written from what VixVM calls: the
 * guest of every VM it opens is this machine. Guest scripts run as local processes and guest paths
 * are local paths; power, tools, login, snapshots and shared folders are kept in memory, one state
 * per .vmx path, for the life of the JVM. See README.md.
 */
package com.vmware.vix;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.vmware.vix.VixHandle.Kind;

/**
 * The calls of the VIX API. Each call that returns a handle returns a job.
 */
public class Vix implements VixConstants {

    /** The state of one VM, kept for the life of the JVM. */
    static final class VmState {
        final String path;
        volatile Map<String, String> vmx = new HashMap<String, String>();
        volatile boolean poweredOn;
        volatile String sharesPath;
        final Map<String, Path> shares = new ConcurrentHashMap<String, Path>();

        VmState(String path) {
            this.path = path;
        }
    }

    /** A local file operation. */
    private interface FileAction {
        void run() throws IOException;
    }

    private static final Pattern VMX_LINE = Pattern.compile("\\s*([^=\\s]+)\\s*=\\s*\"(.*)\"\\s*"); //$NON-NLS-1$
    private static final Pattern SNAPSHOT_NAME = Pattern.compile("snapshot(\\d+)\\.displayName"); //$NON-NLS-1$
    private static final Map<String, VmState> VMS = new ConcurrentHashMap<String, VmState>();

    private static VixHandle job(long error) {
        VixHandle job = new VixHandle(Kind.JOB);
        job.error = error;
        return job;
    }

    private static VixHandle job(int propertyId, Object value) {
        VixHandle job = job(VIX_OK);
        job.properties.put(propertyId, value);
        return job;
    }

    private static boolean is(VixHandle handle, Kind kind) {
        return handle != null && handle.isValid() && handle.kind == kind;
    }

    private static VmState vm(VixHandle handle) {
        return is(handle, Kind.VM) ? handle.vm : null;
    }

    private static long errorOf(IOException e) {
        if (e instanceof NoSuchFileException) {
            return VIX_E_FILE_NOT_FOUND;
        }
        if (e instanceof FileAlreadyExistsException) {
            return VIX_E_ALREADY_EXISTS;
        }
        if (e instanceof AccessDeniedException) {
            return VIX_E_FILE_ACCESS_ERROR;
        }
        return VIX_E_FAIL;
    }

    private static VixHandle fileJob(VixHandle vmHandle, FileAction action) {
        if (vm(vmHandle) == null) {
            return job(VIX_E_INVALID_HANDLE);
        }
        try {
            action.run();
            return job(VIX_OK);
        } catch (IOException e) {
            return job(errorOf(e));
        }
    }

    private static Object property(VixHandle handle, int propertyId) {
        if (handle == null || !handle.isValid()) {
            return null;
        }
        if (handle.kind == Kind.VM && propertyId == VIX_PROPERTY_GUEST_OS_VERSION) {
            return System.getProperty("os.name") + " " + System.getProperty("os.version"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (handle.kind == Kind.VM && propertyId == VIX_PROPERTY_GUEST_SHAREDFOLDERS_SHARES_PATH) {
            return handle.vm.sharesPath;
        }
        return handle.properties.get(propertyId);
    }

    /**
     * Connects to the host.
     *
     * @return a job whose result handle is the host
     */
    public static VixHandle VixHost_Connect(int apiVersion, int hostType, String hostName, int hostPort,
            String userName, String password, int options, VixHandle propertyListHandle, EventListener callback) {
        return job(VIX_PROPERTY_JOB_RESULT_HANDLE, new VixHandle(Kind.HOST));
    }

    /**
     * Calls the listener once for each VM that is powered on, the item's
     * VIX_PROPERTY_FOUND_ITEM_LOCATION being its .vmx path.
     *
     * @return a finished job
     */
    public static VixHandle VixHost_FindItems(VixHandle hostHandle, int searchType, VixHandle searchCriteria,
            int timeout, EventListener callback) {
        if (!is(hostHandle, Kind.HOST)) {
            return job(VIX_E_INVALID_HANDLE);
        }
        VixHandle job = job(VIX_OK);
        for (VmState vm : VMS.values()) {
            if (vm.poweredOn) {
                VixHandle item = new VixHandle(Kind.ITEM);
                item.properties.put(VIX_PROPERTY_FOUND_ITEM_LOCATION, vm.path);
                callback.eventReceived(job, VIX_EVENTTYPE_FIND_ITEM, item);
            }
        }
        return job;
    }

    /**
     * Releases a handle; later calls on it, and on the VMs opened through a released host, fail.
     */
    public static void VixHost_Disconnect(VixHandle handle) {
        if (handle != null) {
            handle.released = true;
        }
    }

    /**
     * @param done set to whether the job has ended
     * @return VIX_OK, or an invalid-handle error
     */
    public static long VixJob_CheckCompletion(VixHandle jobHandle, boolean[] done) {
        if (!is(jobHandle, Kind.JOB)) {
            return VIX_E_INVALID_HANDLE;
        }
        done[0] = jobHandle.isDone();
        return VIX_OK;
    }

    /**
     * Blocks until the job ends.
     *
     * @return the job's error code
     */
    public static long VixJob_Wait(VixHandle jobHandle, int propertyId) {
        return jobHandle == null ? VIX_E_INVALID_HANDLE : jobHandle.waitDone();
    }

    /**
     * @return the job's error code
     */
    public static long VixJob_GetError(VixHandle jobHandle) {
        return is(jobHandle, Kind.JOB) ? jobHandle.error : VIX_E_INVALID_HANDLE;
    }

    /**
     * @return the job's string property
     */
    public static String VixJob_GetNthPropertyString(VixHandle jobHandle, int index, int propertyId) {
        return Vix_GetPropertyString(jobHandle, propertyId);
    }

    /**
     * @return a short English text for the error code, "" for VIX_OK
     */
    public static String Vix_GetErrorText(long errorCode, String locale) {
        switch ((int) errorCode) {
        case VIX_OK:
            return ""; //$NON-NLS-1$
        case VIX_E_CANCELLED:
            return "The operation was cancelled"; //$NON-NLS-1$
        case VIX_E_INVALID_HANDLE:
            return "The handle is not valid"; //$NON-NLS-1$
        case VIX_E_INVALID_ARG:
            return "An argument is not valid"; //$NON-NLS-1$
        case VIX_E_NOT_FOUND:
            return "The object was not found"; //$NON-NLS-1$
        case VIX_E_ALREADY_EXISTS:
            return "The object already exists"; //$NON-NLS-1$
        case VIX_E_FILE_NOT_FOUND:
            return "The file was not found"; //$NON-NLS-1$
        case VIX_E_FILE_ACCESS_ERROR:
            return "The file could not be accessed"; //$NON-NLS-1$
        case VIX_E_VM_NOT_RUNNING:
            return "The virtual machine is not running"; //$NON-NLS-1$
        case VIX_E_PROGRAM_NOT_STARTED:
            return "The program could not be started in the guest"; //$NON-NLS-1$
        case VIX_E_VM_IS_RUNNING:
            return "The virtual machine is running already"; //$NON-NLS-1$
        default:
            return "The operation failed"; //$NON-NLS-1$
        }
    }

    /**
     * @return the string property, or null
     */
    public static String Vix_GetPropertyString(VixHandle handle, int propertyId) {
        Object value = property(handle, propertyId);
        return value instanceof String ? (String) value : null;
    }

    /**
     * @return the integer property, or 0
     */
    public static int Vix_GetPropertyInteger(VixHandle handle, int propertyId) {
        Object value = property(handle, propertyId);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /**
     * @return the 64-bit property, or 0
     */
    public static long Vix_GetPropertyInt64(VixHandle handle, int propertyId) {
        Object value = property(handle, propertyId);
        return value instanceof Long ? (Long) value : 0;
    }

    /**
     * @return the boolean property, or false
     */
    public static boolean Vix_GetPropertyBool(VixHandle handle, int propertyId) {
        return Boolean.TRUE.equals(property(handle, propertyId));
    }

    /**
     * Opens the VM of a .vmx file and reads its key = "value" lines.
     *
     * @return a job whose result handle is the VM; file-not-found unless the file exists
     */
    public static VixHandle VixVM_Open(VixHandle hostHandle, String vmxFilePathName, EventListener callback) {
        if (!is(hostHandle, Kind.HOST)) {
            return job(VIX_E_INVALID_HANDLE);
        }
        File file = new File(vmxFilePathName);
        if (!file.isFile()) {
            return job(VIX_E_FILE_NOT_FOUND);
        }
        Map<String, String> vmx = new HashMap<String, String>();
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                Matcher matcher = VMX_LINE.matcher(line);
                if (matcher.matches()) {
                    vmx.put(matcher.group(1), matcher.group(2));
                }
            }
        } catch (IOException e) {
            return job(errorOf(e));
        }
        VixHandle vmHandle = new VixHandle(Kind.VM);
        vmHandle.host = hostHandle;
        vmHandle.vm = VMS.computeIfAbsent(file.getAbsolutePath(), VmState::new);
        vmHandle.vm.vmx = vmx;
        return job(VIX_PROPERTY_JOB_RESULT_HANDLE, vmHandle);
    }

    /**
     * Powers the VM on; VIX_OK also when it is on already.
     */
    public static VixHandle VixVM_PowerOn(VixHandle vmHandle, int powerOnOptions, VixHandle propertyListHandle,
            EventListener callback) {
        VmState vm = vm(vmHandle);
        if (vm == null) {
            return job(VIX_E_INVALID_HANDLE);
        }
        vm.poweredOn = true;
        return job(VIX_OK);
    }

    /**
     * There is no UI here.
     *
     * @return a finished job
     */
    public static VixHandle VixVM_AttachUI(VixHandle vmHandle) {
        return job(vm(vmHandle) == null ? VIX_E_INVALID_HANDLE : VIX_OK);
    }

    private static VixHandle whenRunning(VixHandle vmHandle) {
        VmState vm = vm(vmHandle);
        if (vm == null) {
            return job(VIX_E_INVALID_HANDLE);
        }
        return job(vm.poweredOn ? VIX_OK : VIX_E_VM_NOT_RUNNING);
    }

    /**
     * @return a job that succeeds once the VM is powered on
     */
    public static VixHandle VixVM_WaitForToolsInGuest(VixHandle vmHandle, int timeoutInSeconds, EventListener callback) {
        return whenRunning(vmHandle);
    }

    /**
     * @return a job that succeeds once the VM is powered on
     */
    public static VixHandle VixVM_LoginInGuest(VixHandle vmHandle, String userName, String password, int options,
            EventListener callback) {
        return whenRunning(vmHandle);
    }

    /**
     * @return a job whose VIX_PROPERTY_JOB_RESULT_VM_VARIABLE_STRING is this machine's loopback
     *         address for the guest variable "ip", "" for any other name
     */
    public static VixHandle VixVM_ReadVariable(VixHandle vmHandle, int variableType, String name, int options,
            EventListener callback) {
        if (vm(vmHandle) == null) {
            return job(VIX_E_INVALID_HANDLE);
        }
        boolean ip = variableType == VIX_VM_GUEST_VARIABLE && "ip".equals(name); //$NON-NLS-1$
        String value = ip ? InetAddress.getLoopbackAddress().getHostAddress() : ""; //$NON-NLS-1$
        return job(VIX_PROPERTY_JOB_RESULT_VM_VARIABLE_STRING, value);
    }

    /* The numbers N of the snapshotN keys that the filter takes, in the order of N */
    private static List<String> snapshotIds(VmState vm, Predicate<String> filter) {
        List<String> ids = new ArrayList<String>();
        for (String key : vm.vmx.keySet()) {
            Matcher matcher = SNAPSHOT_NAME.matcher(key);
            if (matcher.matches() && filter.test(matcher.group(1))) {
                ids.add(matcher.group(1));
            }
        }
        ids.sort((a, b) -> Integer.parseInt(a) - Integer.parseInt(b));
        return ids;
    }

    private static String displayName(VmState vm, String id) {
        return vm.vmx.get("snapshot" + id + ".displayName"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /* The snapshots whose parent is parentId, the roots for null */
    private static List<String> children(VmState vm, String parentId) {
        return snapshotIds(vm, id -> Objects.equals(parentId, vm.vmx.get("snapshot" + id + ".parent"))); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static long snapshot(VmState vm, List<String> ids, int index, VixHandle snapshotHandle) {
        if (index < 0 || index >= ids.size()) {
            return VIX_E_INVALID_ARG;
        }
        snapshotHandle.kind = Kind.SNAPSHOT;
        snapshotHandle.vm = vm;
        snapshotHandle.snapshotId = ids.get(index);
        snapshotHandle.properties.put(VIX_PROPERTY_SNAPSHOT_DISPLAYNAME, displayName(vm, snapshotHandle.snapshotId));
        return VIX_OK;
    }

    /**
     * @param result set to the number of snapshots without a parent
     */
    public static long VixVM_GetNumRootSnapshots(VixHandle vmHandle, int[] result) {
        VmState vm = vm(vmHandle);
        if (vm == null) {
            return VIX_E_INVALID_HANDLE;
        }
        result[0] = children(vm, null).size();
        return VIX_OK;
    }

    /**
     * Fills snapshotHandle with the index-th root snapshot.
     */
    public static long VixVM_GetRootSnapshot(VixHandle vmHandle, int index, VixHandle snapshotHandle) {
        VmState vm = vm(vmHandle);
        if (vm == null) {
            return VIX_E_INVALID_HANDLE;
        }
        return snapshot(vm, children(vm, null), index, snapshotHandle);
    }

    /**
     * @param result set to the number of children of the snapshot
     */
    public static long VixSnapshot_GetNumChildren(VixHandle parentSnapshotHandle, int[] result) {
        if (!is(parentSnapshotHandle, Kind.SNAPSHOT)) {
            return VIX_E_INVALID_HANDLE;
        }
        result[0] = children(parentSnapshotHandle.vm, parentSnapshotHandle.snapshotId).size();
        return VIX_OK;
    }

    /**
     * Fills childSnapshotHandle with the index-th child of the snapshot.
     */
    public static long VixSnapshot_GetChild(VixHandle parentSnapshotHandle, int index, VixHandle childSnapshotHandle) {
        if (!is(parentSnapshotHandle, Kind.SNAPSHOT)) {
            return VIX_E_INVALID_HANDLE;
        }
        VmState vm = parentSnapshotHandle.vm;
        return snapshot(vm, children(vm, parentSnapshotHandle.snapshotId), index, childSnapshotHandle);
    }

    /**
     * Fills snapshotHandle with the snapshot of that display name; not-found for an unknown name.
     */
    public static long VixVM_GetNamedSnapshot(VixHandle vmHandle, String name, VixHandle snapshotHandle) {
        VmState vm = vm(vmHandle);
        if (vm == null) {
            return VIX_E_INVALID_HANDLE;
        }
        List<String> ids = snapshotIds(vm, id -> name.equals(displayName(vm, id)));
        return ids.isEmpty() ? VIX_E_NOT_FOUND : snapshot(vm, ids, 0, snapshotHandle);
    }

    /**
     * @return a finished job; it fails for a snapshot of another VM
     */
    public static VixHandle VixVM_RevertToSnapshot(VixHandle vmHandle, VixHandle snapshotHandle, int options,
            VixHandle propertyListHandle, EventListener callback) {
        VmState vm = vm(vmHandle);
        if (vm == null || !is(snapshotHandle, Kind.SNAPSHOT)) {
            return job(VIX_E_INVALID_HANDLE);
        }
        return job(snapshotHandle.vm == vm ? VIX_OK : VIX_E_INVALID_ARG);
    }

    /**
     * Enables the shared folders: from then on VIX_PROPERTY_GUEST_SHAREDFOLDERS_SHARES_PATH is a
     * folder of this machine where the shares appear.
     */
    public static VixHandle VixVM_EnableSharedFolders(VixHandle vmHandle, boolean enabled, int options,
            EventListener callback) {
        VmState vm = vm(vmHandle);
        return fileJob(vmHandle, () -> {
            if (enabled && vm.sharesPath == null) {
                vm.sharesPath = Files.createTempDirectory("vix-shares").toString(); //$NON-NLS-1$
            }
        });
    }

    /**
     * Makes the host folder appear under the shares path as shareName.
     */
    public static VixHandle VixVM_AddSharedFolder(VixHandle vmHandle, String shareName, String hostPathName,
            int flags, EventListener callback) {
        VmState vm = vm(vmHandle);
        if (vm == null) {
            return job(VIX_E_INVALID_HANDLE);
        }
        if (vm.shares.containsKey(shareName)) {
            return job(VIX_E_ALREADY_EXISTS);
        }
        if (vm.sharesPath == null) {
            return job(VIX_E_FAIL);
        }
        if (!new File(hostPathName).isDirectory()) {
            return job(VIX_E_FILE_NOT_FOUND);
        }
        Path link = Paths.get(vm.sharesPath, shareName);
        return fileJob(vmHandle, () -> {
            Files.createSymbolicLink(link, Paths.get(hostPathName).toAbsolutePath());
            vm.shares.put(shareName, link);
        });
    }

    /**
     * Removes a shared folder; not-found for an unknown name.
     */
    public static VixHandle VixVM_RemoveSharedFolder(VixHandle vmHandle, String shareName, int flags,
            EventListener callback) {
        VmState vm = vm(vmHandle);
        if (vm == null) {
            return job(VIX_E_INVALID_HANDLE);
        }
        Path link = vm.shares.remove(shareName);
        return link == null ? job(VIX_E_NOT_FOUND) : fileJob(vmHandle, () -> Files.deleteIfExists(link));
    }

    /**
     * Starts interpreter -c scriptText as a process of this machine.
     *
     * @return a job that ends when the process ends, VIX_OK whatever its exit status
     */
    public static VixHandle VixVM_RunScriptInGuest(VixHandle vmHandle, String interpreter, String scriptText,
            int options, VixHandle propertyListHandle, EventListener callback) {
        if (vm(vmHandle) == null) {
            return job(VIX_E_INVALID_HANDLE);
        }
        try {
            Process process = new ProcessBuilder(interpreter, "-c", scriptText) //$NON-NLS-1$
                    .redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
            VixHandle job = job(VIX_OK);
            job.process = process;
            return job;
        } catch (IOException e) {
            return job(VIX_E_PROGRAM_NOT_STARTED);
        }
    }

    /**
     * @return a job whose VIX_PROPERTY_JOB_RESULT_GUEST_OBJECT_EXISTS says whether the path is a
     *         regular file
     */
    public static VixHandle VixVM_FileExistsInGuest(VixHandle vmHandle, String guestPathName, EventListener callback) {
        return vm(vmHandle) == null ? job(VIX_E_INVALID_HANDLE)
                : job(VIX_PROPERTY_JOB_RESULT_GUEST_OBJECT_EXISTS, Files.isRegularFile(Paths.get(guestPathName)));
    }

    /**
     * @return a job whose VIX_PROPERTY_JOB_RESULT_GUEST_OBJECT_EXISTS says whether the path is a
     *         directory
     */
    public static VixHandle VixVM_DirectoryExistsInGuest(VixHandle vmHandle, String pathName, EventListener callback) {
        return vm(vmHandle) == null ? job(VIX_E_INVALID_HANDLE)
                : job(VIX_PROPERTY_JOB_RESULT_GUEST_OBJECT_EXISTS, Files.isDirectory(Paths.get(pathName)));
    }

    /**
     * @return a job with the file's flags, size in bytes and modification time in seconds since
     *         the epoch; file-not-found for a missing path
     */
    public static VixHandle VixVM_GetFileInfoInGuest(VixHandle vmHandle, String pathName, EventListener callback) {
        if (vm(vmHandle) == null) {
            return job(VIX_E_INVALID_HANDLE);
        }
        Path path = Paths.get(pathName);
        try {
            VixHandle job = job(VIX_PROPERTY_JOB_RESULT_FILE_SIZE, Files.size(path));
            job.properties.put(VIX_PROPERTY_JOB_RESULT_FILE_MOD_TIME,
                    Files.getLastModifiedTime(path).to(TimeUnit.SECONDS));
            job.properties.put(VIX_PROPERTY_JOB_RESULT_FILE_FLAGS,
                    Files.isDirectory(path) ? VIX_FILE_ATTRIBUTES_DIRECTORY : 0);
            return job;
        } catch (IOException e) {
            return job(errorOf(e));
        }
    }

    /**
     * Copies a guest file to the host, replacing the target.
     */
    public static VixHandle VixVM_CopyFileFromGuestToHost(VixHandle vmHandle, String guestPathName,
            String hostPathName, int options, VixHandle propertyListHandle, EventListener callback) {
        return fileJob(vmHandle, () -> Files.copy(Paths.get(guestPathName), Paths.get(hostPathName),
                StandardCopyOption.REPLACE_EXISTING));
    }

    /**
     * Copies a host file to the guest, replacing the target.
     */
    public static VixHandle VixVM_CopyFileFromHostToGuest(VixHandle vmHandle, String hostPathName,
            String guestPathName, int options, VixHandle propertyListHandle, EventListener callback) {
        return fileJob(vmHandle, () -> Files.copy(Paths.get(hostPathName), Paths.get(guestPathName),
                StandardCopyOption.REPLACE_EXISTING));
    }

    /**
     * Moves a guest file.
     */
    public static VixHandle VixVM_RenameFileInGuest(VixHandle vmHandle, String oldName, String newName, int options,
            VixHandle propertyListHandle, EventListener callback) {
        return fileJob(vmHandle, () -> Files.move(Paths.get(oldName), Paths.get(newName)));
    }

    /**
     * Deletes a guest file.
     */
    public static VixHandle VixVM_DeleteFileInGuest(VixHandle vmHandle, String guestPathName, EventListener callback) {
        return fileJob(vmHandle, () -> Files.delete(Paths.get(guestPathName)));
    }

    /**
     * Creates a guest directory.
     */
    public static VixHandle VixVM_CreateDirectoryInGuest(VixHandle vmHandle, String pathName,
            VixHandle propertyListHandle, EventListener callback) {
        return fileJob(vmHandle, () -> Files.createDirectory(Paths.get(pathName)));
    }
}
