/*
 * Converts service jobs between SJob and the REST form. The constructor copies a stored job, wraps
 * its JSON data as a JSONLiteral and converts any attached results to JobResult. toSJob sets the
 * required type and a default status for a new job, then applyUpdate, which is also used on
 * existing jobs, copies every key present in the JSON over the current values.
 */
package telvabex.catdv.server.restapi.dto.service;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.shared.SJob;
import telvabex.catdv.shared.SJobResult;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONLiteral;
import telvabex.common.rest.serialization.JSONObject;

/**
 * A job queued for a service. data is the job's JSON as stored; formattedData is it shown through
 * the service's job data template, when asked for.
 */
public class Job
{
	public Integer ID;
	public int userID;
	@DoNotSerializeIfNull
	public String userName;
	public String jobType;
	public String serviceType;
	@DoNotSerializeIfNull
	public Integer parentJobID;
	@DoNotSerializeIfNull
	public Integer clipID;
	public String status;
	public int statusCode;
	@DoNotSerializeIfNull
	public JSONLiteral data;
	@DoNotSerializeIfNull
	public String formattedData;
	public long createdDate;
	public long lastModifiedDate;
	@DoNotSerializeIfNull
	public List<JobResult> results;

	public Job(SJob job)
	{
		// userName and formattedData are not set here; they stay null and are left out of the
		// output unless filled later.
		ID = job.ID;
		userID = job.userID;
		jobType = job.jobType;
		serviceType = job.serviceType;
		parentJobID = job.parentJobID;
		clipID = job.clipID;
		status = job.status;
		statusCode = job.statusCode;
		// Null data stays null, so the data key is omitted rather than sent as null.
		data = job.data != null ? new JSONLiteral(job.data) : null;
		createdDate = job.createdDate;
		lastModifiedDate = job.lastModifiedDate;
		// results stays null when job.results is null, and becomes an empty list when the job has
		// an empty one.
		if (job.results != null)
		{
			results = new ArrayList<JobResult>();
			for (SJobResult result : job.results)
				results.add(new JobResult(result));
		}
	}

	/**
	 * A new job (ID -1); jobType is required. The caller sets the owner and dates.
	 */
	public static SJob toSJob(DataContext context, JSONObject jsonJob) throws Exception
	{
		SJob job = new SJob();
		job.ID = -1;
		job.jobType = jsonJob.getMandatoryString("jobType");
		// Set before applyUpdate, so a "status" key in the request replaces "Pending".
		job.status = "Pending";
		applyUpdate(context, jsonJob, job);
		return job;
	}

	/**
	 * Partial update; "data" may be any JSON value and is stored as JSON text.
	 */
	public static void applyUpdate(DataContext context, JSONObject jsonJob, SJob job)
	{
		job.jobType = jsonJob.getString("jobType", job.jobType);
		job.serviceType = jsonJob.getString("serviceType", job.serviceType);
		// getInteger keeps these nullable, so a job may have no parent job and no clip.
		job.parentJobID = jsonJob.getInteger("parentJobID", job.parentJobID);
		job.clipID = jsonJob.getInteger("clipID", job.clipID);
		job.status = jsonJob.getString("status", job.status);
		job.statusCode = jsonJob.getInt("statusCode", job.statusCode);
		job.data = jsonJob.getJSONLiteral("data", job.data);
	}
}
