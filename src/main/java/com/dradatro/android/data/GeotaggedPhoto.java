/*
 * Holds the record of one session photo as plain fields, set once by the constructor and read
 * through getters. Only the uploaded flag can change later, through setUploaded, so the same
 * object can be marked as sent. The class is Serializable, and its GpsCoordinate is too, so a
 * photo can be written out together with its location.
 */
package com.dradatro.android.data;

import java.io.Serializable;

/**
 * A photo taken during a session: the saved JPEG file and its size, an optional note, where it
 * was taken, and how far into the session (run time and distance).
 */
public class GeotaggedPhoto implements Serializable 
{
	/**
	 * Keep this fixed across compatible field changes, or stored instances fail to deserialize.
	 */
	private static final long serialVersionUID = 7719486215040263147L;
	
	/**
	 * A long, because milliseconds since 1970 are far beyond the int maximum of 2,147,483,647.
	 */
	private long id;						// Identifier of the photo (its creation time in ms)
	private int width;						// Width of the saved image in pixels
	private int height;						// Height of the saved image in pixels
	/**
	 * An int holds at most 2,147,483,647 bytes, about 2 GB.
	 */
	private int fileSize;					// Size of the saved file in bytes
	private String fileName;				// Full path and name of the saved file
	private String note;					// Note of the user, or null
	private long timestamp;					// When the photo was taken, ms after Jan. 1, 1970
	/**
	 * As an int of ms this covers at most 2,147,483,647 ms, about 24.8 days of run time.
	 */
	private int duration;					// Run time of the session at that moment in ms
	private int distance;					// Distance of the session at that moment in m
	private boolean uploaded;				// Whether the photo has been sent to the server
	private GpsCoordinate location;			// Where the photo was taken, or null
	
	/**
	 * 
	 * @param id identifier of the photo (its creation time in ms)
	 * @param width width of the saved image in pixels
	 * @param height height of the saved image in pixels
	 * @param fileSize size of the saved file in bytes
	 * @param fileName full path and name of the saved file
	 * @param note note of the user, or null
	 * @param timestamp when the photo was taken, ms after Jan. 1, 1970
	 * @param duration run time of the session at that moment in ms
	 * @param distance distance of the session at that moment in m
	 * @param uploaded whether the photo has been sent to the server
	 * @param location where the photo was taken, or null
	 */
	public GeotaggedPhoto( final long id, final int width, final int height, final int fileSize,
						   final String fileName, final String note, final long timestamp,
						   final int duration, final int distance, final boolean uploaded,
						   final GpsCoordinate location )
	{
		// Every value is stored as given, without checks; width, height and fileSize are not read
		// from the file here, so they are only as right as the caller's numbers.
		this.id = id;
		this.width = width;
		this.height = height;
		this.fileSize = fileSize;
		this.fileName = fileName;
		this.note = note;
		this.timestamp = timestamp;
		this.duration = duration;
		this.distance = distance;
		this.uploaded = uploaded;
		// The GpsCoordinate is kept by reference, and it has setters, so changing that object
		// afterwards also moves this photo's location.
		this.location = location;
		
	} // end GeotaggedPhoto()

	
	/**
	 * 
	 * @return The width of the saved image in pixels
	 */
	public int getWidth()
	{
		return this.width;
		
	} // end getWidth()

	
	/**
	 * 
	 * @return The height of the saved image in pixels
	 */
	public int getHeight()
	{
		return this.height;
		
	} // end getHeight()

	
	/**
	 * 
	 * @return The size of the saved file in bytes
	 */
	public int getFileSize()
	{
		return this.fileSize;
		
	} // end getFileSize()

	
	/**
	 * 
	 * @return The full path and name of the saved file
	 */
	public String getFileName()
	{
		return this.fileName;
		
	} // end getFileName()

	
	/**
	 * 
	 * @return The note of the user, or null
	 */
	public String getNote()
	{
		return this.note;
		
	} // end getNote()

	
	/**
	 * 
	 * @return When the photo was taken, in milliseconds after Jan. 1, 1970 midnight
	 */
	public long getTimestamp()
	{
		return this.timestamp;
		
	} // end getTimestamp()

	
	/**
	 * 
	 * @return The run time of the session when the photo was taken, in ms
	 */
	public int getDuration()
	{
		return this.duration;
		
	} // end getDuration()

	
	/**
	 * 
	 * @return The distance of the session when the photo was taken, in m
	 */
	public int getDistance()
	{
		return this.distance;
		
	} // end getDistance()

	
	/**
	 * 
	 * @return Where the photo was taken, or null if that is not known
	 */
	public GpsCoordinate getLocation()
	{
		// May be null, so callers must check before reading coordinates; the object returned is
		// the same one passed to the constructor.
		return this.location;
		
	} // end getLocation()

	
	/**
	 * 
	 * @return Whether the photo has been sent to the server
	 */
	public boolean isUploaded()
	{
		return this.uploaded;
		
	} // end isUploaded()

	
	/**
	 * 
	 * @param uploaded Whether the photo has been sent to the server
	 */
	public void setUploaded( final boolean uploaded )
	{
		// The only field that can change after construction; nothing else about the photo can be
		// edited through this class.
		this.uploaded = uploaded;
		
	} // end setUploaded()

} // end class
