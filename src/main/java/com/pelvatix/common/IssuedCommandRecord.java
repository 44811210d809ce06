package com.pelvatix.common;

/**
 * A command the server issued, as stored in the client database with its result.
 */
public class IssuedCommandRecord {
    public String commandGuid;
    public RemoteCommand.CommandType commandId;
    public String commandParameter;
    public String errorMessage;
    public Boolean succeeded;
}
