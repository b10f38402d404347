package net.obritec.rchat.rchat;

/**
 * This enumeration represents the possible statuses of attempts to find a
 * matching peer to chat with.
 * 
 *         TODO Perhaps convert it to a class in which we can store more
 *         information about the status itself like, status time stamp;
 *         exception messages, etc..
 */
public enum FindMatchStatus {
    /**
     * New statuses belong at the end so existing ordinal values stay the same.
     */
    NOT_SEARCHING, SEARCHING, NO_MATCH_FOUND, MATCH_FOUND
}
