package com.vmware.vixapi.events;

/**
 * Represents output given a terminal command.
 *
 */
public class VixOutputEvent {

    /**
     * The command that has been run.
     */
    private String command;

    /**
     * The output produced by the command.
     */
    private String output;
    /**
     * The (optional) working directory (PWD).
     */
    private String pwd;
    /**
     * Whether this event's output data is a new command request or a cached one.
     */
    private boolean cached;
    /**
     * Whether this event has been produced from a finished command or not.
     */
    private boolean commandFinished;

    /**
     * All fields are set only here. cached and commandFinished are independent flags.
     * VixOutputHandler passes on output only from events with commandFinished set. pwd is
     * optional.
     */
    public VixOutputEvent(String command, String output,
            String pwd, boolean cached, boolean commandFinished) {
        this.command = command;
        this.output = output;
        this.pwd = pwd;
        this.cached = cached;
        this.commandFinished = commandFinished;
    }

    /**
     * @return the command
     */
    public String getCommand() {
        return command;
    }

    /**
     * @return the output
     */
    public String getOutput() {
        return output;
    }

    /**
     * @return the pwd
     */
    public String getPwd() {
        return pwd;
    }

    /**
     * @return the cached
     */
    public boolean isCached() {
        return cached;
    }

    /**
     * @return the commandFinished
     */
    public boolean isCommandFinished() {
        return commandFinished;
    }
}
