/*
 * Holds a user's profile as mutable fields with getters and setters and no checks on the values.
 * Field initialisers and the constructor give a new profile its defaults, so a User can be used
 * right away. The server id, the names and the country are filled in later; until then they read
 * as -1 or null.
 */
package com.dradatro.android.data;

import com.dradatro.util.ComputationUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Profile of a user. A new User has no id (-1) and no names yet, and the same defaults that
 * GlobalSettings reads for a user without stored data: male, 75 kg, 1.80 m, born Jan. 1, 1980.
 */
public class User implements Serializable 
{
	private static final long serialVersionUID = -4390126853215573718L;
	
	/**
	 * -1 marks a user not yet known to the server, so check for it before relying on the id.
	 */
	private long id = -1;					// Server id of the user, -1 if not known
	/**
	 * firstName, lastName and countryCode stay null until they are set, so callers must handle
	 * null.
	 */
	private String firstName;
	private String lastName;
	private String gender = ComputationUtil.GENDER_MALE_STRING;	// "M" or "F"
	private float weight = ComputationUtil.DEFAULT_SPORTSMAN_WEIGHT;	// kg
	/**
	 * In meters, not centimeters: 1.80 here stands for 180 cm, and setHeight expects the same
	 * unit, e.g. 1.75.
	 */
	private float height = 1.80f;			// m
	private Date birthday;
	private String countryCode;				// ISO country code, e.g. "AT"
	
	public User()
	{
		// Noon in the device's time zone, so getYear(), getMonth() and getDate() give
		// Jan. 1, 1980 and the UTC date is the same day.
		this.birthday = new GregorianCalendar(1980, Calendar.JANUARY, 1, 12, 0).getTime();
		
	} // end User()

	
	/**
	 * 
	 * @return The server id of this user, -1 if not known
	 */
	public long getId()
	{
		return this.id;
		
	} // end getId()

	
	/**
	 * 
	 * @param id The server id of this user
	 */
	public void setId( final long id )
	{
		this.id = id;
		
	} // end setId()

	
	public String getFirstName()
	{
		return this.firstName;
		
	} // end getFirstName()

	
	public void setFirstName( final String firstName )
	{
		this.firstName = firstName;
		
	} // end setFirstName()

	
	public String getLastName()
	{
		return this.lastName;
		
	} // end getLastName()

	
	public void setLastName( final String lastName )
	{
		this.lastName = lastName;
		
	} // end setLastName()

	
	/**
	 * 
	 * @return "M" for male or "F" for female
	 */
	public String getGender()
	{
		return this.gender;
		
	} // end getGender()

	
	/**
	 * 
	 * @param gender "M" for male or "F" for female
	 */
	public void setGender( final String gender )
	{
		// Any string is stored as given; only "M" and "F" are the values the getter documents.
		this.gender = gender;
		
	} // end setGender()

	
	/**
	 * 
	 * @return The weight in kg
	 */
	public float getWeight()
	{
		return this.weight;
		
	} // end getWeight()

	
	/**
	 * 
	 * @param weight The weight in kg
	 */
	public void setWeight( final float weight )
	{
		this.weight = weight;
		
	} // end setWeight()

	
	/**
	 * 
	 * @return The height in meters
	 */
	public float getHeight()
	{
		return this.height;
		
	} // end getHeight()

	
	/**
	 * 
	 * @param height The height in meters
	 */
	public void setHeight( final float height )
	{
		this.height = height;
		
	} // end setHeight()

	
	public Date getBirthday()
	{
		// Returns the stored Date object itself, so changing that object changes this profile's
		// birthday too.
		return this.birthday;
		
	} // end getBirthday()

	
	public void setBirthday( final Date birthday )
	{
		// The given Date is stored as is; null is accepted.
		this.birthday = birthday;
		
	} // end setBirthday()

	
	/**
	 * 
	 * @return The ISO country code, e.g. "AT", or null
	 */
	public String getCountryCode()
	{
		return this.countryCode;
		
	} // end getCountryCode()

	
	/**
	 * 
	 * @param countryCode The ISO country code, e.g. "AT"
	 */
	public void setCountryCode( final String countryCode )
	{
		this.countryCode = countryCode;
		
	} // end setCountryCode()

} // end class
