package com.lorvivel.command;

import com.lorvivel.core.ApiConfig;

/**
 * The 003 name of the request URLs: baseUrl (the API) and loggingUrl (the input API for uploads)
 * are ApiConfig's, kept in step with the environment setting.
 */
public class Endpoints extends ApiConfig {
}
