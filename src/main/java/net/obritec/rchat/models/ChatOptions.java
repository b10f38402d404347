package net.obritec.rchat.models;

/**
 * The options selected by the user to use when searching for a match partner.
 * 
 *         TODO Add more options.
 */
public class ChatOptions {
    /**
     * Fields without the seeking prefix describe the user, and seeking fields describe the wanted
     * partner.
     */
    public int female = 0;
    public int country = 0;

    public int seekingFemale = 0;
    public int seekingCountry = 0;
}
