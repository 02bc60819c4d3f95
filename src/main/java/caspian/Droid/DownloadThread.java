package caspian.Droid;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads a journey's pak and reports through PakFileDownloader.activityHandler. Sizes and
 * progress are in kilobytes. The pak is written to a ".part" file that becomes destinationFile
 * only once it is complete, so a download that did not finish leaves no pak to launch.
 */
public class DownloadThread extends Thread
{
	// Progress is reported each time this many more kilobytes have arrived
	private static final int PROGRESS_STEP_KB = 64;

	private PakFileDownloader parentActivity;
	private String downloadURL;
	private String destinationFile;

	public DownloadThread(PakFileDownloader parentActivity, String downloadURL, String destinationFile)
	{
		this.parentActivity = parentActivity;
		this.downloadURL = downloadURL;
		this.destinationFile = destinationFile;
	}

	@Override
	public void run()
	{
		Handler handler = parentActivity.activityHandler;
		File destination = new File(destinationFile);
		File partFile = new File(destinationFile + ".part");
		FileOutputStream out = null;
		InputStream in = null;
		try
		{
			handler.sendMessage(Message.obtain(handler, PakFileDownloader.MESSAGE_CONNECTING_STARTED, downloadURL));

			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(downloadURL);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK || httpEntity == null)
			{
				sendError("Remote file " + downloadURL + ": " + httpResponse.getStatusLine());
				return;
			}

			int sizeKB = (int)(httpEntity.getContentLength() / 1024);
			handler.sendMessage(Message.obtain(handler, PakFileDownloader.MESSAGE_DOWNLOAD_STARTED, sizeKB, 0, destination.getName()));

			in = httpEntity.getContent();
			out = new FileOutputStream(partFile);
			byte[] buffer = new byte[8192];
			long total = 0;
			int reportedKB = 0;
			int readBytes;
			while ((readBytes = in.read(buffer)) != -1)
			{
				if (isInterrupted())
				{
					// The user cancelled, which the handler has already shown. Aborting drops the
					// connection rather than reading the rest of the pak.
					httpGet.abort();
					return;
				}
				out.write(buffer, 0, readBytes);
				total += readBytes;
				int progressKB = (int)(total / 1024);
				if (progressKB - reportedKB >= PROGRESS_STEP_KB)
				{
					reportedKB = progressKB;
					handler.sendMessage(Message.obtain(handler, PakFileDownloader.MESSAGE_UPDATE_PROGRESS_BAR, progressKB, 0));
				}
			}
			out.close();
			out = null;

			if (!partFile.renameTo(destination))
			{
				sendError("Could not write " + destinationFile);
				return;
			}
			handler.sendMessage(Message.obtain(handler, PakFileDownloader.MESSAGE_DOWNLOAD_COMPLETE));
		}
		catch (IOException e)
		{
			sendError("Download of " + downloadURL + " failed: " + e.getMessage());
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
				if (out != null)
				{
					out.close();
				}
			}
			catch (IOException e)
			{
			}
			partFile.delete();
		}
	}

	private void sendError(String message)
	{
		Handler handler = parentActivity.activityHandler;
		handler.sendMessage(Message.obtain(handler, PakFileDownloader.MESSAGE_ENCOUNTERED_ERROR, message));
	}
}
