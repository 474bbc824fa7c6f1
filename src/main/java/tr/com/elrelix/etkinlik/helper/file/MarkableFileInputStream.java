/*
 * Adds mark and reset to a file stream by saving and restoring the file channel's position, which
 * the channel shares with the wrapped stream.
 */
package tr.com.elrelix.etkinlik.helper.file;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Special File input stream for marking and resetting capability
 */
public class MarkableFileInputStream extends FilterInputStream {

	private FileChannel fc;

	/**
	 * -1 means no mark is set, and reset refuses to run in that state.
	 */
	private long mark = -1;
	
	public MarkableFileInputStream(FileInputStream in)
	{
		super(in);
		fc = in.getChannel();
	}

	@Override
	public synchronized void mark(int readlimit)
	{
		try
		{
			mark = fc.position();
		}
		catch (IOException ex)
		{
			mark = -1;
		}
	}

	@Override
	public synchronized void reset() throws IOException
	{
		if (mark == -1)
		{
			throw new IOException("not marked");
		}
		
		fc.position(mark);
	}

	@Override
	public boolean markSupported()
	{
		return true;
	}
}
