package com.garravel.spinthebottle.api.responses.base;

/**
 * Every answer of the game server: error is "" on success, an error code otherwise.
 */
public class BaseResponse<T> {
    public String error;
    public T result;
}
