package com.pelvatix.common;

/**
 * A hotspot directory of an ISP, as assigned by the server's configuration.
 */
public class DirectoryEntry {
    public int sysId;
    public String name;
    public String ispId;
    public String directoryPath;
    public String credentialSet;
    public int maxSequenceId;
    public String ispUserId;
    public String ispPassword;
    public boolean wifiDirectory;
}
