package com.pelvatix.common;

/**
 * The rank of a connection type in the smart-connect order; rank 0 is tried first.
 */
public class ConnectionRanking {
    public int connectionType;
    public int rank;

    public ConnectionRanking(int connectionType, int rank) {
        this.connectionType = connectionType;
        this.rank = rank;
    }
}
