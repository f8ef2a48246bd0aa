package com.mitetix.admixerssp.common.command;

import android.content.Context;

import com.mitetix.admixerssp.common.core.AdResponse;
import com.mitetix.admixerssp.support.CommandCallback;
import com.mitetix.admixerssp.support.HttpRequestCommand;

/**
 * The older name of {@link HttpRequestCommand}, used by the core loaders: the same request, with
 * the reply handed on as a common.core.AdResponse (statusCode 0 means success).
 */
public class HttpCommand extends HttpRequestCommand {

    public HttpCommand(Context context, CommandCallback listener) {
        super(context, listener);
    }

    @Override
    protected Object toData(com.mitetix.admixerssp.support.AdResponse response) {
        AdResponse data = new AdResponse();
        data.setStatusCode(response.errorCode);
        data.setErrorMsg(response.errorMsg);
        data.setBody(response.body);
        return data;
    }
}
