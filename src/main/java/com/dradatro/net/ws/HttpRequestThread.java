/*
 * Runs queued HTTP tasks on one background worker thread that all callers share. push appends to a
 * static vector and then wakes the worker, or starts it if none is running. The worker takes the
 * head task, wraps its callback and hands it to the matching Http call, then loops. Setting the
 * abort flag clears the queue and ends the loop, and WebService is told once the worker finishes.
 */
package com.dradatro.net.ws;

import com.dradatro.net.Http;
import com.dradatro.net.HttpCallback;

import java.util.Hashtable;
import java.util.Vector;

public class HttpRequestThread
{
	// lock object
	private static Object mThreadSync = new Object();
	private static Vector<HttpRequestTask> tasks = new Vector<HttpRequestTask>();
	private static boolean isStarted = false;
	/**
	 * The worker reads this without a lock, and the run loop resets it to false each time a worker
	 * starts.
	 */
	private static boolean mAbortThread = false;
	
	public static void setAbortThread(boolean abort){
		mAbortThread = abort;
		if(mAbortThread)
			tasks.removeAllElements();
		// an idle worker wakes to see the flag
		synchronized (mThreadSync) {
			mThreadSync.notify();
		}
	}

	public static void push(final HttpRequestTask task)
	{
		tasks.add(task);
		onNewTaskPushed();
	}
	
	public static void push(Vector<HttpRequestTask> task)
	{
		tasks.addAll(task);
		onNewTaskPushed();
	}
	
	/**
	 * Synchronized on the class, so two concurrent pushes cannot both see isStarted as false.
	 */
	private static synchronized void onNewTaskPushed() {
		if (!isStarted) {
			startThread();
		} else {
			synchronized (mThreadSync) {
				mThreadSync.notify();
			}
		}
	}
	
	private static Thread mThread;
	private static void startThread()
	{
		isStarted = true;
		mThread = new Thread()
		{
			public void run()
			{
				mAbortThread = false;
				while (!mAbortThread)
				{
					if (tasks.isEmpty())
					{
						synchronized (mThreadSync)
						{
							try
							{
								// a task pushed since the check above is not waited past
								while (tasks.isEmpty() && !mAbortThread)
									mThreadSync.wait();
							}
							catch (InterruptedException e)
							{

							}
						}
					}
					// skip the next task once an abort was requested
					if(!mAbortThread && !tasks.isEmpty()){
						// Tasks are taken from the head, so they are handed on in the order they
						// were pushed.
						HttpRequestTask task = tasks.firstElement();
						tasks.remove(task);
						handleNextTask(task);
					}
				}
				isStarted = false;
				WebService.onHttpThreadAbortCompleted();
			}
		};
		mThread.start();
	}

	private static void handleNextTask(final HttpRequestTask task)
	{
		// The wrapper passes both outcomes on to the caller's callback when one is set. Only on
		// success does it start the chained nextTask, which it calls directly instead of queueing.
		task.innerCallback = new HttpCallback()
		{
			@Override
			public void onError(int httpStatus, Exception e, String response, Hashtable<String, String> headers)
			{
				if (task.callback != null)
					task.callback.onError(httpStatus, e, response,headers);
			}

			@Override
			public void onSuccess(int httpStatus, String response, Hashtable<String, String> headers)
			{
				if (task.callback != null)
					task.callback.onSuccess(httpStatus, response, headers);
				if (task.nextTask != null)
					handleNextTask(task.nextTask);
			}
		};
		processTask(task);
	}

	private static void processTask(final HttpRequestTask task)
	{
		// Multipart tasks are checked first because they also carry METHOD_POST; any method other
		// than POST is sent as GET.
		if (task instanceof MultipartHttpRequestTask)
		{
			MultipartHttpRequestTask multipartTask = (MultipartHttpRequestTask) task;
			Http.postAsyncMultipart(multipartTask.url, multipartTask.file, multipartTask.headers, multipartTask.body, multipartTask.innerCallback);
		}
		else
		{
			if (task.method.equals(HttpRequestTask.METHOD_POST))
			{
				Http.postAsync(task.url, task.headers, task.body, task.innerCallback);
			}
			else
			{
				Http.getAsync(task.url, task.headers, task.innerCallback);
			}
		}
	}
}
