/*
 * Reads big-endian binary values and byte lines from an in-memory buffer held in a
 * DataInputStream. The stream constructor first copies the whole stream into a byte array and
 * closes it. Every read method swallows failures and returns false, 0 or null, so callers tell the
 * end of the data apart from a real zero by checking available().
 */
package mlib2.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DataReader
{
	private DataInputStream input;
	
	public DataReader(byte[] buffer)
	{
		this.input = new DataInputStream(new ByteArrayInputStream(buffer));
	}

	public DataReader(InputStream stream)
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int b = 0;
		try
		{
			// Copies one byte at a time until read() returns -1.
			while ((b = stream.read()) >= 0)
			{
				buffer.write(b);
			}		
			this.input = new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()));
			buffer.close();
			stream.close();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
	}

	public final int available()
	{
		try
		{
			return this.input.available();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		return 0;
	}

	public final boolean readBoolean()
	{
		try
		{
			return this.input.readBoolean();
		}
		catch (Throwable ex)
		{
			return false;
		}
	}

	public final int readUnsignedByte()
	{
		try
		{
			return this.input.readUnsignedByte();
		}
		catch (Throwable ex)
		{
			return 0;
		}
	}

	public final short readShort()
	{
		try
		{
			return this.input.readShort();
		}
		catch (Throwable ex)
		{
			return 0;
		}
	}

	public final int readInt()
	{
		try
		{
			return this.input.readInt();
		}
		catch (Throwable ex)
		{
			return 0;
		}
	}
	
    public final String readUtf()
    {
        try
        {
            return this.input.readUTF();
        }
        catch (Throwable ex)
        {
            return null;
        }
    }

	// Reads bytes up to and including a line feed; tabs and line breaks are dropped.
	public final String readLine()
	{
		// Returns null only when no bytes remain. A trailing line feed therefore ends the data
		// without producing an empty final line.
		if (this.available() < 1) return null;
		StringBuffer line = new StringBuffer();
		char c;
		do
		{
			// Each byte becomes one char from 0 to 255, so multi-byte characters are not decoded.
			// For example, the bytes "ab\r\ncd" give "ab" and then "cd".
			c = (char) this.readUnsignedByte();
			switch (c)
			{
			case '\t':
			case '\n':
			case '\r':
				break;
			default:
				line.append(c);
			}
			if (c == '\n') 
				break;
		}
		while (this.available() >= 1);
		return line.toString();
	}
	
}
