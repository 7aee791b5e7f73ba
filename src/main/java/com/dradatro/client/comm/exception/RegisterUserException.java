/*
 * Registration failure exception whose USER_ALREADY_EXISTS code is passed on with a message id and
 * a cause.
 */
package com.dradatro.client.comm.exception;

public class RegisterUserException extends DradatroException{

	public static final int USER_ALREADY_EXISTS = 1;


	public RegisterUserException(int errorCode, int errorMsgId, Throwable throwable){
		super(errorCode, errorMsgId, throwable);
	}
}
