/*
 * Tests VixVM end to end through the com.vmware.vix calls, where guest paths are local files and
 * guest scripts run as local processes, so each test checks its result on the local file system or
 * environment. connect() opens one shared VixVM before any test, on a .vmx written into the
 * class-wide temporary folder. Tests that need a fresh connection, a disconnect or a Windows guest
 * build their own VixVM instead. State such as the terminal command cache stays on the shared VM
 * from test to test.
 */
package com.vmware.vixapi;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;

import com.vmware.vix.Vix;
import com.vmware.vix.VixConstants;
import com.vmware.vixapi.events.VixOutputEvent;
import com.vmware.vixapi.events.VixOutputHandler;

/**
 * The jobs of VixVM on the stand-in VIX host, whose guest is this machine.
 */
public class VixVMTest {
    /**
     * Created before connect() and deleted after the last test, so the .vmx and every file the
     * tests write share one root, and file names such as "cached" or "perm" must not clash between
     * tests.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Never cancelled, so each call runs to completion.
     */
    static IProgressMonitor m = new NullProgressMonitor();
    static VixVM vm = new VixVM("test");
    static String vmx;

    @BeforeClass
    public static void connect() throws Exception {
        // Four snapshots: A is a root, B is A's child, C is B's child, and D is a second root
        // because it has no parent key.
        vmx = vmx("snapshot0.displayName = \"A\"", "snapshot1.displayName = \"B\"", "snapshot1.parent = \"0\"",
                "snapshot2.displayName = \"C\"", "snapshot2.parent = \"1\"", "snapshot3.displayName = \"D\"");
        vm.connectToVM(m, vmx, "user", "secret");
    }

    /**
     * Each call makes a new uniquely named file, and VixVM_Open keeps one VmState per absolute
     * path, so each call gives a VM with its own state.
     */
    static String vmx(String... lines) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), Arrays.asList(lines));
        return file.getAbsolutePath();
    }

    /**
     * Writes or overwrites name directly under the temporary root; Files.write creates no parent
     * directories, so a nested name needs its directory to exist first.
     */
    static File file(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /**
     * Calls the eight-argument connect with a null share map and an empty script, and returns the
     * CoreException it throws; a successful connect fails the test.
     */
    static CoreException connectError(IProgressMonitor monitor, String vmxPath, String snapshot) {
        try {
            new VixVM("test").connectToVM(monitor, vmxPath, "", null, "", snapshot, "user", "secret");
        } catch (CoreException e) {
            return e;
        }
        throw new AssertionError("no CoreException");
    }

    @Test
    public void connectRunsEveryStep() throws Exception {
        File shared = tmp.newFolder();
        file("prelaunch", "");
        Files.write(new File(shared, "f").toPath(), "x".getBytes());
        // A one-element array so the anonymous monitor can add to it.
        double[] worked = {0};
        IProgressMonitor monitor = new NullProgressMonitor() {
            @Override
            public void internalWorked(double work) {
                worked[0] += work;
            }
        };
        VixVM other = new VixVM("test");
        // The script deletes a local file, so the file's absence after connect shows the script
        // ran and was waited for.
        String script = "rm " + tmp.getRoot() + "/prelaunch";
        // Snapshot B exists in the .vmx, so the revert step succeeds.
        other.connectToVM(monitor, vmx, "", Collections.singletonMap("connectShare", shared.getPath()), script, "B",
                "user", "secret");
        assertEquals("Linux", other.getOsFamily());
        assertEquals("/bin/sh", other.getCmdShell());
        assertFalse(new File(tmp.getRoot(), "prelaunch").exists());
        assertTrue(new File(other.getSharedFolderRoot() + "connectShare/f").exists());
        // The work units reported through internalWorked add up to 9 across the whole connect; the
        // delta absorbs rounding in the summed doubles.
        assertEquals(9, worked[0], 0.01);
    }

    @Test
    public void connectErrorsCarryTheMessagesTexts() throws Exception {
        assertEquals(Messages.VixVM_vm_loc_unspecified, connectError(m, "", "").getMessage());
        String missing = tmp.getRoot() + "/missing.vmx";
        // A path that is not a regular file makes VixVM_Open return file-not-found, which surfaces
        // as the formatted not-found message.
        assertEquals(MessageFormat.format(Messages.VixVM_vm_not_found, missing), connectError(m, missing, "").getMessage());
        // VixVM_GetNamedSnapshot returns not-found for "nope", and the message adds ": " and
        // further text after the no-snapshots text.
        String unknown = connectError(m, vmx, "nope").getMessage();
        assertTrue(unknown, unknown.startsWith(Messages.VixVM_no_snapshots + ": "));
        // Eclipse NLS fills a field whose key is missing with a text containing "NLS missing
        // message", so this checks the key was found.
        assertFalse(unknown.contains("NLS missing message"));
        NullProgressMonitor cancelled = new NullProgressMonitor();
        cancelled.setCanceled(true);
        // With a monitor already cancelled, connect reports the shared CANCEL_STATUS instance
        // itself.
        assertSame(Status.CANCEL_STATUS, connectError(cancelled, vmx, "").getStatus());
    }

    @Test
    public void disconnectReleasesTheVM() throws Exception {
        VixVM other = new VixVM("test");
        other.connectToVM(m, vmx, "user", "secret");
        other.disconnectFromCurrentVM();
        // VixHost_Disconnect marks the handle released, so isValid turns false.
        assertFalse(other.hostHandle.isValid());
        try {
            other.createDirectoryInGuest(m, tmp.getRoot() + "/never");
            fail();
        } catch (CoreException e) {
            // Besides the exception, no directory may appear, which shows the call never reached
            // the file system.
            assertFalse(new File(tmp.getRoot(), "never").exists());
        }
    }

    @Test
    public void terminalCommandOutputIsCachedUntilCleared() throws Exception {
        File file = file("cached", "one");
        String cat = "cat " + file;
        assertEquals("one", vm.runTerminalCommandIfNecessary(m, cat, true));
        file("cached", "two");
        // The file now holds "two", but the result is still "one" because the output is cached by
        // command text.
        assertEquals("one", vm.runTerminalCommandIfNecessary(m, cat, true));
        assertEquals("one", vm.getTerminalCommandCacheValue(cat));
        vm.clearTerminalCommandCache();
        // After clearing, a missing entry reads as "" rather than null.
        assertEquals("", vm.getTerminalCommandCacheValue(cat));
        assertEquals("two", vm.runTerminalCommandIfNecessary(m, cat, true));
        File touched = new File(tmp.getRoot(), "touched");
        // With false the call returns "" at once and the command finishes later, so the loop polls
        // up to 100 times 100 ms, about 10 seconds, for the file.
        assertEquals("", vm.runTerminalCommandIfNecessary(m, "touch " + touched, false));
        for (int i = 0; i < 100 && !touched.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(touched.exists());
    }

    @Test
    public void listenerGetsPartialFinalAndCachedEvents() throws Exception {
        List<VixOutputEvent> events = new ArrayList<VixOutputEvent>();
        VixOutputHandler handler = new VixOutputHandler() {
            @Override
            public synchronized void outputReady(VixOutputEvent event) {
                events.add(event);
                super.outputReady(event);
            }
        };
        // The one-second sleep separates "part" from "done", so an unfinished event carrying
        // "part" arrives before the final one.
        String command = "(echo part; sleep 1; echo done)";
        vm.runTerminalCommand(m, command, handler, true);
        assertEquals("part\ndone", handler.getOutput());
        VixOutputEvent last = events.get(events.size() - 1);
        assertTrue(last.isCommandFinished() && !last.isCached());
        // The final event's working directory is this JVM's current directory, compared in
        // canonical form.
        assertEquals(new File("").getCanonicalPath(), new File(last.getPwd()).getCanonicalPath());
        assertTrue(events.stream().anyMatch(e -> !e.isCommandFinished() && e.getOutput().equals("part")));
        vm.runTerminalCommand(m, command, handler, true);
        assertEquals("part\ndone", handler.getOutput());
        // The same command run again is answered from the cache, and its last event says so.
        assertTrue(events.get(events.size() - 1).isCached());
    }

    @Test
    public void terminalFormRunsThroughShWithADisplay() throws Exception {
        File out = new File(tmp.getRoot(), "display");
        // The test is skipped wherever either xterm path exists.
        Assume.assumeFalse(new File("/usr/bin/xterm").exists() || new File("/usr/X11R6/bin/xterm").exists());
        VixOutputHandler handler = new VixOutputHandler();
        vm.runTerminalCommand(m, "printenv DISPLAY > " + out, handler, false, true);
        // The output is discarded; the call comes before the file is read so that the command has
        // written it.
        handler.getOutput();
        assertEquals(":0.0\n", new String(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void guestEnvironment() throws Exception {
        String home = System.getenv("HOME");
        assertEquals(home, vm.readVariable(m, "HOME"));
        assertTrue(Arrays.asList(vm.getGuestEnvironment(m)).contains("HOME=" + home));
        // The guest temp directory is TMPDIR with a trailing slash, so this needs TMPDIR set in
        // the test environment.
        assertEquals(System.getenv("TMPDIR") + "/", vm.getTempDirInGuest(m));
        assertEquals("echo $PWD", vm.getPromptCommand());
    }

    @Test
    public void linuxListingKeepsFilesAndDirectoriesByTheirFullNames() throws Exception {
        // The apostrophe and the spaces in names check that listing and quoting keep full names.
        File dir = tmp.newFolder("it's a dir");
        Files.write(new File(dir, "two words").toPath(), "x".getBytes());
        new File(dir, "sub").mkdir();
        Files.createSymbolicLink(new File(dir, "link").toPath(), dir.toPath());
        List<String> listing = vm.getDirectoryListingInGuest(m, dir.getPath());
        // The symbolic link is left out of the names; sorting makes the check independent of
        // listing order.
        assertEquals(Arrays.asList(".", "..", "sub", "two words"), sorted(vm.getFilenamesFromListings(listing)));
        for (String line : listing) {
            // Every listing line except the one for the regular file counts as a directory.
            assertEquals(line, !line.endsWith("words"), vm.getFileIsDir(m, line));
        }
    }

    /**
     * Sorts in place and returns the same list.
     */
    static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    @Test
    public void windowsListingRules() throws Exception {
        VixVM windows = new VixVM("test");
        // Set directly so the Windows rules apply without connecting.
        windows.osFamily = "Windows";
        String dirLine = "07/02/2009  09:10 PM    <DIR>          My Dir";
        String fileLine = "07/02/2009  09:10 PM               144 ._Foobar.swf";
        // Names are whatever follows the <DIR> marker or the size column, spaces and leading dots
        // included.
        assertEquals(Arrays.asList("My Dir", "._Foobar.swf"),
                windows.getFilenamesFromListings(Arrays.asList(dirLine, fileLine)));
        assertTrue(windows.getFileIsDir(m, dirLine));
        assertFalse(windows.getFileIsDir(m, fileLine));
    }

    @Test
    public void guestFileFacts() throws Exception {
        File dir = tmp.newFolder();
        String parent = dir.getPath();
        File file = new File(dir, "a.txt");
        Files.write(file.toPath(), "12345".getBytes());
        // 1,000,000,000,000 ms; VixVM_GetFileInfoInGuest converts to seconds, so getFileModTime
        // returns 1,000,000,000.
        file.setLastModified(1_000_000_000_000L);
        new File(dir, "sub").mkdir();
        assertTrue(vm.doesFileExistOnGuest(m, file.getPath()));
        assertFalse(vm.doesFileExistOnGuest(m, parent + "/none"));
        assertTrue(vm.getFileIsDir(m, parent, "sub"));
        assertFalse(vm.getFileIsDir(m, parent, "a.txt"));
        // Five bytes, from the text "12345".
        assertEquals(5, vm.getFileSize(m, parent, "a.txt"));
        assertEquals(1_000_000_000L, vm.getFileModTime(m, parent, "a.txt"));
        // ".a" was never created, so hidden is decided from the leading dot alone.
        assertTrue(vm.getFileIsHidden(m, parent, ".a"));
        assertFalse(vm.getFileIsHidden(m, parent, "a.txt"));
        // An ls -l style line: a mode starting "-rw", ending with the bare file name.
        assertTrue(vm.getFileInfoString(m, file.getPath(), "").matches("-rw.* a\\.txt"));
        // Parent and name are joined with "/", giving the file's own path.
        assertEquals(file.getPath(), vm.fullPathString(parent, "a.txt"));
    }

    @Test
    public void filePermissionsAreTheGuestUsers() throws Exception {
        File file = file("perm", "x");
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
        String parent = tmp.getRoot().getPath();
        // Read, write and execute for the guest user: rw------- gives true, true, false.
        assertArrayEquals(new boolean[] {true, true, false}, vm.getFilePermissions(m, parent, "perm", file.getPath()));
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
        // Cleared so the second check sees the new mode rather than the earlier result.
        vm.clearTerminalCommandCache();
        assertArrayEquals(new boolean[] {true, true, true}, vm.getFilePermissions(m, parent, "perm", file.getPath()));
    }

    @Test
    public void copyBetweenHostAndGuest() throws Exception {
        File host = file("host", "bytes");
        String guest = tmp.getRoot() + "/guest";
        File back = new File(tmp.getRoot(), "back");
        // Both copies use REPLACE_EXISTING, so running the round trip again also succeeds.
        assertTrue(vm.copyFileFromHostToGuest(m, host.getPath(), guest));
        assertTrue(vm.copyFileFromGuestToHost(m, guest, back.getPath()));
        assertEquals("bytes", new String(Files.readAllBytes(back.toPath())));
    }

    @Test
    public void manageGuestFiles() throws Exception {
        String dir = tmp.getRoot() + "/it's made";
        vm.createDirectoryInGuest(m, dir);
        // file() needs the directory made on the previous line.
        file("it's made/old", "x");
        vm.renameFileInGuest(m, dir + "/old", dir + "/new");
        assertTrue(new File(dir, "new").exists() && !new File(dir, "old").exists());
        file("it's made/gone", "x");
        vm.deleteFileInGuest(m, dir + "/gone", false);
        assertFalse(new File(dir, "gone").exists());
        // The directory still holds "new" here, so the recursive delete has to remove its contents
        // as well.
        vm.deleteFileInGuest(m, dir, true);
        assertFalse(new File(dir).exists());
        vm.createDirectoryInGuest(m, dir);
        vm.deleteFileInGuest(m, dir, true);
        assertFalse(new File(dir).exists());
    }

    @Test
    public void failedGuestOperationNamesTheVixError() throws Exception {
        String missing = tmp.getRoot() + "/missing";
        try {
            vm.deleteFileInGuest(m, missing, false);
            fail();
        } catch (CoreException e) {
            // The text is the formatted message, ": ", the VIX error text and a final "."; a
            // NoSuchFileException maps to VIX_E_FILE_NOT_FOUND.
            assertEquals(MessageFormat.format(Messages.VixVM_error_delete_file, missing) + ": "
                    + Vix.Vix_GetErrorText(VixConstants.VIX_E_FILE_NOT_FOUND, null) + ".", e.getMessage());
        }
    }

    @Test
    public void snapshotsListTheWholeTreeInOrder() throws Exception {
        // Depth-first from each root in id order: A, its child B, B's child C, then the root D.
        assertEquals(Arrays.asList("A", "B", "C", "D"), vm.getSnapshotNames());
        // VixVM_RevertToSnapshot succeeds only for a snapshot of the same VM, which C is.
        vm.revertToSnapshot(m, "C");
    }

    @Test
    public void sharedFolders() throws Exception {
        File shared = tmp.newFolder();
        Files.write(new File(shared, "f").toPath(), "x".getBytes());
        // The first enable creates a temporary folder that becomes the shares path; later enables
        // keep it.
        vm.enableSharedFolders(m);
        vm.setupSharedFolders(m, "", Collections.singletonMap("share", shared.getPath()), "");
        // VixVM_AddSharedFolder returns already-exists for a known name, so this second call
        // checks that setup tolerates a share already in place.
        vm.setupSharedFolders(m, "", Collections.singletonMap("share", shared.getPath()), "");
        // The root is used with plain concatenation, so it ends with a separator.
        File seen = new File(vm.getSharedFolderRoot() + "share/f");
        assertTrue(seen.exists());
        vm.removeSharedFolder("share");
        // Removing the share deletes its symbolic link, so the file is no longer reachable through
        // it.
        assertFalse(seen.exists());
        assertEquals(new SharedFolder("share", shared.getPath()), new SharedFolder("share", shared.getPath()));
    }

    @Test
    public void guestAddressAndFreePorts() throws Exception {
        InetAddress address = vm.getGuestAddress();
        // VixVM_ReadVariable answers the guest variable "ip" with the loopback address.
        assertEquals(InetAddress.getLoopbackAddress(), address);
        VixVM other = new VixVM("test");
        int first = other.getNewPortNum(address);
        // With first + 1 taken, a second call on the same VixVM skips both first and the busy port
        // and returns first + 2.
        try (ServerSocket listening = new ServerSocket(first + 1, 1, address)) {
            assertEquals(first + 2, other.getNewPortNum(address));
        }
    }

    @Test
    public void runningVMsListThisVM() throws Exception {
        // VixHost_FindItems reports each powered-on VM by its .vmx path.
        assertTrue(vm.getRunningVMs().toString().contains(vmx));
    }

    @Test
    public void pluginStartsInEquinoxAndLogsToItsLog() throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, tmp.newFolder().getPath());
        // Takes the first OSGi framework found through ServiceLoader, with its storage in a fresh
        // temporary folder.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            String classpath = new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim();
            for (String jar : classpath.split(File.pathSeparator)) {
                // The org.eclipse.osgi jar is skipped because that framework is the one already
                // running.
                if (!new File(jar).getName().startsWith("org.eclipse.osgi-")) {
                    context.installBundle(new File(jar).toURI().toString());
                }
            }
            // A reference: bundle runs the compiled classes in place without copying them.
            Bundle bundle = context.installBundle("reference:" + new File("target/classes").toURI());
            bundle.start();
            assertEquals(Bundle.ACTIVE, bundle.getState());
            BlockingQueue<LogEntry> entries = new LinkedBlockingQueue<LogEntry>();
            context.getService(context.getServiceReference(LogReaderService.class)).addLogListener(entries::add);
            // The classes are loaded through the bundle, since the test's own copies come from
            // another class loader and would not match Activator.log's parameter type.
            Class<?> status = bundle.loadClass("org.eclipse.core.runtime.IStatus");
            Class<?> coreException = bundle.loadClass("org.eclipse.core.runtime.CoreException");
            Object error = bundle.loadClass("org.eclipse.core.runtime.Status")
                    .getConstructor(int.class, String.class, String.class)
                    .newInstance(Status.ERROR, "test", "logged text");
            bundle.loadClass(Activator.class.getName()).getMethod("log", coreException)
                    .invoke(null, coreException.getConstructor(status).newInstance(error));
            // Each poll waits up to 10 seconds; a null result fails the test, and entries without
            // "logged text" are skipped.
            for (LogEntry entry = entries.poll(10, TimeUnit.SECONDS); ; entry = entries.poll(10, TimeUnit.SECONDS)) {
                assertNotNull("logged text never reached the log", entry);
                if (entry.getMessage().contains("logged text")) {
                    assertEquals("com.vmware.vixapi", entry.getBundle().getSymbolicName());
                    break;
                }
            }
        } finally {
            // Stopped even on failure, waiting up to 10 seconds for shutdown.
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    @Test
    public void hostIsASingleton() {
        // Repeated calls return the same object.
        assertSame(VixHost.getInstance(), VixHost.getInstance());
    }
}
