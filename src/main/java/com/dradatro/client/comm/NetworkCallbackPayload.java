/*
 * Carries one background network request and its outcome between the caller, NetworkAsyncTask and
 * the listener. The constructor fills the request side; the task reads serviceId to pick a handler
 * and reads params and dradatroApp, then writes a result or an exception into this same object
 * before giving it to the listener's update method.
 */
package com.dradatro.client.comm;

import android.os.Bundle;

import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.android.service.NetworkServiceListener;
import com.dradatro.client.comm.exception.DradatroException;

/**
 * Holds parameter values of an asynchronous NetworkService call.
 *
 */
public class NetworkCallbackPayload
{
    /**
     * Selects the handler in NetworkAsyncTask.doInBackground.
     */
    private int      serviceId;
    private NetworkServiceListener  listener;
    private Bundle   params;
    /**
     * A User for login and registration, an Integer for uploads and profile updates; stays null
     * after a failure.
     */
    private Object   result;
    /**
     * Set only when the request failed.
     */
    private DradatroException exception;
    /**
     * Supplies the current GPS trace for session uploads.
     */
    private DradatroApplication dradatroApp;
    
    public NetworkCallbackPayload(int serviceId, NetworkServiceListener listener, Bundle params, DradatroApplication dradatroApp)
    {
        this.serviceId = serviceId;
        this.listener = listener;
        this.params = params;
        this.dradatroApp = dradatroApp;
    }
    
    public int getServiceId()
    {
    	return serviceId;
    }
    
    public void setServiceId(int serviceId)
    {
    	this.serviceId = serviceId;
    }
    
    public NetworkServiceListener getListener()
    {
        return listener;
    }
    
    public void setListener(NetworkServiceListener listener)
    {
        this.listener = listener;
    }
    
    public Bundle getParams()
    {
        return params;
    }
    
    public void setParams(Bundle params)
    {
        this.params = params;
    }
    
    public Object getResult()
    {
        return result;
    }
    
    public void setResult(Object result)
    {
        this.result = result;
    }
    
    public DradatroException getException()
    {
        return exception;
    }
    
    public void setException(DradatroException exception)
    {
        this.exception = exception;
    }
    
    public void setDradatroApp(DradatroApplication app) {
    	this.dradatroApp = app;
    }
    
    public DradatroApplication getDradatroApp() {
    	return dradatroApp;
    }
}
