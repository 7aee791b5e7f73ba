package com.dradatro.android.data;

import java.io.Serializable;

/**
 * Holds either email and password (DRADATRO_LOGIN) or an access token (FACEBOOK_LOGIN). Each
 * constructor nulls the fields of the other kind.
 */
public class LoginCredentials implements Serializable 
{
	private static final long serialVersionUID = -6777832822282524149L;
	public final static int DRADATRO_LOGIN = 1;
	public final static int FACEBOOK_LOGIN  = 2;
	
	
	private String fbAccessToken;
	private String email;
	private String password;
	private int loginType;
	
	
	public LoginCredentials( final String email, final String passwd )
	{
		this.email = email;
		this.password = passwd;
		this.fbAccessToken = null;
		this.loginType = DRADATRO_LOGIN;
		
	} // end LoginCredentials()
	
	
	public LoginCredentials( final String token )
	{
		this.fbAccessToken = token;
		this.email = null;
		this.password = null;
		this.loginType = FACEBOOK_LOGIN;
		
	} // end LoginCredentials()
	

	/**
	 * 
	 * @return The email of this dradatro user.
	 */
	public String getEmail() 
	{
		return this.email;
		
	} // end getEmail()


	/**
	 * 
	 * @param email The email of this dradatro user.
	 */
	public void setEmail( final String email )
	{
		this.email = email;
		
	} // end setEmail()


	/**
	 * 
	 * @return The plain text password.
	 */
	public String getPassword() 
	{
		return password;
		
	} // end getPassword()


	/**
	 * 
	 * @param password The plain text password.
	 */
	public void setPassword( final String password )
	{
		this.password = password;
		
	} // end setPassword()


	public String getFbAccessToken() {
		return this.fbAccessToken;
	}

	public void setFbAccessToken( String fbAccessToken ) {
		this.fbAccessToken = fbAccessToken;
	}


	public int getLoginType() 
	{
		return this.loginType;
		
	} // end getLoginType()


	/**
	 * Setters never clear the other kind's fields, so the type and the filled fields can disagree.
	 */
	public void setLoginType( final int loginType )
	{
		this.loginType = loginType;
		
	} // end setLoginType()


	/**
	 * Any type other than DRADATRO_LOGIN, including unknown values, reads as false.
	 */
	public boolean isDradatroLogin()
	{
		return this.loginType == DRADATRO_LOGIN;
		
	} // end isDradatroLogin()

	
	/**
	 * Gives "email/password" for DRADATRO_LOGIN and the token, possibly null, otherwise.
	 */
	@Override
	public String toString() 
	{
		return this.loginType == DRADATRO_LOGIN ? this.email + "/" + this.password : this.fbAccessToken;
		
	} // end toString()
	

} // end class
