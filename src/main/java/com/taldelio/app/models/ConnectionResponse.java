package com.taldelio.app.models;

/**
 * Reply to a recorded connection start. It holds only the success flag and message.
 */
public class ConnectionResponse extends ApiResponse {
}
