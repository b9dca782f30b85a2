/*
 * Receives the Response of an asynchronous call through execute.
 */
package com.dranenex.rpc.call.client;

/**
 * 异步调用
 */

public class AsyncCallback {

    private final int id =1;

    public void execute(Response response){

    }


}
