/*
 * Holds process-wide settings as mutable static fields that other classes read directly;
 * chooseConnection overwrites the page and upload addresses for one of three deployment targets,
 * so it must run before anything reads them.
 */
package com.vellanex.tuan;

public class AppConfig {
    /**
     * 系统日志是否打印
     */
    public static boolean isLog;

    /**
     * webView 加载的地址
     */
    public static String URL_WEB_CONNECT = "";

    /**
     * 图片上传的地址
     */
    public static String URL_UPLOAD_IMG = "";

    /**
     * 选择连接地址
     *
     * @param way 1本地；2预上；3正式
     */
    public static void chooseConnection(int way) {
        // Case 1 sets only the page address and leaves URL_UPLOAD_IMG as it was; any value other
        // than 1, 2 or 3 matches no case and leaves both fields unchanged.
        switch (way) {
            case 1:
                URL_WEB_CONNECT = "http://192.168.31.155:3008/";
                break;
            case 2:
                URL_WEB_CONNECT = "https://preview.example";
                URL_UPLOAD_IMG = "https://preview.example/api/io/image/add-without-logging";
                break;
            case 3:
                URL_WEB_CONNECT = "https://prod.example";
                URL_UPLOAD_IMG = "https://prod.example/api/io/image/add-without-logging";
                break;
        }
    }
}
