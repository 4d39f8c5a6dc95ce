package com.taldelio.app.models;

/**
 * Reply to a registration. It has the same keys as a login reply; token and user may be absent,
 * and the server answers 201 when the account was created.
 */
public class RegisterResponse extends LoginResponse {
}
