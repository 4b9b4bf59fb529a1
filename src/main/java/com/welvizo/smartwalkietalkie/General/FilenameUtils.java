package com.welvizo.smartwalkietalkie.General;

/**
 * Utilities for cases where only the filename ({@code filename.ext}) is required, not the full path.
 *
 * <p>The functions are null safe, returning null in the case of a null input.
 */
public class FilenameUtils {

    /**
     * The Unix separator character.
     */
    private static final char UNIX_SEPARATOR = '/';
    /**
     * The Windows separator character.
     */
    private static final char WINDOWS_SEPARATOR = '\\';

    /**
     * 파일명을 가져온다.
     *
     * @param filename
     * @return
     */
    public static String getName(String filename) {
        if (filename == null) {
            return null;
        }
        // -1 when there is no separator, so substring(0) keeps the whole name.
        int index = indexOfLastSeparator(filename);
        // For "a/b\c.txt" this returns "c.txt"; a trailing separator yields an empty string.
        return filename.substring(index + 1);
    }

    /**
     * Returns the index of the last directory separator character.
     *
     * @param filename
     * @return
     */
    public static int indexOfLastSeparator(String filename) {
        if(filename == null) {
            return -1;
        }

        int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
        int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);

        // Whichever separator comes last wins, so Unix, Windows and mixed paths all work.
        return Math.max(lastUnixPos, lastWindowsPos);
    }

}
