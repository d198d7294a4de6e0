/*
 * Serves the REST jobs resource: it lists jobs with filters, reads one job or its results, creates
 * jobs with optional results, and updates or deletes a job or a single result. List requests
 * gather each filter into an array with one slot per numbered query. They run ServiceData.findJobs
 * once per slot, convert every SJob into a Job with its owner's user name, and cache the combined
 * list under a key built from all filter arrays. Single-item routes are chosen by path length and
 * a literal "results" element. Every write or delete first loads the parent job, so a missing job
 * gives NotFoundException.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.ServiceData;
import telvabex.catdv.server.restapi.dto.service.Job;
import telvabex.catdv.server.restapi.dto.service.JobResult;
import telvabex.catdv.shared.SJob;
import telvabex.catdv.shared.SJobResult;
import telvabex.catdv.shared.SService;
import telvabex.common.data.DbNull;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PartialResultSet;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.HtmlTemplateProcessor;

/*
 * Jobs.
 * A GET for a list supports the following optional query parameters:
 *
 * jobType, serviceType, parentJobID, clipID, statusCode
 * status - comma separated list of statuses
 * sortBy - comma separated list of columns
 * sortDir - comma separated list of directions
 * newer - jobs no more than the specified time ago, e.g. 10m, 4h, 1d, 2w (you can use 'm', 'h', 'd', 'w' suffixes).
 * older - jobs no less than the specified time ago (formats as above).
 *
 * Several queries can be run in a single request by passing 'queries=N' and numbering
 * each parameter from 1 to N (e.g. serviceType1, serviceType2); the results are combined.
 */

public class JobHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception
	{
		// params supplies the forceRefresh flag and the include list used below, and is also
		// handed to the returned PartialResultSet.
		StdQueryParams params = new StdQueryParams(context);
		String[] pathElements = context.getPathElements();
		String firstSelector = context.getFirstSelector();

		// No selector means the collection itself; any selector is read as a job ID in the else
		// branch.
		if (firstSelector == null)
		{
			// GET <jobs>

			// parameters that can be specified once for the query, or multiple times
			String capturingQueryParam = "queries";

			// When this parameter is absent, every filter is read un-numbered and each array has
			// exactly one slot. When it is present as N, each array has N slots filled from
			// parameters suffixed 1 to N.
			Integer queries = context.getIntegerParameter(capturingQueryParam);

			String[] jobTypeArray = getParameterArray(context, "jobType", queries);
			String[] serviceTypeArray = getParameterArray(context, "serviceType", queries);
			Integer[] parentJobIDArray = getParameterIntArray(context, "parentJobID", queries);
			Integer[] clipIDArray = getParameterIntArray(context, "clipID", queries);

			String[] statusArray = getParameterArray(context, "status", queries);
			String[] statusCodeArray = getParameterArray(context, "statusCode", queries);
			String[] sortByArray = getParameterArray(context, "sortBy", queries);
			String[] sortDirArray = getParameterArray(context, "sortDir", queries);
			String[] newerArray = getParameterArray(context, "newer", queries);
			String[] olderArray = getParameterArray(context, "older", queries);

			// Every filter array goes into the cache key, so two requests that differ only in a
			// filter value never share a cached list.
			Object[] paramValuesToMakeUniqueCacheKey =
			{ jobTypeArray, serviceTypeArray, parentJobIDArray, clipIDArray, statusArray, statusCodeArray, sortByArray, sortDirArray, newerArray, olderArray };
			String cacheKey = context.createCacheKey(params, paramValuesToMakeUniqueCacheKey);

			List<Job> jobs = context.<Job> getCachedResults(Job.class, cacheKey);
			// A cached list is reused unless it is absent or the caller forces a refresh; the
			// freshly built list then replaces the cached one.
			if (jobs == null || params.forceRefesh())
			{
				List<SJob> sJobs = new ArrayList<SJob>();

				// Runs once when there is no queries parameter, otherwise N times; e.g. queries=2
				// with status1=a and serviceType2=b runs two searches and appends both results to
				// sJobs.
				for (int i = 0; i < ((queries != null) ? queries : 1); i++)
				{
					String jobType = jobTypeArray[i];
					String serviceType = serviceTypeArray[i];
					Integer parentJobID = parentJobIDArray[i];
					Integer clipID = clipIDArray[i];
					String status = statusArray[i];

					// An absent statusCode stays null; a non-numeric one makes parseInt throw
					// NumberFormatException.
					Integer statusCode = (statusCodeArray[i] != null) ? Integer.valueOf(Integer.parseInt(statusCodeArray[i])) : null;

					String sortBy = sortByArray[i];
					String sortDir = sortDirArray[i];
					// Periods become millisecond spans; unparsable text gives null, just as an
					// absent parameter does.
					Long newerThan = parsePeriod(newerArray[i]);
					Long olderThan = parsePeriod(olderArray[i]);

					// Comma lists are split without trimming, so "a, b" yields "a" and " b".
					String[] statusFilters = (status != null) ? status.split(",") : null;
					String[] sortByColums = (sortBy != null) ? sortBy.split(",") : null;
					String[] sortByDirs = (sortDir != null) ? sortDir.split(",") : null;

					sJobs.addAll(ServiceData.findJobs(context, jobType, serviceType, parentJobID, clipID, statusCode, newerThan, olderThan, statusFilters,
							sortByColums, sortByDirs));
					// The Job list is rebuilt from every SJob gathered so far, so after the last
					// pass it holds the results of all queries in order.
					jobs = new ArrayList<Job>();

					for (SJob sJob : sJobs)
					{
						Job job = new Job(sJob);

						// The user name is resolved per job from job.userID while the response
						// list is built.
						job.userName = PermissionsData.getUserName(context, job.userID);

						jobs.add(job);
					}
				}

				// The combined list is cached even when it is empty.
				context.cacheResults(Job.class, cacheKey, jobs);
			}

			return new PartialResultSet<Job>(params, jobs);
		}
		else
		{
			// GET <job>
			// /jobs/{jobId}
			// /jobs/{jobId}/results

			int jobID = context.getFirstSelectorAsInteger();

			// "results" is passed to getJob, and "formattedData" switches on the template
			// rendering below.
			boolean includeResults = params.includes("results");
			boolean includeFormattedData = params.includes("formattedData");

			SJob sJob = ServiceData.getJob(context, jobID, includeResults);

			// The job is loaded before any results route, so an unknown job ID always gives
			// NotFoundException, even when only its results are asked for.
			if (sJob == null)
				throw new NotFoundException(context);

			// /jobs/{id}/results has three path elements; /jobs/{id}/results/{resultId} has four.
			if (pathElements.length == 3 && pathElements[2].equals("results"))
			{
				List<SJobResult> sJobResults = ServiceData.getJobResults(context, jobID);
				List<JobResult> jobResults = new ArrayList<JobResult>();

				for (SJobResult sJobResult : sJobResults)
					jobResults.add(new JobResult(sJobResult));

				return jobResults;
			}
			else if (pathElements.length == 4 && pathElements[2].equals("results"))
			{
				// A non-numeric result ID makes parseInt throw NumberFormatException.
				int jobResultID = Integer.parseInt(pathElements[3]);

				SJobResult sJobResult = ServiceData.getJobResult(context, jobResultID);
				if (sJobResult == null)
					throw new NotFoundException(context);

				return new JobResult(sJobResult);
			}
			else
			{
				// The plain job route always attaches results from getJobResults, replacing
				// whatever getJob loaded.
				sJob.results = ServiceData.getJobResults(context, jobID);
				Job job = new Job(sJob);

				if (includeFormattedData)
					{
						List<SService> services = ServiceData.getServices(context, job.serviceType, null);
						// With no service of the job's type, formattedData stays unset and the job
						// is returned without it.
						if (services.size() > 0) {
							// TODO: Don't just use first service in list - find one with matching serviceVersion eventually
							HtmlTemplateProcessor templateProcessor = new HtmlTemplateProcessor(services.get(0).jobDataDesc, false, false);
							// The service's jobDataDesc is the template, and the job's data, as a
							// JSON object, is its input.
							job.formattedData = templateProcessor.apply(job.data.asJSONObject());
						}
					}
				return job;
			}
		}
	}

	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		// POST <job>
		// POST /jobs/{jobID}/results

		String[] pathElements = context.getPathElements();

		// Only /jobs/{id}/results posts a result; every other path creates a new job.
		if (pathElements.length == 3 && pathElements[2].equals("results"))
		{
			int jobID = context.getFirstSelectorAsInteger();

			SJob sJob = ServiceData.getJob(context, jobID, false);
			if (sJob == null)
				throw new NotFoundException(context);

			JSONObject jsonJobResult = postData.getJSONObject();
			SJobResult sJobResult = JobResult.toSJobResult(context, jsonJobResult);

			// jobID and createdDate are set by the server, overriding any values converted from
			// the JSON body.
			sJobResult.jobID = sJob.ID;
			sJobResult.createdDate = System.currentTimeMillis();

			ServiceData.saveJobResult(context, sJobResult);

			return new JobResult(sJobResult);
		}
		else
		{
			JSONObject jsonJob = postData.getJSONObject();
			SJob sJob = Job.toSJob(context, jsonJob);

			// The owner and timestamps come from the server; createdDate and lastModifiedDate
			// start out equal.
			sJob.userID = context.getCurrentUserID();
			sJob.createdDate = System.currentTimeMillis();
			sJob.lastModifiedDate = sJob.createdDate;

			ServiceData.saveJob(context, sJob);

			// Results embedded in the new job's JSON are saved only after saveJob, and each takes
			// sJob.ID as it stands at that point.
			JSONArray jsonJobResults = jsonJob.getJSONArray("results");

			if (jsonJobResults != null)
			{
				for (Object objJobResult : jsonJobResults)
				{
					// Null entries in the results array are skipped; any other entry must be a
					// JSONObject, or the cast throws ClassCastException.
					if (objJobResult == null)
						continue;

					JSONObject jsonJobResult = (JSONObject) objJobResult;
					SJobResult sJobResult = JobResult.toSJobResult(context, jsonJobResult);

					sJobResult.jobID = sJob.ID;
					sJobResult.createdDate = System.currentTimeMillis();

					ServiceData.saveJobResult(context, sJobResult);
				}
			}

			return new Job(sJob);
		}
	}

	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		// PUT <job>
		// PUT /jobs/{jobID}
		// PUT /jobs/{jobID}/results/{jobResultID}

		String[] pathElements = context.getPathElements();
		// Null when the path carries no job selector.
		Integer jobId = context.getFirstSelectorAsInteger();

		if (jobId == null)
			// PUT /jobs
			throw new IllegalArgumentException("Missing 'jobId' selector");

		// The parent job must exist even when only one of its results is updated.
		SJob sJob = ServiceData.getJob(context, jobId, false);
		if (sJob == null)
			throw new NotFoundException(context);

		if (pathElements.length == 4 && pathElements[2].equals("results"))
		{
			// PUT /jobs/{jobID}/results/{jobResultID}

			int jobResultID = Integer.parseInt(pathElements[3]);
			SJobResult sJobResult = ServiceData.getJobResult(context, jobResultID);

			if (sJobResult == null)
				throw new NotFoundException(context);

			JSONObject jsonJobResult = postData.getJSONObject();

			// applyUpdate receives the loaded sJobResult, which is then saved and returned.
			JobResult.applyUpdate(context, jsonJobResult, sJobResult);

			ServiceData.saveJobResult(context, sJobResult);

			return new JobResult(sJobResult);
		}
		else
		{
			// PUT /jobs/{jobID}

			JSONObject jsonJob = postData.getJSONObject();

			Job.applyUpdate(context, jsonJob, sJob);
			// Only job updates refresh lastModifiedDate; result updates leave the job's timestamp
			// as it was.
			sJob.lastModifiedDate = System.currentTimeMillis();

			ServiceData.saveJob(context, sJob);

			return new Job(sJob);
		}
	}

	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception
	{
		// DELETE <job>
		// DELETE /jobs/{jobID}
		// DELETE /jobs/{jobID}/results/{jobResultID}

		String[] pathElements = context.getPathElements();
		Integer jobId = context.getFirstSelectorAsInteger();

		if (jobId == null)
			// DELETE /jobs
			throw new IllegalArgumentException("Missing 'jobId' selector");

		// An unknown job gives NotFoundException before either delete runs.
		SJob sJob = ServiceData.getJob(context, jobId, false);
		if (sJob == null)
			throw new NotFoundException(context);

		if (pathElements.length == 4 && pathElements[2].equals("results"))
		{
			// DELETE /jobs/{jobID}/results/{jobResultID}

			int jobResultID = Integer.parseInt(pathElements[3]);

			// The result is true when the delete call reports a count above zero, and false
			// otherwise.
			boolean deleted = ServiceData.deleteJobResult(context, jobId, jobResultID) > 0;

			return deleted;
		}
		else
		{
			// DELETE /jobs/{jobID}

			boolean deleted = ServiceData.deleteJob(context, jobId) > 0;

			return deleted;
		}
	}

	/**
	 * Reads an integer parameter once, or N times with suffixes 1 to N. An absent parameter gives
	 * null, the literal "null" gives DbNull.Integer, and anything else goes through parseInt, so
	 * "abc" throws NumberFormatException. Example: numItems 2 with clipID1=5 and clipID2=null
	 * gives [5, DbNull.Integer].
	 */
	private Integer[] getParameterIntArray(CatDVRestRequestContext context, String parameterName, Integer numItems)
	{
		Integer[] paramArray;

		if (numItems != null)
		{
			paramArray = new Integer[numItems];
			for (int i = 0; i < numItems; i++)
			{
				String s = context.getParameter(parameterName + (i + 1));
				paramArray[i] = (s != null) ? ((!s.equals("null")) ? Integer.valueOf(Integer.parseInt(s)) : DbNull.Integer) : null;
			}
		}
		else
		{
			paramArray = new Integer[1];
			String s = context.getParameter(parameterName);
			paramArray[0] = (s != null) ? ((!s.equals("null")) ? Integer.valueOf(Integer.parseInt(s)) : DbNull.Integer) : null;
		}

		return paramArray;
	}

	/**
	 * Uses the same slot layout as getParameterIntArray, but keeps values as raw strings, with
	 * null for absent parameters.
	 */
	private String[] getParameterArray(CatDVRestRequestContext context, String parameterName, Integer numItems)
	{
		String[] paramArray;

		if (numItems != null)
		{
			paramArray = new String[numItems];
			for (int i = 0; i < numItems; i++)
				paramArray[i] = context.getParameter(parameterName + (i + 1));
		}
		else
		{
			paramArray = new String[1];
			paramArray[0] = context.getParameter(parameterName);
		}

		return paramArray;
	}

	/**
	 * The whole text must be digits followed by one of m, h, d or w, with no spaces, fractions or
	 * upper case.
	 */
	private static final Pattern periodPattern = Pattern.compile("([0-9]+)([mhdw])");

	/**
	 * Returns milliseconds, e.g. "4h" gives 4*60*60*1000 = 14400000 and "2w" gives 1209600000;
	 * returns null for null, empty or non-matching text.
	 */
	private Long parsePeriod(String period)
	{
		// used to support newer and older parameters

		if ((period == null) || (period.length() == 0))
			return null;

		Matcher matcher = periodPattern.matcher(period);

		if (!matcher.matches())
			return null;

		// Group 1 holds only digits, but a value too long for a long makes parseLong throw
		// NumberFormatException.
		long n = Long.parseLong(matcher.group(1));
		String units = matcher.group(2);

		switch (units.charAt(0))
		{
			case 'm':
				return n * 60 * 1000;

			case 'h':
				return n * 60 * 60 * 1000;

			case 'd':
				return n * 24 * 60 * 60 * 1000;

			case 'w':
				return n * 7 * 24 * 60 * 60 * 1000;
		}

		// Never reached for matched text, since the pattern allows only the four units handled
		// above.
		return null;
	}
}
