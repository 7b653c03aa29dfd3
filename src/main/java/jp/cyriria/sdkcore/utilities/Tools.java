package jp.cyriria.sdkcore.utilities;

public class Tools {
    /**
     * Returns the file name without its extension, the name its res/raw resource has. For
     * example, "chime.mp3" gives "chime"; a name without a dot is returned unchanged.
     */
    public static String getPreffix(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }
}
