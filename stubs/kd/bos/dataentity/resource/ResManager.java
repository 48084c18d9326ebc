/*
 * Stand-in for the host platform: localized texts. It returns the given text as it is.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
