package com.vmware.vixapi.events;

/**
 * This class contains methods to wait for output given on a command
 * without a return code, i.e. pure shell output.
 *
 */

public class VixOutputHandler implements VixOutputListener {

    /**
     * Whether terminal output is ready to be read or not.
     */
    protected boolean terminalOutputReady = false;
    /**
     * The latest terminal output we've received.
     */
    protected String terminalOutput = "";
    /**
     * Blocks until the output of a finished command is available.
     *
     * @return the latest terminal output
     */
    public synchronized String getOutput() {
        // The flag is rechecked after every wakeup, because notifyAll wakes every waiting reader.
        // An interrupt does not end the wait.
        while (true) {
            if (terminalOutputReady) {
                break;
            }
            try {
                wait();
            } catch (InterruptedException ie) {
            }
        }
        // Clearing the flag consumes the output, so only one reader gets it. The next call blocks
        // until another finished command arrives.
        terminalOutputReady = false;
    	return terminalOutput;
}

    /*
     * (non-Javadoc)
     * @see com.vmware.vixapi.events.VixOutputListener#outputReady(com.vmware.vixapi.events.VixOutputEvent)
     */
    @Override
    public synchronized void outputReady(VixOutputEvent event)
    {
        // Wake up readers waiting for the output of a finished command.
        if (event.isCommandFinished())
        {
            // Output arriving before it is read replaces the earlier one. Unfinished events are
            // ignored.
            terminalOutput = event.getOutput();
            terminalOutputReady = true;
            notifyAll();
        }
    }
}
