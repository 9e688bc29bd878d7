package com.lorvivel.android.utils;

import com.lorvivel.command.LogTableHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Records one API request line in the log table under tag "API" with category DEFAULT.
 */
public final class ApiRequestLogTask implements Runnable {
    final Logger logger;
    final int method;
    final String requestName;
    final boolean success;

    /**
     * Every task built here has method 1 (POST) and success true.
     */
    public ApiRequestLogTask(Logger logger, String str) {
        this.logger = logger;
        this.method = 1;
        this.requestName = str;
        this.success = true;
    }

    public final void run() {
        String str = "";
        // Codes 0 to 3 map to GET, POST, PUT and DELETE. Any other code leaves the method empty,
        // giving "name()----Success".
        switch (this.method) {
            case 0:
                str = "GET";
                break;
            case 1:
                str = "POST";
                break;
            case 2:
                str = "PUT";
                break;
            case 3:
                str = "DELETE";
                break;
        }
        str = this.requestName + "(" + str + ")----" + (this.success ? "Success" : "Failure");
        // The line holds local formatted time, then epoch seconds, then for example
        // "login(POST)----Success".
        String line = new StringBuilder("ApiRequest, ")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()))
                .append(", ")
                .append(String.valueOf(System.currentTimeMillis() / 1000))
                .append(", ")
                .append(str)
                .toString();
        LogTableHandler.getInstance();
        LogTableHandler.log(this.logger.context, Logger.Category.DEFAULT, "API", line);
    }
}
