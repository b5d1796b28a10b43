package kd.fi.gl.notice;

public class NoticeUtils {

    private NoticeUtils() {
    }

    /**
     * The length of the text with each Chinese character counted twice.
     */
    public static int getChineseStrLen(String text) {
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            length += Character.UnicodeScript.of(text.charAt(i)) == Character.UnicodeScript.HAN ? 2 : 1;
        }
        return length;
    }
}
