/*
 * Example Command3 whose form polls the server. getArgumentForm resets the clock, every refresh
 * event goes to processEvent, which works out the step from the elapsed time, and execute reports
 * the last percent once the form is submitted. startTime and percent are instance fields shared by
 * these calls, so getArgumentForm must run first and one instance can track only one run at a
 * time.
 */
package telvabex.catdv.plugin.example;

import java.util.Map;

import telvabex.catdv.plugin.AbstractCommand3;
import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandResponse;

/**.  example command showing a progress form for a simulated ten step task. The form asks to be
 * refreshed every half second (refresh:500), and each refresh reports the step reached.
 */
public class TestProgress extends AbstractCommand3
{
	private static final int NUM_STEPS = 10;
	private static final long STEP_DURATION = 2 * 1000;		// 2 seconds a step

	private long startTime;
	private int percent;

	public TestProgress()
	{
		super("Test Progress", 774, 0);
	}


	/**.  the clock starts when the form is shown, so each run of the command starts at 0%.
	 */
	@Override
	public ArgumentForm getArgumentForm(ClientContext3 context)
	{
		startTime = System.currentTimeMillis();
		percent = 0;
		return new ArgumentForm("Progress Test", "360x140,refresh:500", new ArgumentFormItem[] {
				new ArgumentFormItem("progressBar", ArgumentForm.TYPE_PROGRESS, "0"),
				new ArgumentFormItem("progressMsg", ArgumentForm.TYPE_LABEL, "Starting"),
				new ArgumentFormItem("submitBtns", ArgumentForm.TYPE_SUBMIT, new String[] { "Abort" }),
		});
	}


	/**.  report the step reached; null once all steps are done, so the client stops refreshing.
	 */
	@Override
	public ArgumentFormItemUpdate[] processEvent(ClientContext3 context, String event, Map<String, String> params)
	{
		// After 5300 ms, integer division gives 5300 / 2000 = 2, so percent is 20 and the message
		// reads "Step 3 of 10".
		int step = (int)((System.currentTimeMillis() - startTime) / STEP_DURATION);
		// Once 20 seconds have passed, step reaches 10 and the task counts as finished.
		if (step >= NUM_STEPS)
		{
			percent = 100;
			return null;	// complete
		}
		percent = step * 100 / NUM_STEPS;
		return new ArgumentFormItemUpdate[] { new ArgumentFormItemUpdate("progressBar", Integer.toString(percent)),
											  new ArgumentFormItemUpdate("progressMsg", "Step " + (step + 1) + " of " + NUM_STEPS) };
	}


	@Override
	public CommandResponse execute(ClientContext3 context, CommandParameters3 params) throws Exception
	{
		CommandResponse response = new CommandResponse();
		// percent is the value that the last processEvent stored and is not worked out again here;
		// any event other than Abort gives "Completed".
		response.message = "Abort".equals(params.event) ? "Aborted at " + percent + "%" : "Completed";
		response.resultMode = 0;
		return response;
	}
}
