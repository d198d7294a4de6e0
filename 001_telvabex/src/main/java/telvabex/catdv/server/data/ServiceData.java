/*
 * Provides create, read, update and delete for services, jobs and job results by passing each call
 * straight to the context's SQLRepository. Save methods pick insert or update from the sign of the
 * ID and give new records an ID from getNextID. Every save and delete then sends a JSON
 * notification whose "type" names the entity and the action, together with the affected IDs. The
 * notification is sent only after the repository call returns, so a repository exception stops it
 * from being sent.
 */
package telvabex.catdv.server.data;

import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.notifications.NotificationService;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.SJob;
import telvabex.catdv.shared.SJobResult;
import telvabex.catdv.shared.SService;
import telvabex.common.rest.serialization.JSONObject;

public class ServiceData {

	public static List<SService> getServices(DataContext context, String serviceType, String serviceUID) {

		SQLRepository repository = context.getRepository();

		return repository.getServices(serviceType, serviceUID);
	}

	public static SService getService(DataContext context, int serviceID) {

		SQLRepository repository = context.getRepository();

		return repository.getService(serviceID);
	}

	public static void saveService(DataContext context, SService sService) {

		SQLRepository repository = context.getRepository();

		JSONObject jsonNotification = new JSONObject();

		// A negative ID marks a new record. For example, ID -1 is replaced by the next repository
		// ID before the insert, while ID 0 or above goes to update.
		if (sService.ID < 0) {
			sService.ID = repository.getNextID();
			repository.insertService(sService);

			jsonNotification.put("type", "service.create");
		} else {
			repository.updateService(sService);

			jsonNotification.put("type", "service.update");
		}

		// This is set after the branch, so a create notification carries the newly assigned ID,
		// not the negative placeholder.
		jsonNotification.put("serviceID", sService.ID);
		jsonNotification.put("name", sService.name);

		NotificationService.sendNotification(context, jsonNotification);
	}

	public static int deleteService(DataContext context, Integer serviceId) {

		SQLRepository repository = context.getRepository();

		// The notification is sent whatever value deleteService returns, and that value is passed
		// back to the caller unchanged.
		int result = repository.deleteService(serviceId);

		JSONObject jsonNotification = new JSONObject();
		jsonNotification.put("type", "service.delete");
		jsonNotification.put("serviceID", serviceId);

		NotificationService.sendNotification(context, jsonNotification);

		return result;
	}

	public static List<SJob> getJobs(DataContext context) {
		SQLRepository repository = context.getRepository();

		return repository.getJobs();
	}

	/**
	 * Every filter and sort argument is passed to the repository unchanged and in the same order.
	 */
	public static List<SJob> findJobs(CatDVRestRequestContext context, String jobType, String serviceType,
			Integer parentJobID, Integer clipID,

			Integer statusCode, Long newerThan, Long olderThan, String[] statusFilters, String[] sortBy,
			String[] sortDir) {

		SQLRepository repository = context.getRepository();

		return repository.findJobs(jobType, serviceType, parentJobID, clipID, statusCode, newerThan,
				olderThan, statusFilters, sortBy, sortDir);
	}

	public static SJob getJob(DataContext context, int jobID, boolean includeResults) {

		SQLRepository repository = context.getRepository();

		SJob job = repository.getJob(jobID);

		// Results are loaded with a separate repository query only when the job exists and the
		// caller asked for them. Otherwise job.results stays as the repository left it.
		if (job != null & includeResults) {

			// load the results
			job.results = ServiceData.getJobResults(context, jobID);
		}

		return job;
	}

	public static void saveJob(DataContext context, SJob sJob) {

		SQLRepository repository = context.getRepository();

		JSONObject jsonNotification = new JSONObject();

		if (sJob.ID < 0) {
			sJob.ID = repository.getNextID();
			repository.insertJob(sJob);

			jsonNotification.put("type", "job.create");
		} else {
			repository.updateJob(sJob);

			jsonNotification.put("type", "job.update");
		}

		jsonNotification.put("jobID", sJob.ID);
		jsonNotification.put("jobType", sJob.jobType);

		NotificationService.sendNotification(context, jsonNotification);
	}

	public static int deleteJob(DataContext context, Integer jobId) {

		SQLRepository repository = context.getRepository();

		int result = repository.deleteJob(jobId);

		JSONObject jsonNotification = new JSONObject();
		jsonNotification.put("type", "job.delete");
		jsonNotification.put("jobID", jobId);

		NotificationService.sendNotification(context, jsonNotification);

		return result;
	}

	public static List<SJobResult> getJobResults(DataContext context, int jobID) {

		SQLRepository repository = context.getRepository();

		return repository.getJobResults(jobID);
	}

	public static SJobResult getJobResult(DataContext context, int jobResultID) {

		SQLRepository repository = context.getRepository();

		return repository.getJobResult(jobResultID);
	}

	public static void saveJobResult(DataContext context, SJobResult sJobResult) {

		SQLRepository repository = context.getRepository();

		JSONObject jsonNotification = new JSONObject();

		if (sJobResult.ID < 0) {
			sJobResult.ID = repository.getNextID();
			repository.insertJobResult(sJobResult);

			jsonNotification.put("type", "job.result.create");
		} else {
			repository.updateJobResult(sJobResult);

			jsonNotification.put("type", "job.result.update");
		}

		// The notification carries both the parent job ID and the result ID, so listeners can
		// connect the result to its job.
		jsonNotification.put("jobID", sJobResult.jobID);
		jsonNotification.put("jobResultID", sJobResult.ID);

		NotificationService.sendNotification(context, jsonNotification);
	}

	public static int deleteJobResult(DataContext context, Integer jobId, int jobResultID) {

		SQLRepository repository = context.getRepository();

		// Both IDs go to the repository, and the same pair is repeated in the delete notification.
		int result = repository.deleteJobResult(jobId, jobResultID);

		JSONObject jsonNotification = new JSONObject();
		jsonNotification.put("type", "job.result.delete");
		jsonNotification.put("jobID", jobId);
		jsonNotification.put("jobResultID", jobResultID);

		NotificationService.sendNotification(context, jsonNotification);

		return result;
	}
}
