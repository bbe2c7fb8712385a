/*
 * Runs a command string and returns its text output, or throws CommandException.
 */
package com.dornevia.whitebox.core.whitebox;

public interface IExecutor {
    String executeCommand(String command) throws CommandException;

    String executeCommand(String command, int memory)
            throws CommandException;
}
