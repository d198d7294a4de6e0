/*
 * Marks every media file of the selection as being restored, replies at once, and then marks the
 * files restored from a background thread after a fixed delay. All status writes go through
 * ArchiveUtils with the server context and the calling user's ID, which the thread captures, so it
 * does not use the client context.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.catdv.plugin.ServerContext;

/**
 * Counterpart of TestArchiveFile: restores archived media from the volume its archive status names.
 */
public class TestRestoreFile implements Command
{
	@Override
	public String getName()
	{
		return "Test Restore Files";
	}

	@Override
	public int getMenu()
	{
		return 774;
	}

	@Override
	public int getClipMode()
	{
		return 6;
	}

	@Override
	public String getShortcut()
	{
		return null;
	}

	@Override
	public CommandArgument[] getArguments()
	{
		return null;
	}

	@Override
	public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception
	{
		final ServerContext serverContext = userContext.getServerContext();
		final int userId = userContext.getUserID();

		CommandResponse response = new CommandResponse();

		String[] mediaPaths;
		try
		{
			// Every file must have been archived, otherwise nothing is restored.
			mediaPaths = ArchiveUtils.collectFiles(params.clips, false);
		}
		catch (Exception ex)
		{
			response.message = ex.getMessage();
			response.resultMode = 2;
			return response;
		}

		// Volume and asset ID are kept from the archive status written by TestArchiveFile.
		for (String path : mediaPaths)
		{
			// Status 3 writes "Restoring from" text with the "; offline" suffix.
			ArchiveUtils.setArchiveDetails(serverContext, userId, path, 3, null, null);
		}

		// The status changes are saved by setArchiveDetails itself, not through this response.
		response.resultMode = 8;
		response.message = "Initiated restore of " + mediaPaths.length + " file(s)";

		// simulate the restore completing after two minutes
		Thread updater = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// The delay is two minutes; an interrupt goes to the catch below and the
					// restored status is then never written.
					Thread.sleep(2 * 60 * 1000);

					for (String path : mediaPaths)
					{
						// Status 4 writes "Restored from" text with the "; online" suffix.
						ArchiveUtils.setArchiveDetails(serverContext, userId, path, 4, null, null);
					}
				}
				catch (Exception ex)
				{
					// Failures are only printed, because the client has already had its reply.
					ex.printStackTrace();
				}
			}
		};
		updater.start();

		return response;
	}
}
