/*
 * Holds the localized text for the VIX layer's user-facing messages as public static strings.
 * Loading the class runs the Eclipse NLS initializer, which reads the properties bundle named by
 * BUNDLE_NAME and assigns each entry to the field whose name equals its key, so callers simply
 * read a field such as Messages.VixVM_vm_not_found.
 */
package com.vmware.vixapi;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name resolved against the classpath, so the entries come from
     * com/vmware/vixapi/Messages.properties or a locale-specific variant beside it; moving or
     * renaming the class or its package requires updating this string to match.
     */
    private static final String BUNDLE_NAME = "com.vmware.vixapi.Messages"; //$NON-NLS-1$

    /**
     * Each field is filled by reflection when the class loads, so it must stay public static and
     * non-final, and its name must match a bundle key exactly, including case; adding a message
     * means adding both a field here and a key in the bundle.
     */
    public static String VixVM_app_launch_announcement;
    public static String VixVM_folder_sharing_announcement;
    public static String VixVM_guest_file_nonexistent;
    public static String VixVM_guest_firewall_disable;
    public static String VixVM_guest_shell_nonexistent;
    public static String VixVM_guest_type_indeterminate;
    public static String VixVM_HGFS_enable_failed;
    public static String VixVM_invalid_pwr_state;
    public static String VixVM_no_snapshots;
    public static String VixVM_portscan_announcement;
    public static String VixVM_prelaunch_script_announcement;
    public static String VixVM_prelaunch_script_error;
    public static String VixVM_scripts_unsupported_guest;
    public static String VixVM_share_access_denied;
    public static String VixVM_share_access_verification_announcement;
    public static String VixVM_share_add_failed;
    public static String VixVM_share_mapping_announcement;
    public static String VixVM_snapshot_reversion_announcement;
    public static String VixVM_snapshot_reversion_failed;
    public static String VixVM_unacceptable_stage;
    public static String VixVM_unexpected_callback;
    public static String VixVM_unsupported_guest;
    public static String VixVM_unsupported_guest_HGFS_req;
    public static String VixVM_auth_failed;
    public static String VixVM_connector_unspecified;
    public static String VixVM_console_user_login_waiting;
    public static String VixVM_guest_IP_unretrievable;
    public static String VixVM_guest_loopback_IP_only;
    public static String VixVM_invalid_guest_IP;
    public static String VixVM_proc_id_announcement;
    public static String VixVM_src_locator_creation_announcement;
    public static String VixVM_tools_unavailable;
    public static String VixVM_vix_init_announcement;
    public static String VixVM_vix_init_failed;
    public static String VixVM_vm_boot_announcement;
    public static String VixVM_vm_boot_failed;
    public static String VixVM_vm_booting_status;
    public static String VixVM_vm_loc_unspecified;
    public static String VixVM_vm_not_found;
    public static String VixVM_vm_open_announcement;
    public static String VixVM_vm_open_failed;
    public static String VixVM_vm_open_failed_reason_unknown;
    public static String VixVM_vm_unreachable;
    public static String VixVM_vm_unreachable_via_net;
    public static String VixVM_foundry_init_failed;
    public static String VixVM_error_create_directory;
    public static String VixVM_error_get_file_info_in_guest;
    public static String VixVM_error_delete_file;
    public static String VixVM_error_download_guest_to_host;
    public static String VixVM_error_rename_file;
    public static String VixVM_error_run_script;
    public static String VixVM_error_upload_host_to_guest;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private so the class serves only as a holder of static message fields and is never
     * instantiated.
     */
    private Messages() {
    }
}
