package caspian.Droid;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Scanner;

public class LocalPakLocationReader
{
	private String pakFileLocation;

	public String getPakFileLocation()
	{
		return pakFileLocation;
	}
	
	/**
	 * Stores the file's first line as the pak location. Returns false when the file is missing, or
	 * when close fails and nothing was read; an empty file still returns true with "".
	 */
	public Boolean LoadFile(String filename)
	{
		// Cleared first so a failed call never leaves an earlier file's location.
		pakFileLocation = "";
		FileInputStream fstream;
		try
		{
			fstream = new FileInputStream(filename);
		}
		catch (FileNotFoundException e)
		{
			// File doesnt exist
			return false;
		}
		// Use a Scanner to read the first line of the file
		Scanner scanner = new Scanner(fstream);
		try
		{
			  if (scanner.hasNextLine())
			  {
				  pakFileLocation = scanner.nextLine();
			  }
		}
		finally
		{
		  scanner.close();
		}
		
		try
		{
			fstream.close();
		}
		catch (IOException e)
		{
			// if pakFileLocation is still empty then nothing was read from the file
			// if not, then it will have the right string in so return true
			if(pakFileLocation == "")
			{
				return false;
			}
		}
		return true;
	}
}
