/*
 * Runs a command on a new thread per call, waits for the process and logs its exit code, or logs
 * the exception if it can't start or the wait is interrupted.
 */
package com.dortetec.swaw.util;

public class ShellExecutor {

    private static final ShellExecutor instance = new ShellExecutor();

    public static ShellExecutor getInstance() {
        return instance;
    }

    public void execute(final String command) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // exec(String) splits the command on whitespace and runs it without a shell.
                    int exit = Runtime.getRuntime().exec(command).waitFor();
                    DebugLog.debug(command + " exited " + exit);
                } catch (Exception e) {
                    DebugLog.error(command + " failed: " + e);
                }
            }
        }).start();
    }
}
