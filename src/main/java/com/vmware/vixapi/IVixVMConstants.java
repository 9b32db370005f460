package com.vmware.vixapi;

public interface IVixVMConstants
{
	static final String	WINDOWS						= "Windows";						//$NON-NLS-1$
	static final String	GNU							= "Linux";							//$NON-NLS-1$

	static final int	DEFAULT_VIX_TIMEOUT			= 200;								// 200 millis, 0.2 seconds
	/**
	 * Counted in seconds: 5 * 60 gives 300. DEFAULT_VIX_TIMEOUT and IP_PING_TIMEOUT are in
	 * milliseconds instead.
	 */
	static final int	TOOLS_STARTUP_TIMEOUT		= 5 * 60;							// 5 minutes
	static final int	IP_PING_TIMEOUT				= 2000;
	/**
	 * Inclusive with MAX_PORTNUM, this range holds 65535 - 49152 + 1 = 16384 ports.
	 */
	static final int	MIN_PORTNUM					= 49152;							// start of the dynamic/private port range
	static final int	MAX_PORTNUM					= 65535;							// 2^16 - 1

	/*
	 * Number of progress steps reported while connecting to a virtual machine.
	 */
	static final int	PROGRESS_CONNECT_TOTAL_WORK	= 9;

	static final int	WINDOWS_FILE_START_CHAR_INDEX= 39;								// defining the start-index for retrieving the
																						// file in Windows. This is used to strip out
																						// file information in commands like "dir".

	static final String	PROPERTYSET_VM_NAME			= "virtual machine";				//$NON-NLS-1$
	static final String	PROPERTY_IP_NAME			= "ip";								//$NON-NLS-1$
	static final String	PROPERTY_VMX_PATH			= "vmx path";						//$NON-NLS-1$

	static final String	OUTPUT_FILENAME				= "runTerminalCommand_output_{0}";	//$NON-NLS-1$
	static final String	PWD_FILENAME				= "runTerminalCommand_pwd_{0}";		//$NON-NLS-1$

	/*
	 * Basic environment variables
	 */
	static final String	ENV_GNU_DISPLAY				= "DISPLAY";						//$NON-NLS-1$

	/*
	 * Temp dir and env. variables
	 */
	static final String	TEMP_DIR_DEFAULT_WIN		= "C:\\WINDOWS\\Temp\\";			//$NON-NLS-1$
	static final String	TEMP_DIR_ENV_VAR_WIN		= "TEMP";							//$NON-NLS-1$
	/**
	 * Both temp defaults end in a separator, so a file name can be appended without adding one.
	 */
	static final String	TEMP_DIR_DEFAULT_GNU		= "/tmp/";							//$NON-NLS-1$
	static final String	TEMP_DIR_ENV_VAR_GNU		= "TMPDIR";							//$NON-NLS-1$

	/*
	 * Local shell commands Windows
	 */
	static final String	CMD_WIN_PWD					= "chdir";							//$NON-NLS-1$
	static final String	CMD_WIN_ATTRIB				= "attrib";							//$NON-NLS-1$
	/**
	 * Only this command quotes its argument. For the others, a path with spaces must be quoted
	 * before it is substituted.
	 */
	static final String	CMD_WIN_LS					= "dir \"{0}\"";					//$NON-NLS-1$

	static final String	CMD_WIN_RMDIR				= "rmdir /s /q {0}";				//$NON-NLS-1$
	static final String	CMD_WIN_ENV_VAR				= "echo %{0}%";						//$NON-NLS-1$
	static final String	CMD_WIN_ENV_ALL				= "set";							//$NON-NLS-1$
	/**
	 * {0} is the source and {1} the target, in the same order as in the GNU copy and move
	 * commands.
	 */
	static final String	CMD_WIN_COPY				= "copy /y {0} {1}";				//$NON-NLS-1$
	static final String	CMD_WIN_MOVE				= "move /y {0} {1}";				//$NON-NLS-1$
	/**
	 * Copying nul creates an empty file, the Windows counterpart of touch.
	 */
	static final String	CMD_WIN_CREATE_FILE			= "copy /y nul {0}";				//$NON-NLS-1$
	static final String	CMD_WIN_SET_READ_ONLY		= "attrib +r {0}";					//$NON-NLS-1$
	static final String	CMD_WIN_UNSET_READ_ONLY		= "attrib -r {0}";					//$NON-NLS-1$

	/*
	 * Local shell Linux commands
	 */
	static final String	CMD_GNU_PWD					= "echo $PWD";						//$NON-NLS-1$
	static final String	CMD_GNU_LS					= "ls -la {0}";						//$NON-NLS-1$
	static final String	CMD_GNU_RMDIR				= "rm -rf {0}";						//$NON-NLS-1$
	/**
	 * With {0} = TMPDIR this becomes echo $TMPDIR, and the Windows form with TEMP gives echo
	 * %TEMP%.
	 */
	static final String	CMD_GNU_ENV_VAR				= "echo ${0}";						//$NON-NLS-1$
	static final String	CMD_GNU_ENV_ALL				= "env";							//$NON-NLS-1$
	static final String	CMD_GNU_COPY				= "cp -rp {0} {1}";					//$NON-NLS-1$
	static final String	CMD_GNU_CREATE_FILE			= "touch {0}";						//$NON-NLS-1$
	static final String	CMD_GNU_MOVE				= "mv -f {0} {1}";					//$NON-NLS-1$
	static final String	CMD_GNU_SET_LAST_MODIFIED	= "touch -t {0} {1}";				//$NON-NLS-1$
	static final String	CMD_GNU_SET_READ_ONLY		= "chmod a-w+r {0}";				//$NON-NLS-1$
	static final String	CMD_GNU_UNSET_READ_ONLY		= "chmod a+w {0}";					//$NON-NLS-1$

	/*
	 * Misc.
	 */
	static final String	CMD_ANY_OS_EXIT				= "exit";							//$NON-NLS-1$
}
