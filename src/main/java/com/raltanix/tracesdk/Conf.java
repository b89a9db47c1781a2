/*
 * Holds the SDK settings: the Env values can be changed at run time, and the API server starts
 * from App's fixed constant.
 */
package com.raltanix.tracesdk;

public class Conf {

    public static class Env {
        public static boolean LOG_ON = true;

        /** Server that DefaultRESTClient.create() sends to */
        public static String API_SERVER = App.API_SERVER;
    }

    public final class App {
        /** 服务器API */
        public static final String API_SERVER = "https://tracking.example/";

        /** TraceAgent版本号 */
        public static final int VERSION = 1;
    }

}
