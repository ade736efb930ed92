/*
 * Ties an upload listener to a form component so the upload can be stopped. Setting the field name
 * registers the monitor with the form's UploadController and hooks a delete callback on the
 * component. Stopping records the cancel type and makes the next bytesRead throw, and finished
 * hands the monitor to the controller and unhooks the callback.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.FormComponent;
import de.obvetec.forms.render.FieldInfo;
import de.obvetec.forms.type.CleanupCallback;
import de.obvetec.util.http.UploadListener;

import javax.servlet.http.HttpServletRequest;

public class UploadMonitor extends UploadListener
{
	private UploadController controller;
	/**
	 * Volatile because stopUpload may run on a different thread from the one reading the upload.
	 */
	private volatile boolean stopUpload = false;
	private CleanupCallback deleteCallback;
	private FormComponent callbackComponent;

	public UploadMonitor(HttpServletRequest request, long debugDelay)
	{
		super(request, debugDelay);
	}

	public UploadMonitor(HttpServletRequest request)
	{
		super(request);
	}

	@Override
	public void setFieldName(String fieldName)
	{
		super.setFieldName(fieldName);
		FieldInfo info = FieldInfo.extractComponentData(fieldName);
		// A field name that does not decode to component data leaves the monitor without
		// controller or callback.
		if (info == null)
			return;

		deleteCallback = new CleanupCallback()
		{
			public void cleanup()
			{
				UploadMonitor.this.stopUpload();
			}
		};

		this.callbackComponent = info.getComponent();
		callbackComponent.addDeleteCallback(deleteCallback);
		controller = SubmissionServlet.getUploadController(info.getFormId());
		controller.addUpload(this);
	}

	public void stopUpload()
	{
		stopUpload(null);
	}

	public void stopUpload(String cancelType)
	{
		controller.setCanceled(getFieldName(), cancelType);
		stopUpload = true;
	}

	@Override
	protected void bytesRead(int bytesRead)
	{
		if (stopUpload)
			throw new StopUploadException();
		super.bytesRead(bytesRead);
	}

	protected void finished()
	{
		if (controller != null)
			controller.setFinished(this);

		if (callbackComponent != null)
		{
			callbackComponent.removeDeleteCallback(deleteCallback);
			callbackComponent = null;
			deleteCallback = null;
		}
	}

	public static class StopUploadException extends RuntimeException
	{
	}
}
