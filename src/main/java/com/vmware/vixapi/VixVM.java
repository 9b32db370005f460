package com.vmware.vixapi;

import static com.vmware.vixapi.IVixVMConstants.DEFAULT_VIX_TIMEOUT;
import static com.vmware.vixapi.IVixVMConstants.IP_PING_TIMEOUT;
import static com.vmware.vixapi.IVixVMConstants.MAX_PORTNUM;
import static com.vmware.vixapi.IVixVMConstants.MIN_PORTNUM;
import static com.vmware.vixapi.IVixVMConstants.PROGRESS_CONNECT_TOTAL_WORK;
import static com.vmware.vixapi.IVixVMConstants.TOOLS_STARTUP_TIMEOUT;
import static com.vmware.vixapi.IVixVMConstants.WINDOWS_FILE_START_CHAR_INDEX;

import com.vmware.vix.EventListener;
import com.vmware.vix.Vix;
import com.vmware.vix.VixConstants;
import com.vmware.vix.VixHandle;
import com.vmware.vixapi.events.VixOutputEvent;
import com.vmware.vixapi.events.VixOutputHandler;
import com.vmware.vixapi.events.VixOutputListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.rse.services.clientserver.PathUtility;

public class VixVM {
	/**
	 * Tried in this order. The first one present in the guest is used.
	 */
	private static final String[] XTermLocations = {"/usr/bin/xterm", "/usr/X11R6/bin/xterm"};
	public static final String SHARED_FOLDER_WINDOWS_ROOT = "\\\\vmware-host\\Shared Folders\\"; //$NON-NLS-1$
	public static final String SHARED_FOLDER_LINUX_ROOT = "/mnt/hgfs/"; //$NON-NLS-1$
	
	protected String pluginName;					/* human readable plugin name, for error messages */
	protected VixHandle hostHandle;					/* host handle acquired and used for initialization */
	protected VixHandle vmHandle;					/* VM handle returned from the open VM command */
	protected String osFamily;						/* OS family, either "Linux" or "Windows" */
	protected String cmdShell;						/* the shell, "/bin/sh" on Linux, "" on Windows */
	protected String tempDir;						/* the temporary directory location in the guest */
	protected Map<String, String> terminalCommandCache;/* results of terminal commands, cached to speed up performance */
	protected Map<String, String> sharedFolderMap;	/* map host shared folders onto VM's (Guest -> Host) */
	protected Map<InetAddress, Integer> portBank;	/* Maintains the last-used port for each address */
	
	/**
	 * @param pluginName Human readable plugin name
	 */
	public VixVM(String pluginName) {
		this.pluginName = pluginName;
		this.hostHandle = null;
		this.vmHandle = null;
		this.osFamily = ""; //$NON-NLS-1$
		this.cmdShell = ""; //$NON-NLS-1$
		this.tempDir = ""; //$NON-NLS-1$
		this.terminalCommandCache = new HashMap<String, String>();
		this.sharedFolderMap = new HashMap<String, String>();
		this.portBank = new HashMap<InetAddress, Integer>();
	}
	
	/**
	 * Retrieves the guest operating system family
	 * @return the OS family, "Linux" or "Windows"
	 */
	public String getOsFamily() {
		return osFamily;
	}
	
	/**
	 * Returns the guest shell
	 * @return the guest shell; "" on Windows, "/bin/sh" on Linux.
	 */
	public String getCmdShell() {
		return cmdShell;
	}

	/**
	 * Determines the guest operating system family from the guest OS version
	 * @return the first word of the guest OS version, or "Linux" if it contains "Linux"
	 * @throws CoreException 
	 */
	public String determineOsFamily() throws CoreException {
		// Guest OS version text, used only by its first word. For example, "Windows XP
		// Professional" gives "Windows", and any first word containing "Linux" maps to "Linux".
		String guestOsFamily = Vix.Vix_GetPropertyString(vmHandle, Vix.VIX_PROPERTY_GUEST_OS_VERSION);
		if(guestOsFamily == null)
			throwCoreException(0, Messages.VixVM_guest_type_indeterminate);
		
		// Only consider the first word of what we get, for example "Linux Red Hat Enterprise Linux (32-bit)"
		int i = guestOsFamily.indexOf(' ');
		if(i != -1)
			guestOsFamily = guestOsFamily.substring(0, i);
		
		// If it contains linux, consider it as Linux
		if(guestOsFamily.contains("Linux")) //$NON-NLS-1$
			guestOsFamily = "Linux"; //$NON-NLS-1$
		
		return guestOsFamily;
	}
	
	/**
	 * Determines which shell to use for running scripts in the guest
	 * @return the shell used to run scripts in the guest
	 * 		"/bin/sh" for Linux
	 * 		"" for Windows
	 * @throws CoreException 
	 */
	public String determineCmdShell(IProgressMonitor monitor) throws CoreException {
		String guestCmdShell = null;
		
		// Requires osFamily to be set first. Only "Windows" and "Linux" are supported; any other
		// family throws.
		if(osFamily.equals("Windows")) { //$NON-NLS-1$
			guestCmdShell = ""; //$NON-NLS-1$
		} else if(osFamily.equals("Linux")) { //$NON-NLS-1$
			guestCmdShell = "/bin/sh"; //$NON-NLS-1$
			if(!doesFileExistOnGuest(monitor, guestCmdShell))
				throwCoreException(0, Messages.VixVM_guest_shell_nonexistent);
		} else
			throwCoreException(0, MessageFormat.format(Messages.VixVM_scripts_unsupported_guest, osFamily));
		
		return guestCmdShell;
	}
	
	/**
	 * The guest's TMPDIR (Linux) or TEMP (Windows) overrides the default whenever it reads back
	 * non-empty, and ends with a separator. The default only fills an empty tempDir.
	 */
	public String getTempDirInGuest(IProgressMonitor monitor) throws CoreException {
		String tmp = ""; //$NON-NLS-1$
		
		if(osFamily.equals("Linux")) { //$NON-NLS-1$
			if(tempDir.length() == 0) {
				tempDir = "/tmp/"; //$NON-NLS-1$
			}
			tmp = readVariable(monitor, "TMPDIR"); //$NON-NLS-1$
			if(tmp.length() > 0 && !tmp.endsWith("/")) //$NON-NLS-1$
				tmp += "/"; //$NON-NLS-1$
		} else if(osFamily.equals("Windows")) { //$NON-NLS-1$
			if(tempDir.length() == 0) {
				tempDir = "C:\\WINDOWS\\Temp\\"; //$NON-NLS-1$
			}
			tmp = readVariable(monitor, "TEMP"); //$NON-NLS-1$
		}
		
		if(tmp.length() > 0)
			tempDir = tmp;
		
		return tempDir;
	}
	
	protected synchronized void addToTerminalCommandCache(String inputScript, String output) {
		terminalCommandCache.put(inputScript, output);
	}
	
	public synchronized void clearTerminalCommandCache() {
		terminalCommandCache.clear();
	}
	
	/**
	 * An absent key and a cached empty output both return "".
	 */
	public synchronized String getTerminalCommandCacheValue(String inputScript) {
		if(terminalCommandCache.containsKey(inputScript))
			return terminalCommandCache.get(inputScript);
		
		return ""; //$NON-NLS-1$
	}
	
	/* Reads a file into a string. */
	protected String readFileIntoString(File file) throws FileNotFoundException, IOException {
		return readFileIntoString(file.getAbsolutePath());
	}
	protected String readFileIntoString(String path) throws FileNotFoundException, IOException {
		File f = new File(path);
		byte[] buffer = new byte[(int) f.length()];
		RandomAccessFile stream = new RandomAccessFile(path, "r"); //$NON-NLS-1$
		stream.read(buffer);
		stream.close();
		// Decodes the bytes with the platform default charset.
		return new String(buffer);
	}
	
	/**
	 * Same wait, but any result other than VIX_OK is turned into a CoreException that names the
	 * operation.
	 */
	protected void waitDoneOrCancelled(IProgressMonitor monitor, VixHandle jobHandle, int nPollTime, String operation) throws CoreException {
		long errorCode = waitDoneOrCancelled(monitor, jobHandle, nPollTime);
		if(errorCode != VixConstants.VIX_OK)
			throwVixCoreException(errorCode, operation);
	}
	
	/**
	 * Polls every nPollTime ms so the monitor can cancel. Cancellation is checked again after the
	 * loop and takes precedence, so a job that finished just as the user cancelled still reports
	 * VIX_E_CANCELLED. Otherwise the job's own error code is returned.
	 */
	protected long waitDoneOrCancelled(IProgressMonitor monitor, VixHandle jobHandle, int nPollTime) {
		boolean[] bDone = new boolean[1];
		long nError;
		
		// Check if the job is complete every [nPollTime] milliseconds to allow cancellation
		while(!monitor.isCanceled()) {
			Vix.VixJob_CheckCompletion(jobHandle, bDone);
			if(bDone[0])
				break;
		
			try {
				Thread.sleep(nPollTime);
			} catch (InterruptedException e) {
				nError = VixConstants.VIX_E_CANCELLED;
			}
		}
		
		if(monitor.isCanceled()) {
			nError = VixConstants.VIX_E_CANCELLED;
		} else {
			jobHandle.waitDone();
			nError = Vix.VixJob_GetError(jobHandle);
		}
		
		return nError;
	}
	
	protected void throwCoreException(long nCode, String errorString) throws CoreException {
		// The Vix error code is narrowed to int to fit the Status code.
		IStatus result = new Status(IStatus.ERROR, pluginName, (int) nCode, errorString, null);
		throw new CoreException(result);
	}
	
	/**
	 * Appends the Vix error text and makes sure the message ends with a period. For example, "Boot
	 * failed" with text "x" becomes "Boot failed: x.". VIX_OK keeps the message as given.
	 */
	protected void throwVixCoreException(long nCode, String message) throws CoreException {
		if(nCode != VixConstants.VIX_OK) {
			String vixErrorMessage = Vix.Vix_GetErrorText(nCode, null);
			if(!vixErrorMessage.equals("")) //$NON-NLS-1$
				message += ": " + vixErrorMessage; //$NON-NLS-1$
			if(!message.endsWith(".")) //$NON-NLS-1$
				message += "."; //$NON-NLS-1$
		}
		throwCoreException(nCode, message);
	}
	
	/* Quotes a single argument so that the guest shell passes it on as one literal word */
	private String quoteForGuestShell(String argument) {
		if(osFamily.equals("Windows")) //$NON-NLS-1$
			return "\"" + argument.replace("\"", "") + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// POSIX single-quoting: each ' becomes '\'' (close the quote, add an escaped quote,
		// reopen). For example, it's becomes 'it'\''s'. On Windows, double quotes are removed and
		// the argument is wrapped in them.
		return "'" + argument.replace("'", "'\\''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
	
	protected String rtrim( String str ) {
		 if(str != null) {
			 // Repeatedly strips trailing spaces, newlines, carriage returns, tabs and NUL
			 // characters. null is returned unchanged.
			 while (str.length() > 0 && (str.endsWith(" ") || str.endsWith("\n") || str.endsWith("\r") || str.endsWith("\t") || str.endsWith("\0"))){   //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				str = str.substring( 0, str.length()-1 );
			 }
		 }
		 return str;
	}

	public void connectToVM(IProgressMonitor monitor, String vmLocation, String guestUser, String guestPass) throws CoreException {
		connectToVM(monitor, vmLocation, "", null, "", "", guestUser, guestPass); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	/**
	 * Step order matters. The VM must be open before power-on, guest tools must run before login,
	 * and login must come before setupVMEnvironment, which checks for /bin/sh and runs the script
	 * inside the guest. osFamily and cmdShell stay "" until setupVMEnvironment sets them, so
	 * OS-dependent methods called earlier fall through their branches.
	 */
	public void connectToVM(IProgressMonitor monitor, String vmLocation, String localSharedFolderRoot, Map<String, String> guestEnvironment, String guestInitScript, String snapshotName, String guestUser, String guestPass) throws CoreException {
		if(monitor == null)
			monitor = new NullProgressMonitor();
		
		// Nine units, one per step below. The shared-folder unit is counted even when there is no
		// map.
		IProgressMonitor subMonitor = new SubProgressMonitor(monitor, PROGRESS_CONNECT_TOTAL_WORK);
		subMonitor.beginTask(Messages.VixVM_app_launch_announcement, PROGRESS_CONNECT_TOTAL_WORK);
		
		checkCancelled(monitor);
		
		try {
			initializeVix(monitor);
			checkCancelled(monitor);
			subMonitor.worked(1);
			
			loadVM(monitor, vmLocation);
			checkCancelled(monitor);
			subMonitor.worked(1);
			
			startupVM(monitor, snapshotName);
			checkCancelled(monitor);
			subMonitor.worked(1);
			
			Vix.VixVM_AttachUI(vmHandle);
			subMonitor.worked(1);
			
			waitForGuestToolsStartup(monitor);
			checkCancelled(monitor);
			subMonitor.worked(1);
			
			enableSharedFolders(monitor);
			subMonitor.worked(1);
			
			guestLogin(monitor, guestUser, guestPass);
			checkCancelled(monitor);
			subMonitor.worked(1);
			
			setupVMEnvironment(monitor, guestInitScript);
			checkCancelled(monitor);
			subMonitor.worked(1);
			
			if(guestEnvironment != null) {
				setupSharedFolders(monitor, vmLocation, guestEnvironment, localSharedFolderRoot);
				checkCancelled(monitor);
			}
			subMonitor.worked(1);
			
		} catch(CoreException ex) {
			// A cancellation by the user is not logged
			if(!ex.getStatus().equals(Status.CANCEL_STATUS)) {
				Activator.log(ex);
			}
			
			removeSharedFolders(vmLocation);
			throw ex;
		}
	}
	
	public void disconnectFromCurrentVM() {
		Vix.VixHost_Disconnect(hostHandle);
	}
	
	protected void initializeVix(IProgressMonitor monitor) throws CoreException {
		monitor.subTask(Messages.VixVM_vix_init_announcement);
		// Initialize the connection to the async API
		VixHandle hostHandle = Vix.VixHost_Connect(Vix.VIX_API_VERSION,
				Vix.VIX_SERVICEPROVIDER_VMWARE_WORKSTATION, null, 0, "", "", 0, null, null); //$NON-NLS-1$ //$NON-NLS-2$
		if(hostHandle == null)
			throwCoreException(0, Messages.VixVM_vix_init_failed);
		
		waitDoneOrCancelled(monitor, hostHandle, DEFAULT_VIX_TIMEOUT, Messages.VixVM_foundry_init_failed);
				
		// The local hostHandle is the connect job. The field receives the host handle taken from
		// that job's result.
		this.hostHandle = hostHandle.getPropertyHandle(Vix.VIX_PROPERTY_JOB_RESULT_HANDLE);
	}
	
	/**
	 * 
	 * @param monitor
	 * @param vmxFilePath - must be non-null
	 * @throws CoreException 
	 */
	protected void loadVM(IProgressMonitor monitor, String vmxFilePath) throws CoreException {
		if(vmxFilePath.equals("")) //$NON-NLS-1$
			throwCoreException(0, Messages.VixVM_vm_loc_unspecified);
	
		assert hostHandle != null;
		monitor.subTask(Messages.VixVM_vm_open_announcement);
		// Open the VM
		VixHandle vmHandlePlus = null;
		
		// Fail with a different, more specific message when the file is nonexistent
		if(!(new File(vmxFilePath).exists()))
			throwCoreException(0, MessageFormat.format(Messages.VixVM_vm_not_found, vmxFilePath));
		
		vmHandlePlus = Vix.VixVM_Open(hostHandle, vmxFilePath, null);
		
		waitDoneOrCancelled(monitor, vmHandlePlus, DEFAULT_VIX_TIMEOUT, MessageFormat.format(Messages.VixVM_vm_open_failed, vmxFilePath));
		
		/* Get the vm handle, throw error if unsuccessful */ 
		vmHandle = vmHandlePlus.getPropertyHandle(Vix.VIX_PROPERTY_JOB_RESULT_HANDLE);
		if(vmHandle == null)
			throwCoreException(0, MessageFormat.format(Messages.VixVM_vm_open_failed_reason_unknown, vmxFilePath));
	}
	
	public void waitForGuestToolsStartup(IProgressMonitor monitor) throws CoreException {
		monitor.subTask(Messages.VixVM_vm_booting_status);
		// Waits up to 300 seconds for VMware Tools in the guest, while still polling the monitor.
		VixHandle jobHandle = Vix.VixVM_WaitForToolsInGuest(vmHandle, TOOLS_STARTUP_TIMEOUT, null);
		waitDoneOrCancelled(monitor, jobHandle, DEFAULT_VIX_TIMEOUT, Messages.VixVM_tools_unavailable);
	}
	
	protected void guestLogin(IProgressMonitor monitor, String guestUser, String guestPass) throws CoreException {
		monitor.subTask(Messages.VixVM_console_user_login_waiting);
		// Guest commands and file operations after this point run under this login. The flag asks
		// for an interactive desktop session, which the xterm launch relies on.
		VixHandle loginHandle = Vix.VixVM_LoginInGuest(vmHandle, guestUser, guestPass, VixConstants.VIX_LOGIN_IN_GUEST_REQUIRE_INTERACTIVE_ENVIRONMENT, null);
		assert loginHandle.isValid();
		waitDoneOrCancelled(monitor, loginHandle, DEFAULT_VIX_TIMEOUT, Messages.VixVM_auth_failed);
	}
	
	public InetAddress getGuestAddress() throws CoreException {
		assert(vmHandle != null && vmHandle.isValid());
		
		VixHandle ipVixJobHandle = Vix.VixVM_ReadVariable(vmHandle, Vix.VIX_VM_GUEST_VARIABLE, "ip", 0, null); //$NON-NLS-1$
		waitDoneOrCancelled(new NullProgressMonitor(), ipVixJobHandle, DEFAULT_VIX_TIMEOUT, Messages.VixVM_guest_IP_unretrievable);
		String ipString = Vix.VixJob_GetNthPropertyString(ipVixJobHandle, 0, Vix.VIX_PROPERTY_JOB_RESULT_VM_VARIABLE_STRING);
		// Fail if no address was returned
		if(ipString == null || ipString.length() == 0)
			throwCoreException(0, Messages.VixVM_guest_IP_unretrievable);
		if(ipString.equals("0.0.0.0")) //$NON-NLS-1$
			throwCoreException(0, Messages.VixVM_guest_loopback_IP_only);
		
		try {
			InetAddress ip = InetAddress.getByName(ipString);
			try {
				// Reachability is given 2000 ms. Both an unreachable guest and an I/O error end in
				// a CoreException.
				if(!ip.isReachable(IP_PING_TIMEOUT))
					throwCoreException(0, Messages.VixVM_vm_unreachable_via_net);
			} catch(IOException ex) {
				throwCoreException(0, MessageFormat.format(Messages.VixVM_vm_unreachable, ip.getHostName()));
			}
			return ip;
		} catch (UnknownHostException e) {
			/* Show missing address message */
			throwCoreException(0, MessageFormat.format(Messages.VixVM_invalid_guest_IP, ipString));
		}
		return null; /* Unreachable, required by the compiler */
	}
	
	protected void checkCancelled(IProgressMonitor monitor) throws CoreException {
		if(monitor.isCanceled())
			throw new CoreException(Status.CANCEL_STATUS);
	}
	
	/**
	 * Start up the guest using VixVM_PowerOn
	 * @throws CoreException if the boot fails
	 */
	protected void startupVM(IProgressMonitor monitor, String snapshotName) throws CoreException {
		monitor.subTask(Messages.VixVM_vm_boot_announcement);
		
		/* Revert VM to a snapshot, if specified */
		revertToSnapshot(monitor, snapshotName);
			
		long nVixError = VixConstants.VIX_OK;

		// Poll for completion of the boot so that it can be cancelled
		if(!monitor.isCanceled()) {
			monitor.subTask(Messages.VixVM_vm_boot_announcement);
			VixHandle jobHandle = Vix.VixVM_PowerOn(vmHandle, VixConstants.VIX_VMPOWEROP_LAUNCH_GUI, null, null);
			nVixError = waitDoneOrCancelled(monitor, jobHandle, DEFAULT_VIX_TIMEOUT);
			if(nVixError != VixConstants.VIX_OK && nVixError != VixConstants.VIX_E_VM_IS_RUNNING)
				throwVixCoreException(nVixError, Messages.VixVM_vm_boot_failed);
		}
	}
	
	public void revertToSnapshot(IProgressMonitor monitor, String snapshotName) throws CoreException {
		long nVixError = VixConstants.VIX_OK;
		
		// An empty name skips reverting entirely. connectToVM's short overload passes "".
		if(snapshotName.length() > 0) {
			monitor.subTask(Messages.VixVM_snapshot_reversion_announcement);
			
			VixHandle snapshotHandle = new VixHandle();
			nVixError = Vix.VixVM_GetNamedSnapshot(vmHandle, snapshotName, snapshotHandle);
			if(nVixError != VixConstants.VIX_OK)
				throwVixCoreException(nVixError, Messages.VixVM_no_snapshots);
			
			VixHandle jobHandle = Vix.VixVM_RevertToSnapshot(vmHandle, snapshotHandle, Vix.VIX_VMPOWEROP_LAUNCH_GUI, null, null);
			waitDoneOrCancelled(monitor, jobHandle, DEFAULT_VIX_TIMEOUT, Messages.VixVM_snapshot_reversion_failed);
		}
	}
	
	public void enableSharedFolders(IProgressMonitor monitor) throws CoreException {
		boolean writeable = true;	/* Make the shared folders hgfs write-enabled */
		VixHandle jobHandle = Vix.VixVM_EnableSharedFolders(vmHandle, writeable, 0, null);
		waitDoneOrCancelled(monitor, jobHandle, DEFAULT_VIX_TIMEOUT, Messages.VixVM_HGFS_enable_failed);
	}
	
	public void setupSharedFolders(IProgressMonitor monitor, String sharedFolderRootGuest, Map<String, String> sharedFolderMap, String sharedFolderRootHost) throws CoreException {
		monitor.subTask(Messages.VixVM_folder_sharing_announcement);
		
		// The caller's map replaces the field, so removeSharedFolders later removes exactly these
		// guest share names (the keys). Values are the host paths.
		this.sharedFolderMap = sharedFolderMap;
		
		for(Map.Entry<String, String> entry : sharedFolderMap.entrySet()) {
			VixHandle jobHandle = Vix.VixVM_AddSharedFolder(vmHandle, entry.getKey(), entry.getValue(), 0, null);
			// Display the error if it's anything but VIX_E_ALREADY_EXISTS
			String errorMessage = MessageFormat.format(Messages.VixVM_share_add_failed, entry.getKey());
			
			// Wait for the addition to complete, and throw the error unless it's VIX_E_ALREADY_EXISTS
			long errorCode = waitDoneOrCancelled(monitor, jobHandle, DEFAULT_VIX_TIMEOUT);
			// A share that already exists is accepted, so running setup twice on the same VM does
			// not fail.
			if(errorCode != VixConstants.VIX_OK && errorCode != VixConstants.VIX_E_ALREADY_EXISTS)
				throwVixCoreException(errorCode, errorMessage);
		}
	}
	
	/**
	 * 
	 * @return the root shared folder location
	 */
	public String getSharedFolderRoot() {
		String sharedFolderRoot = Vix.Vix_GetPropertyString(vmHandle, Vix.VIX_PROPERTY_GUEST_SHAREDFOLDERS_SHARES_PATH);
		// Falls back to the fixed shared-folder roots when Vix reports no share path.
		if(sharedFolderRoot == null) {
			String osFamily = getOsFamily();
			if(osFamily.equals("Linux")) //$NON-NLS-1$
				return SHARED_FOLDER_LINUX_ROOT;
			if(osFamily.equals("Windows")) //$NON-NLS-1$
				return SHARED_FOLDER_WINDOWS_ROOT;
		}

		// The separator added is the host's File.separatorChar.
		if(!sharedFolderRoot.endsWith(File.separatorChar + "")) //$NON-NLS-1$
			sharedFolderRoot += File.separatorChar;
		return sharedFolderRoot;
	}
	
	public void removeSharedFolder(String guestFolderName) {
		VixHandle jobHandle = Vix.VixVM_RemoveSharedFolder(vmHandle, guestFolderName, 0, null);
		// Blocks without a monitor, and the job's result is not checked.
		Vix.VixJob_Wait(jobHandle, Vix.VIX_PROPERTY_NONE);
	}
	
	/**
	 * Removes all shared folders that had been previously added
	 * @param localSharedFolderRoot - local shared folder root, typically the one returned from the project
	 */
	protected void removeSharedFolders(String localSharedFolderRoot) {
		if(sharedFolderMap != null) {
			for(Map.Entry<String, String> entry : sharedFolderMap.entrySet()) {
				removeSharedFolder(entry.getKey());
			}
		}
	}
		
	// In the guest, set up the environment
	protected void setupVMEnvironment(IProgressMonitor monitor, String prelaunchScript) throws CoreException {
		osFamily = determineOsFamily();
		cmdShell = determineCmdShell(monitor);
		
		// Run the prelaunch script, if there is one
		if(!prelaunchScript.equals("")) { //$NON-NLS-1$
			monitor.subTask(Messages.VixVM_prelaunch_script_announcement);
			VixHandle jobHandle = Vix.VixVM_RunScriptInGuest(vmHandle, cmdShell, prelaunchScript, 0, null, null);
			waitDoneOrCancelled(monitor, jobHandle, DEFAULT_VIX_TIMEOUT, Messages.VixVM_prelaunch_script_error);
		}
	}
	
	/* For a given IP address, get an available port */
	protected int getNewPortNum(InetAddress guestIp) throws CoreException {
		int portToTry;
		
		Integer tryIt = portBank.get(guestIp);
		portToTry = tryIt == null ? MIN_PORTNUM : tryIt + 1;
		
		for(; portToTry < MAX_PORTNUM; portToTry++) {
			try {
				// See if it can be connected to and closed
				Socket s = new Socket(guestIp, portToTry);
				s.close();
			} catch(NoRouteToHostException ex) {
				throwCoreException(0, MessageFormat.format(Messages.VixVM_vm_unreachable, guestIp.getHostName()));
			} catch(IOException ioe) { /* Success, we've found a usable port */
				break;
			}
		}
		
		// No more open ports, restart at MIN_PORTNUM
		if(portToTry == MAX_PORTNUM)
			portToTry = MIN_PORTNUM;
		
		// The port is remembered per address, so the next call starts one higher. For example, the
		// first call returns 49152 if it is free, and the next call starts at 49153.
		portBank.put(guestIp, portToTry);
		return portToTry;
	}
	
	/**
	 * @param monitor Progress, results
	 * @param inputScript Script to run
	 * @param transferOutputToHost transfer output to host only if true
	 * @return Output from the terminal command
	 * @throws CoreException if errors occur
	 */
	public String runTerminalCommandIfNecessary(IProgressMonitor monitor, String inputScript, boolean transferOutputToHost) throws CoreException {
		String output = ""; //$NON-NLS-1$
		
		if(transferOutputToHost) {
			VixOutputHandler outputHandler = new VixOutputHandler();
			runTerminalCommand(monitor, inputScript, outputHandler, true);
			output = outputHandler.getOutput();
		} else {
			runTerminalCommand(monitor, inputScript, null, false);
		}
		
		return output;
	}
	
	public void runTerminalCommand(IProgressMonitor monitor, String inputScript, VixOutputListener outputListener, boolean transferOutputToHost) throws CoreException {
		runTerminalCommand(monitor, inputScript, outputListener, transferOutputToHost, false);
	}
	
	/**
	 * @param monitor provides progress updates and allows for the user to cancel this operation
	 * @param inputScript Script or command to run
	 * @param outputListener if not-null, notified of the populated VixOutputEvent object
	 * @param transferOutputToHost transfer output to host only if true
	 * @param openInTerminal on Linux, run the command in an xterm on the guest display
	 */
	public void runTerminalCommand(IProgressMonitor monitor, String inputScript, VixOutputListener outputListener, boolean transferOutputToHost, boolean openInTerminal) throws CoreException {
		// If a command that has been run before, just read from cache
		String stdOut;
		synchronized(this) {
			stdOut = terminalCommandCache.get(inputScript);
		}
		if(stdOut != null && outputListener != null) {
			VixOutputEvent event = new VixOutputEvent(inputScript, stdOut, "", true, true); //$NON-NLS-1$
			outputListener.outputReady(event);
			return;
		}
		
		String fullScript = inputScript;

		String outputFile = "runTerminalCommand_output_{0}"; //$NON-NLS-1$
		String pwdFile = "runTerminalCommand_pwd_{0}"; //$NON-NLS-1$
		
		// Write the output and the PWD to temporary files that can be fetched when the operation is complete
		if(transferOutputToHost) {
			if(tempDir.length() == 0)
				tempDir = getTempDirInGuest(monitor);
			
			String pwdCommand = ""; //$NON-NLS-1$
			if(osFamily.equals("Linux")) { //$NON-NLS-1$
				pwdCommand = "echo $PWD"; //$NON-NLS-1$
			} else if(osFamily.equals("Windows")) { //$NON-NLS-1$
				pwdCommand =  "chdir"; //$NON-NLS-1$
			}
			
			// Both file names share one millisecond stamp, which ties the output file and the pwd
			// file of a single run together.
			String stamp = Long.toString(System.currentTimeMillis());
			String outputFileName = MessageFormat.format(outputFile, stamp);
			String pwdFileName = MessageFormat.format(pwdFile, stamp);
			
			// File names are appended to tempDir with no separator in between, so tempDir has to
			// end with one. The built-in defaults "/tmp/" and "C:\WINDOWS\Temp\" do, and
			// getTempDirInGuest adds one to what it reads.
			outputFile = tempDir + outputFileName;
			pwdFile = tempDir + pwdFileName;
			
			// The pwd is written only if the command exits with status 0, because of "&&". Both
			// stdout and stderr go to the output file. For example, "ls" becomes "ls 1>
			// /tmp/runTerminalCommand_output_<ms> 2>&1 && echo $PWD >
			// /tmp/runTerminalCommand_pwd_<ms>".
			fullScript = fullScript + " 1> " + outputFile + " 2>&1" + " && " + pwdCommand + " > " + pwdFile; //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		
		if(openInTerminal && osFamily.equals("Linux")) { //$NON-NLS-1$
			boolean XTermLocationChosen = false;
			
			for(String XTermLocation : XTermLocations) {
				if(doesFileExistOnGuest(monitor, XTermLocation)) {
					String guestDisplay = readVariable(monitor, "DISPLAY"); //$NON-NLS-1$
					// The whole script, including any output redirection, runs through the shell
					// as the xterm "-e" command, on the guest's $DISPLAY. XTermLocations are tried
					// in order, and the first that exists wins.
					fullScript = XTermLocation + " -display " + guestDisplay + " -e " + cmdShell + " -c " + quoteForGuestShell(fullScript); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					XTermLocationChosen = true;
					break;
				}
			}
			
			if(!XTermLocationChosen) {
				// No xterm found, run through sh on the default display
				fullScript = "/bin/sh -c \"export DISPLAY=:0.0 && " + fullScript + "\""; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		// The script is started and monitored asynchronously. This method returns before the
		// command finishes, and results arrive through VixOutputThread on its own thread.
		VixHandle jobHandle = Vix.VixVM_RunScriptInGuest(vmHandle, cmdShell, fullScript, 0, null, null);
		// Check for completion of the command, parsing output and detecting errors as it goes
		VixOutputThread vixOutputThread = new VixOutputThread(monitor, jobHandle, inputScript, fullScript, outputListener, transferOutputToHost, outputFile, pwdFile);
		vixOutputThread.start();
	}
	
	/**
	 * @param monitor Progress and results given to here
	 * @param parentPath Directory to look in
	 * @param fileName Directory + fileName = full path to the file
	 * @param fullPath Directory + fileName = full path to the file
	 * @return read, write and execute permissions, or null if they can't be determined
	 * @throws CoreException Any errors that occur will be given here
	 */
	public boolean[] getFilePermissions(IProgressMonitor monitor, String parentPath, String fileName, String fullPath) throws CoreException {
		if(osFamily.equals("Linux")) { //$NON-NLS-1$
			String fileInfoString = getFileInfoString(monitor, parentPath, fileName);
			final int requiredLength = "-rwxr-xr-x".length(); //$NON-NLS-1$
			
			// Must be at least this long to parse the permissions
			if(fileInfoString.length() >= requiredLength) {
				boolean[] filePerms = new boolean[3];
				// Indexes 1, 2 and 3 of an "ls -l" mode string are the read, write and execute
				// bits for the owner, the guest user. For example, "-rw-r--r--" gives {true, true,
				// false}. Returns null when the listing line is shorter than 10 characters or the
				// OS family is unknown.
				filePerms[0] = (fileInfoString.charAt(1) == 'r');
				filePerms[1] = (fileInfoString.charAt(2) == 'w');
				filePerms[2] = (fileInfoString.charAt(3) == 'x');
				
				return filePerms;
			}
		} else if(osFamily.equals("Windows")) { //$NON-NLS-1$
			String file = runTerminalCommandIfNecessary(monitor, MessageFormat.format("attrib {0}", quoteForGuestShell(fullPath)), true); //$NON-NLS-1$
			final int requiredLength = "A    R".length(); //$NON-NLS-1$
			
			if(file.length() >= requiredLength) {
				boolean[] filePerms = new boolean[3];
				// In attrib output, index 5 holds 'R' for read-only. A read-only file maps to
				// readable only; anything else maps to read, write and execute.
				if(file.charAt(5) == 'R') {
					filePerms[0] = true;
					filePerms[2] = false;
					filePerms[1] = false;
				} else {			
					filePerms[2] = true;		/* executable */
					filePerms[1] = true;		/* writable */
					filePerms[0] = true;		/* readable */
				}
				return filePerms;
			}
		}
		
		return null;
	}
	
	/* Gets the information used to create a file listing
	 * Can be passed an empty fileName, in which case parentPath is taken as the full path
	 */
	public String getFileInfoString(IProgressMonitor monitor, String parentPath, String fileName) throws CoreException {
		// Allows for fileNames that don't have a filename, but just a fullPath
		if(fileName != null && fileName.equals("")) { //$NON-NLS-1$
			int idxOfLastSeperator = parentPath.lastIndexOf(PathUtility.getSeparator(parentPath));
			
			// If there's a file after the last SEPARATOR
			if(idxOfLastSeperator != -1)
				fileName = parentPath.substring(idxOfLastSeperator + 1);
			else				/* no next item, it's the parent */
				fileName = parentPath;
			parentPath = parentPath.substring(0, idxOfLastSeperator + 1);
		}
		
		List<String> directoryListing = getDirectoryListingInGuest(monitor, parentPath);
		
		String fileInfo = ""; //$NON-NLS-1$
		// The first listing line whose parsed name equals fileName wins. If none matches, "" is
		// returned.
		for(String file : directoryListing) {
			String filename = getFilenameFromListing(file);
			if(filename.equals(fileName)) {
				fileInfo = file;
				break;
			}
		}
		return fileInfo;
	}

	// This is used to concatenate a path and a file
	public String fullPathString(String parentPath, String fileName) {
		// Joins through Eclipse Path, whose toString always uses '/' separators.
		return (new Path(parentPath)).append(fileName).toString();
	}
	
	public VixHandle getFileInfoInGuestJobHandle(IProgressMonitor monitor, String parentPath, String fileName) throws CoreException {
		String fullPath = fullPathString(parentPath, fileName);
		// A missing file yields null rather than an error, which the callers below map to false or
		// 0.
		if(!doesFileExistOnGuest(monitor, fullPath))
			return null;
		
		VixHandle jobHandle = Vix.VixVM_GetFileInfoInGuest(vmHandle, fullPath, null);
				
		waitDoneOrCancelled(monitor, jobHandle, DEFAULT_VIX_TIMEOUT, MessageFormat.format(Messages.VixVM_error_get_file_info_in_guest, fullPath));
		return jobHandle;
	}
	
	/**
	 * 
	 * @param parentPath Directory to look in
	 * @param fileName Directory + filename = full path to the file
	 * @return whether or not the file is a directory
	 * @throws CoreException 
	 */
	public boolean getFileIsDir(IProgressMonitor monitor, String parentPath, String fileName) throws CoreException {
		VixHandle jobHandle = getFileInfoInGuestJobHandle(monitor, parentPath, fileName);
		
		// The file doesn't exist
		if(jobHandle == null)
			return false;
		
		int fileFlags = (int) Vix.Vix_GetPropertyInteger(jobHandle, VixConstants.VIX_PROPERTY_JOB_RESULT_FILE_FLAGS);
		// The directory attribute bit decides this. A file that does not exist reads as not a
		// directory.
		if((fileFlags & VixConstants.VIX_FILE_ATTRIBUTES_DIRECTORY) > 0)
			return true;
		return false;
	}
	
	/**
	 * 
	 * @param listing single line from a directory listing
	 * @return whether or not the listing denotes a directory
	 */
	public boolean getFileIsDir(IProgressMonitor monitor, String listing) throws CoreException	{
		// An empty line is never a directory. On Linux the mode string starts with 'd', and on
		// Windows the line contains the word "<DIR>".
		if(listing.length() != 0) {
			if(osFamily.equals("Linux") && listing.startsWith("d")) //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			if(osFamily.equals("Windows")) { //$NON-NLS-1$
				// On Windows, see if the listing contains "<DIR>"
				for(String wordInListing : listing.split(" ")) //$NON-NLS-1$
					if(wordInListing.equals("<DIR>")) //$NON-NLS-1$
						return true;
				return false;
			}
		}
		return false;
	}
	
	/**
	 * 
	 * @param parentPath Directory to look in
	 * @param fileName Directory + filename = full path to the file
	 * @return the last modified time of the file
	 * @throws CoreException 
	 */
	public long getFileModTime(IProgressMonitor monitor, String parentPath, String fileName) throws CoreException {
		VixHandle jobHandle = getFileInfoInGuestJobHandle(monitor, parentPath, fileName);
		if(jobHandle != null)
			return Vix.Vix_GetPropertyInt64(jobHandle, VixConstants.VIX_PROPERTY_JOB_RESULT_FILE_MOD_TIME);
		else
			return 0;
	}
	
	/**
	 * 
	 * @param parentPath Directory to look in
	 * @param fileName Directory + filename = full path to the file
	 * @return the size of the file in bytes
	 * @throws CoreException 
	 */
	public long getFileSize(IProgressMonitor monitor, String parentPath, String fileName) throws CoreException {
		VixHandle jobHandle = getFileInfoInGuestJobHandle(monitor, parentPath, fileName);
		if(jobHandle != null)
			return Vix.Vix_GetPropertyInt64(jobHandle, VixConstants.VIX_PROPERTY_JOB_RESULT_FILE_SIZE);
		else
			return 0;
	}
	
	/**
	 * 
	 * @param parentPath Directory to look in
	 * @param fileName Directory + filename = full path to the file
	 * @return whether or not the file is hidden
	 * @throws CoreException 
	 */
	public boolean getFileIsHidden(IProgressMonitor monitor, String parentPath, String fileName) throws CoreException {
		if(osFamily.equals("Linux")) { //$NON-NLS-1$
			if((fileName.length() > 0) && (fileName.charAt(0) == '.')) /* Hidden if name starts with . */
				return true;
			else
				return false;
		} else if(osFamily.equals("Windows")) { //$NON-NLS-1$
			String filter = parentPath + "\\" + fileName; //$NON-NLS-1$
			/* 
			 Result of attrib lines will be of the format:
			 A   HR   C:\path\file.txt
			 A    R   C:\path\file.txt
			 */
			// Pull the line for the exact location of the file
			String result = runTerminalCommandIfNecessary(monitor, "cd " + quoteForGuestShell(parentPath) + " && " + "attrib", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			for(String line : result.split("\n")) { //$NON-NLS-1$
				if(line.contains(filter)) {
					if(line.length() >= "A   HR".length()) { //$NON-NLS-1$
						// In attrib lines, index 4 holds 'H' for hidden, for example "A   HR
						// C:\path\file.txt".
						if(line.length() >= "A   H".length() && line.charAt(4) == 'H') //$NON-NLS-1$
							return true;
						return false;	/* It's not hidden */
					}
				}
			}
		}
		return false; /* It's not hidden */
	}

	/**
	 * Returns a directory listing of the guest
	 * @param parentPath parent directory path (e.g. C:\\)
	 * @return the lines of the listing that denote files or directories
	 * @throws CoreException 
	 */
	public List<String> getDirectoryListingInGuest(IProgressMonitor monitor, String parentPath) throws CoreException {
		String listingScript = ""; //$NON-NLS-1$
		
		if(osFamily.equals("Linux")) { //$NON-NLS-1$
			listingScript = MessageFormat.format("ls -la {0}", quoteForGuestShell(parentPath)); //$NON-NLS-1$
		} else if(osFamily.equals("Windows")) { //$NON-NLS-1$
			listingScript = MessageFormat.format("dir {0}", quoteForGuestShell(parentPath)); //$NON-NLS-1$
		}
		
		String eventOutput = runTerminalCommandIfNecessary(monitor, listingScript, true);
		
		List<String> directoryListing = new ArrayList<String>();
		
		if(eventOutput == null || eventOutput.length() == 0)
			return directoryListing;
		
		for(String line : eventOutput.split("\n")) { //$NON-NLS-1$
			boolean isUseableLine = false;
			
			// Only lines starting with '-' or 'd' are kept, which drops the "total" line and
			// entries of other types such as symlinks.
			if(osFamily.equals("Linux") && (line.startsWith("-") || line.startsWith("d"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// Looking for a line from the eventOutput that represents the file in 'ls -l' form.  Begins with - or d
				// Linux: typical format - drwxr-xr-x 2 12345 12345           20 Jul  2 13:04 Logstash
				directoryListing.add(line);
			} else if(osFamily.equals("Windows")) { //$NON-NLS-1$
				// If the line begins with a digit, it's a line denoting the Directory name, file name, or whether or not it's '<DIR>'
				// Windows: typical directory entry that is a directory or file - 07/02/2009  09:10 PM               144 ._Foobar.swf  
				
				// If the first character is a digit, use it.  The line is cut off at the carriage return.
				if(line.length() > 0 && Character.isDigit(line.charAt(0))) {
					isUseableLine = true;
				}
				
				if(isUseableLine)
					directoryListing.add(line.substring(0, line.indexOf('\r')));
			}
		}
		
		return directoryListing;
	}
	
	public List<String> getFilenamesFromListings(List<String> fullLine) {
		List<String> listServerFiles = new ArrayList<String>();
		
		for(String line : fullLine) {
			String filename = getFilenameFromListing(line);
			listServerFiles.add(filename);
		}
		
		return listServerFiles;
	}
	
	/**
	 * @param line single line from directory listing (single element of the result returned by getDirectoryListingInGuest())
	 * @return filename of this entry
	 */
	public String getFilenameFromListing(String line) {
		String filename = ""; //$NON-NLS-1$
		
		if(osFamily.equals("Linux")) { //$NON-NLS-1$
			// The filename follows the mode, links, owner, group, size and three date fields, and
			// may hold spaces itself
			filename = line.replaceFirst("^(\\S+\\s+){7}\\S+ ", ""); //$NON-NLS-1$ //$NON-NLS-2$
		} else if(osFamily.equals("Windows")) {
			// Windows filenames start at index 39 of the line
			filename = line.substring(WINDOWS_FILE_START_CHAR_INDEX);
		}
		
		return filename;
	}
	
	/**
	 * Copies a file from the guest vm to the specified location on the host.
	 * The guest vm must be running, and VMware Tools needs to be enabled on that guest.  Both files
	 * need to include the name of the file to be copied.	 
	 * @param monitor 
	 * @param guestPathName path to the file to be copied
	 * @param hostPath path to where the file will be copied to
	 * @return success
	 */
	public boolean copyFileFromGuestToHost(IProgressMonitor monitor, String guestPathName, String hostPath) throws CoreException {
		VixHandle jobHandle = Vix.VixVM_CopyFileFromGuestToHost(vmHandle, guestPathName,
				hostPath, 0, null, null);
		
		// Block until the file has finished copying
		waitDoneOrCancelled(monitor, jobHandle, DEFAULT_VIX_TIMEOUT, MessageFormat.format(Messages.VixVM_error_download_guest_to_host, guestPathName, hostPath));
		// A failed copy raises a CoreException, so true is the only value returned.
		return true;
	}

	/**
	 * Copies a file on the local host to the guest vm in the specified location.
	 * The guest vm must be running, and VMware Tools needs to be enabled on that guest.  Both files
	 * need to include the name of the file to be copied.	 
	 * @param monitor 
	 * @param hostPath path to the file to be copied
	 * @param guestPathName path to where the file will be copied to
	 * @return success
	 */
	public boolean copyFileFromHostToGuest(IProgressMonitor monitor, String hostPath, String guestPathName) throws CoreException {
		VixHandle jobHandle = Vix.VixVM_CopyFileFromHostToGuest(vmHandle, hostPath,
				guestPathName, 0, null, null);
		
		// Block until the file has finished copying
		waitDoneOrCancelled(monitor, jobHandle, DEFAULT_VIX_TIMEOUT, MessageFormat.format(Messages.VixVM_error_upload_host_to_guest, hostPath, guestPathName));
		return true;
	}
	
	/**
	 * Renames a file in the guest
	 * @param guestPathSrc /path/filename of the file to be copied in the guest
	 * @param guestPathDst /path/filename of the file's destination in the guest
	 * @return success
	 */
	public boolean renameFileInGuest(IProgressMonitor monitor, String guestPathSrc, String guestPathDst) throws CoreException {
		VixHandle jobHandle = Vix.VixVM_RenameFileInGuest(vmHandle, guestPathSrc, guestPathDst, 0, null, null);
		waitDoneOrCancelled(monitor, jobHandle, DEFAULT_VIX_TIMEOUT, MessageFormat.format(Messages.VixVM_error_rename_file, guestPathSrc, guestPathDst));
		return true;
	}
	
	/**
	 * Deletes file or directory in the guest
	 * @param guestPath /path of the file or folder to be deleted in the guest
	 * @return success
	 */
	public boolean deleteFileInGuest(IProgressMonitor monitor, String guestPath, boolean isDir) throws CoreException {
		if(isDir) {
			String deleteScript = ""; //$NON-NLS-1$
			if(osFamily.equals("Linux")) { //$NON-NLS-1$
				deleteScript = MessageFormat.format("rm -rf {0}", quoteForGuestShell(guestPath));  //$NON-NLS-1$
			} else if(osFamily.equals("Windows")) { //$NON-NLS-1$
				deleteScript = MessageFormat.format("rmdir /s /q {0}", quoteForGuestShell(guestPath));  //$NON-NLS-1$
			}
			// Directories are removed through a shell command with the path quoted. Plain files
			// use the Vix delete job. An earlier run of the same command is not reused from the
			// cache, since the directory may exist again.
			synchronized(this) {
				terminalCommandCache.remove(deleteScript);
			}
			runTerminalCommandIfNecessary(monitor, deleteScript, true);
		}
		else	 /* Delete file */
		{
			VixHandle jobHandle = Vix.VixVM_DeleteFileInGuest(vmHandle, guestPath, null);
			waitDoneOrCancelled(monitor, jobHandle, DEFAULT_VIX_TIMEOUT, MessageFormat.format(Messages.VixVM_error_delete_file, guestPath));
		}
		return true;
	}

	/**
	 * Creates a directory at a given path in the guest
	 * @param guestPath /path of the directory to be created in the guest
	 * @return success
	 */
	public boolean createDirectoryInGuest(IProgressMonitor monitor, String guestPath) throws CoreException {
		VixHandle jobHandle = Vix.VixVM_CreateDirectoryInGuest(vmHandle, guestPath, null, null);
		waitDoneOrCancelled(monitor, jobHandle, DEFAULT_VIX_TIMEOUT, MessageFormat.format(Messages.VixVM_error_create_directory, guestPath));
		return true;
	}
	
	/**
	 * @param monitor Progress and results given to here
	 * @param filePath Full /path/filename of the item being tested
	 * @return whether or not the file exists
	 */
	public boolean doesFileExistOnGuest(IProgressMonitor monitor, String filePath) throws CoreException {
		// True if the path exists either as a file or as a directory. The directory check runs
		// only when the file check finds nothing.
		String errorMessage = MessageFormat.format(Messages.VixVM_guest_file_nonexistent, filePath);		
		VixHandle jobHandle = Vix.VixVM_FileExistsInGuest(vmHandle, filePath, null);
		waitDoneOrCancelled(monitor, jobHandle, DEFAULT_VIX_TIMEOUT, errorMessage);
		boolean fileExists = Vix.Vix_GetPropertyBool(jobHandle, Vix.VIX_PROPERTY_JOB_RESULT_GUEST_OBJECT_EXISTS);
		
		if(!fileExists) {
			jobHandle = Vix.VixVM_DirectoryExistsInGuest(vmHandle, filePath, null);
			waitDoneOrCancelled(monitor, jobHandle, DEFAULT_VIX_TIMEOUT, errorMessage);
			fileExists = Vix.Vix_GetPropertyBool(jobHandle, Vix.VIX_PROPERTY_JOB_RESULT_GUEST_OBJECT_EXISTS);
		}
		
		return fileExists;
	}
	
	/**
	 * Gets an environment variable value if it can be found.
	 * @param monitor Progress and results given to here
	 * @param guestVarName Name of the variable to look up
	 * @return the variable's value if found.  Otherwise, an empty String.
	 * @throws CoreException
	 */
	public String readVariable(IProgressMonitor monitor, String guestVarName) throws CoreException {
		return readVariable(monitor, guestVarName, VixConstants.VIX_GUEST_ENVIRONMENT_VARIABLE);
	}
	
	/**
	 * Gets an environment variable value if it can be found.
	 * @param monitor Progress and results given to here
	 * @param guestVarName Name of the variable to look up
	 * @param readOption One of three different method identifiers for reading variables
	 * @return the variable's value if found.  Otherwise, an empty String.
	 * @throws CoreException
	 */
	public String readVariable(IProgressMonitor monitor, String guestVarName, int readOption) throws CoreException {
		String echoCmd = ""; //$NON-NLS-1$
		String trailingChar = ""; //$NON-NLS-1$
		
		if(osFamily.equals("Linux")) { //$NON-NLS-1$
			// Linux reads "echo $NAME" and Windows "echo %NAME%". The output is right-trimmed by
			// the output thread, so the trailing newline is gone.
			echoCmd = MessageFormat.format("echo ${0}", guestVarName); //$NON-NLS-1$
		} else if(osFamily.equals("Windows")) { //$NON-NLS-1$
			echoCmd = MessageFormat.format("echo %{0}%", guestVarName); //$NON-NLS-1$
			
			// On Windows a trailing backslash is appended to the value, unless it ends with one
			if(!echoCmd.endsWith("\\")) //$NON-NLS-1$
				trailingChar = "\\"; //$NON-NLS-1$
		}
		
		String output = runTerminalCommandIfNecessary(monitor, echoCmd, true);
		
		return output.endsWith(trailingChar) ? output : output + trailingChar;
	}
	
	/**
	 * Gets the environment variables
	 * @return the lines of the guest's environment listing, one "name=value" per line
	 * @throws CoreException 
	 */
	public String[] getGuestEnvironment(IProgressMonitor monitor) throws CoreException {
		String envCommand = ""; //$NON-NLS-1$
		if(osFamily.equals("Linux")) { //$NON-NLS-1$
			envCommand = "env"; //$NON-NLS-1$
		} else if(osFamily.equals("Windows")) { //$NON-NLS-1$
			envCommand = "set"; //$NON-NLS-1$
		}
		String output = runTerminalCommandIfNecessary(monitor, envCommand, true);
		// One "name=value" line per element.
		return output.split("\n"); //$NON-NLS-1$
	}
	
	public String getPromptCommand() {
		String promptCommand = ""; //$NON-NLS-1$
		if(osFamily.equals("Linux")) { //$NON-NLS-1$
			// Same commands as the pwd capture in runTerminalCommand.
			promptCommand = "echo $PWD"; //$NON-NLS-1$
		} else if(osFamily.equals("Windows")) { //$NON-NLS-1$
			promptCommand =  "chdir"; //$NON-NLS-1$
		}
		return promptCommand;
	}
	
	
	/**
	 * Looks for running Virtual Machines
	 * @return Iterable<String> containing paths to running .vmx's
	 * @throws CoreException
	 */
	public Iterable<String> getRunningVMs() throws CoreException {
		final ArrayList<String> vmLocations = new ArrayList<String>();
		// Called as each running VM is found
		// We just want to get the Location of the VM.
		EventListener listener = new EventListener() {
			public void eventReceived(VixHandle jobHandle, int eventType, VixHandle more) {
				if(eventType == Vix.VIX_EVENTTYPE_FIND_ITEM) {
					String path = Vix.Vix_GetPropertyString(more, Vix.VIX_PROPERTY_FOUND_ITEM_LOCATION);
					if(path != null) {
						vmLocations.add(path);
					}
				}
			}
		};
		
		VixHandle handle = Vix.VixHost_Connect(Vix.VIX_API_VERSION, Vix.VIX_SERVICEPROVIDER_DEFAULT, null, 0, null, null, 0, null, null);
		
		/* Need to actually wait before handling the return */
		long errorCode = handle.waitDone();
		if(errorCode != VixConstants.VIX_OK)
			throwVixCoreException(errorCode, Messages.VixVM_foundry_init_failed);
		
		// Blocks until the search finishes, so vmLocations is complete when returned.
		VixHandle searchHostHandle = handle.getPropertyHandle(Vix.VIX_PROPERTY_JOB_RESULT_HANDLE);
		Vix.VixHost_FindItems(searchHostHandle, Vix.VIX_FIND_RUNNING_VMS, null, -1, listener).waitDone();
		Vix.VixHost_Disconnect(searchHostHandle);
		
		return vmLocations;
	}
	
	/**
	 * Depth-first pre-order: each snapshot comes before its subtree. For example, root A with
	 * children B (which has child C) and D gives A, B, C, D.
	 */
	private List<VixHandle> getChildrenSnapshotHandles(VixHandle rootSnapshotHandle) throws CoreException {
		List<VixHandle> snapshots = new ArrayList<VixHandle>();
		snapshots.add(rootSnapshotHandle);
		
		int[] numChildSnapshots = new int[1];
		long errorCode = Vix.VixSnapshot_GetNumChildren(rootSnapshotHandle, numChildSnapshots);
		if (errorCode != VixConstants.VIX_OK) {
			throwVixCoreException(errorCode,"Couldn't retrieve num children snapshots"); //$NON-NLS-1$
		}
		int childSnapshotsCount = numChildSnapshots[0];
		for(int i = 0; i < childSnapshotsCount; i++) {
			VixHandle childHandle = new VixHandle();
			errorCode = Vix.VixSnapshot_GetChild(rootSnapshotHandle, i, childHandle);
			if (errorCode != VixConstants.VIX_OK) {
				throwVixCoreException(errorCode,"Couldn't retrieve child snapshot"); //$NON-NLS-1$
			}
			snapshots.addAll(getChildrenSnapshotHandles(childHandle));
		}
		
		return snapshots;
	}

	public List<String> getSnapshotNames() throws CoreException {
		List<String> snapshotNames = new ArrayList<String>();
		List<VixHandle> snapshots  = new ArrayList<VixHandle>();
		
		int[] numRootSnapshots = new int[1];
		long errorCode = Vix.VixVM_GetNumRootSnapshots(vmHandle, numRootSnapshots);
		if (errorCode != VixConstants.VIX_OK) {
			throwVixCoreException(errorCode,"Couldn't retrieve num root snapshots"); //$NON-NLS-1$
		}
		int rootSnapshotsCount = numRootSnapshots[0];
		for(int i = 0; i < rootSnapshotsCount; i++) {
			VixHandle rootSnapshotHandle = new VixHandle();
			errorCode = Vix.VixVM_GetRootSnapshot(vmHandle, i, rootSnapshotHandle);
			if (errorCode != VixConstants.VIX_OK) {
				throwVixCoreException(errorCode,"Couldn't retrieve root snapshot"); //$NON-NLS-1$
			}
			snapshots.addAll(getChildrenSnapshotHandles(rootSnapshotHandle));
		}
		
		for(VixHandle snapshotHandle : snapshots)
			snapshotNames.add(Vix.Vix_GetPropertyString(snapshotHandle, VixConstants.VIX_PROPERTY_SNAPSHOT_DISPLAYNAME));
		
		return snapshotNames;
	}
	
	/**
	 * Handles retrieving the output from the command line, anything inbetween State-Changing calls
	 * Upon completion, will notify any listeners that command line output is ready
	 * @see VixOutputEvent
	 */
	private final class VixOutputThread implements Runnable {
		private Thread thread;
		private IProgressMonitor monitor;	/* Progress and results given to here */
		private VixHandle jobHandle;		/* VixJob to operate on */
		private String inputScript;			/* The script inputted */
		private String fullScript;			/* Script that's actually executed (could add pwd, stdout/stderr to output file, etc. */
		private VixOutputListener targetListener; /* Listener to inform when operations are complete, AND captured data can be fetched */
		private boolean transferOutputToHost;
		private String outputFilePath, pwdFilePath; /* files created while the script is run in the guest */
		
		public VixOutputThread(IProgressMonitor _monitor, VixHandle _jobHandle, String _inputScript, String _fullScript, VixOutputListener _targetListener, boolean _transferOutputToHost, String _outputFilePath, String _pwdFilePath) {
			this.thread = new Thread(this);
			this.monitor = _monitor;
			this.jobHandle = _jobHandle;
			this.inputScript = _inputScript;
			this.fullScript = _fullScript;
			this.targetListener = _targetListener;
			this.transferOutputToHost = _transferOutputToHost;
			this.outputFilePath = _outputFilePath;
			this.pwdFilePath = _pwdFilePath;
		}
		
		public void start() {
			this.thread.start();
		}
		
		/**
		 * Errors from the script job are swallowed on purpose. The final handleCommandOutput(true)
		 * always runs, so the listener is notified whether the script succeeded, failed or was
		 * cancelled.
		 */
		public void run() {
			String operation = MessageFormat.format(Messages.VixVM_error_run_script, fullScript);
			
			try {
				// Work the command line output	for errors
				long errorCode = checkForOutputUntilCommandCompletes(jobHandle);
				if(errorCode != VixConstants.VIX_OK)
					throwVixCoreException(errorCode, operation);
			} catch (CoreException ex) {
				// Errors are ignored; the output is still handled below
			}
			
			handleCommandOutput(true);
		}
		
		/**
		 * The parameter deliberately shadows the jobHandle field. getOutputStringFromGuest
		 * reassigns that field to its copy and delete jobs on every poll, but this loop keeps
		 * polling the script's own job.
		 */
		protected long checkForOutputUntilCommandCompletes(VixHandle jobHandle) throws CoreException {
			boolean[] bDone = new boolean[1];
			long nError;
			
			// Check if the job is complete every 200 ms to allow cancellation
			while(!monitor.isCanceled()) {
				Vix.VixJob_CheckCompletion(jobHandle, bDone);
				if(bDone[0])
					break;
			
				try {
					Thread.sleep(DEFAULT_VIX_TIMEOUT);
				} catch (InterruptedException e) {
					nError = VixConstants.VIX_E_CANCELLED;
				}
				
				// While the script runs, every 200 ms poll copies the output files back without
				// deleting them. The listener gets a partial event each time, so it may be called
				// many times before the final event.
				handleCommandOutput(false);
			}
			
			if(monitor.isCanceled()) {
				nError = VixConstants.VIX_E_CANCELLED;
			} else {
				jobHandle.waitDone();
				nError = Vix.VixJob_GetError(jobHandle);
			}
			
			return nError;
		}
		
		/* retrieve the contents of a file in the guest into a String */
		private String getOutputStringFromGuest(String guestFileToTransfer, boolean deleteAfterTransfer) {
			String output = ""; //$NON-NLS-1$
			
			String filename = new Path(guestFileToTransfer).lastSegment();
			File outputFile = null;
			try {
				// The guest file's last path segment becomes the temp-file prefix. The file is
				// removed once read, or else when the JVM exits.
				outputFile = File.createTempFile(filename, null);
				outputFile.deleteOnExit();
			} catch (IOException e) {}
				
			if(outputFile != null) {
				try {
					// This reassigns the enclosing thread's jobHandle field, not a local variable.
					jobHandle = Vix.VixVM_CopyFileFromGuestToHost(vmHandle, guestFileToTransfer,
							outputFile.getAbsolutePath(), 0, null, null);
					
					String operation = MessageFormat.format(Messages.VixVM_error_download_guest_to_host, guestFileToTransfer, outputFile.getAbsolutePath());
					waitDoneOrCancelled(monitor, jobHandle, DEFAULT_VIX_TIMEOUT, operation);
					if(deleteAfterTransfer) {
						jobHandle = Vix.VixVM_DeleteFileInGuest(vmHandle, guestFileToTransfer, null);
						operation = MessageFormat.format(Messages.VixVM_error_delete_file, guestFileToTransfer);
						waitDoneOrCancelled(monitor, jobHandle, DEFAULT_VIX_TIMEOUT, operation);
					}
				} catch (CoreException ex) {
					// Errors are ignored; whatever was copied is read below
				}
				// Whatever reached the temporary host file is read and right-trimmed, even if the
				// copy or delete failed. A missing or unreadable file yields "".
				try {
					output = readFileIntoString(outputFile.getAbsolutePath());
					output = rtrim(output);
				} catch (Exception ex) {
					// Do nothing, a blank String will be returned
				}
				outputFile.delete();
			}
			
			return output;
		}
		
		/* Handle copying back the output to the host */
		private void handleCommandOutput(boolean bTransferToHost) {
			String stdOut = ""; //$NON-NLS-1$
			String pwd = ""; //$NON-NLS-1$
			
			if(transferOutputToHost) {
				// Fetch stdout, stderr, and parse out the pwd
				stdOut = getOutputStringFromGuest(outputFilePath, bTransferToHost);
				pwd = getOutputStringFromGuest(pwdFilePath, bTransferToHost);
				
				if(bTransferToHost) {
					addToTerminalCommandCache(inputScript, stdOut);
				}
			}
			
			VixOutputEvent eventPartiallyComplete = new VixOutputEvent(inputScript, stdOut, pwd, false, bTransferToHost);
			if(targetListener != null)
				targetListener.outputReady(eventPartiallyComplete);
		}
		
	}
	
}
