/*
 * Stand-in for the constants of the VIX binding, written from what VixVM reads; the values are
 * this stand-in's own. See README.md.
 */
package com.vmware.vix;

/**
 * Error codes, property ids and options of the stand-in VIX host.
 */
public interface VixConstants {
    /** The job succeeded. */
    int VIX_OK = 0;
    /** The operation failed for a reason that no other code names. */
    int VIX_E_FAIL = 1;
    /** The operation was cancelled. */
    int VIX_E_CANCELLED = 2;
    /** The handle was released, is empty or is of the wrong kind. */
    int VIX_E_INVALID_HANDLE = 3;
    /** An argument is out of range or belongs to another VM. */
    int VIX_E_INVALID_ARG = 4;
    /** No object of that name. */
    int VIX_E_NOT_FOUND = 5;
    /** The object exists already. */
    int VIX_E_ALREADY_EXISTS = 6;
    /** No file or directory at that path. */
    int VIX_E_FILE_NOT_FOUND = 7;
    /** The file or directory may not be accessed. */
    int VIX_E_FILE_ACCESS_ERROR = 8;
    /** The VM is not powered on. */
    int VIX_E_VM_NOT_RUNNING = 9;
    /** The program could not be started in the guest. */
    int VIX_E_PROGRAM_NOT_STARTED = 10;
    /** The VM is powered on already. */
    int VIX_E_VM_IS_RUNNING = 11;

    /** The API version asked for at connect. */
    int VIX_API_VERSION = 1;
    /** Any host. */
    int VIX_SERVICEPROVIDER_DEFAULT = 1;
    /** A Workstation host. */
    int VIX_SERVICEPROVIDER_VMWARE_WORKSTATION = 3;
    /** Power on with a window. */
    int VIX_VMPOWEROP_LAUNCH_GUI = 0x200;
    /** Log in to the interactive desktop. */
    int VIX_LOGIN_IN_GUEST_REQUIRE_INTERACTIVE_ENVIRONMENT = 0x8;
    /** Finds the VMs that are powered on. */
    int VIX_FIND_RUNNING_VMS = 1;
    /** The event of a found item. */
    int VIX_EVENTTYPE_FIND_ITEM = 8;
    /** A variable of the guest itself. */
    int VIX_VM_GUEST_VARIABLE = 1;
    /** An environment variable of the guest. */
    int VIX_GUEST_ENVIRONMENT_VARIABLE = 3;
    /** The directory bit of the file flags. */
    int VIX_FILE_ATTRIBUTES_DIRECTORY = 0x1;

    /** No property. */
    int VIX_PROPERTY_NONE = 0;
    /** Property: the result handle of a job. */
    int VIX_PROPERTY_JOB_RESULT_HANDLE = 101;
    /** Property: the string of a read variable. */
    int VIX_PROPERTY_JOB_RESULT_VM_VARIABLE_STRING = 102;
    /** Property: whether a guest file or directory exists. */
    int VIX_PROPERTY_JOB_RESULT_GUEST_OBJECT_EXISTS = 103;
    /** Property: the flags of a guest file. */
    int VIX_PROPERTY_JOB_RESULT_FILE_FLAGS = 104;
    /** Property: the size of a guest file in bytes. */
    int VIX_PROPERTY_JOB_RESULT_FILE_SIZE = 105;
    /** Property: the modification time of a guest file, in seconds since the epoch. */
    int VIX_PROPERTY_JOB_RESULT_FILE_MOD_TIME = 106;
    /** Property: the .vmx path of a found VM. */
    int VIX_PROPERTY_FOUND_ITEM_LOCATION = 107;
    /** Property: the guest's OS name and version. */
    int VIX_PROPERTY_GUEST_OS_VERSION = 108;
    /** Property: the guest folder where the shared folders appear. */
    int VIX_PROPERTY_GUEST_SHAREDFOLDERS_SHARES_PATH = 109;
    /** Property: the display name of a snapshot. */
    int VIX_PROPERTY_SNAPSHOT_DISPLAYNAME = 111;
}
