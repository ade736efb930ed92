/*
 * Tracks a form's file uploads so polling responses can report progress and results. UploadMonitor
 * registers through addUpload, moves itself to the finished list through setFinished and records
 * cancellations through setCanceled, while cancelUpload asks the matching running monitor to stop.
 * appendRunningUploadStates reports percent and kilobytes for running uploads.
 * appendFinishedUploads turns each finished upload into a result or cancel entry and then empties
 * the finished list. Both lists are iterated and moved between while holding the finishedUploads
 * lock.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.FormComponent;
import de.obvetec.forms.render.FieldInfo;
import de.obvetec.forms.render.RenderType;
import de.obvetec.util.Strings;
import de.obvetec.util.http.UploadListener;
import de.obvetec.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

public class UploadController
{
	private static final Logger logger = Logger.getLogger(UploadController.class);

	/**
	 * A reader holding the finishedUploads lock never sees a monitor that has left runningUploads
	 * but not yet reached finishedUploads, since setFinished does both steps under that lock.
	 */
	private final List<UploadMonitor> runningUploads = Collections.synchronizedList(new ArrayList<UploadMonitor>(4));
	private final List<UploadMonitor> finishedUploads = Collections.synchronizedList(new ArrayList<UploadMonitor>(4));
	/**
	 * Maps a field name to its cancel type: "user" from cancelUpload, null when a component delete
	 * stopped the upload; entries are removed once the finished upload is reported.
	 */
	private final Map<String, String> canceledUploads = Collections.synchronizedMap(new HashMap<String, String>(4));

	public void addUpload(UploadMonitor uploadMonitor)
	{
		runningUploads.add(uploadMonitor);
	}

	public void cancelUpload(FieldInfo fieldInfo)
	{
		String cancelUploadFileName = fieldInfo.getFullName();

		// Only the first running monitor whose field name matches is stopped.
		synchronized (finishedUploads)
		{
			for (UploadMonitor monitor : runningUploads)
			{
				if (monitor.getFieldName().equals(cancelUploadFileName))
				{
					monitor.stopUpload("user");
					return;
				}
			}
		}
	}

	public void setCanceled(String fieldName, String cancelType)
	{
		canceledUploads.put(fieldName, cancelType);
	}

	public void setFinished(UploadMonitor uploadMonitor)
	{
		synchronized (finishedUploads)
		{
			runningUploads.remove(uploadMonitor);
			finishedUploads.add(uploadMonitor);
		}
	}

	/**
	 * Adds informationen concerning status of running (= currently uploading) uploads to the response JSON object.
	 * This information contains a renderId (component id + renderer suffix), the percent state and a status message.
	 *
	 * @param container
	 * The JSON object to append the running upload information to.
	 *
	 * @throws javax.servlet.ServletException
	 */
	public void appendRunningUploadStates(JSONObject container) throws ServletException
	{
		synchronized (finishedUploads)
		{
			for (UploadMonitor monitor : runningUploads)
			{
				// The field name encodes component and renderer; monitors whose component cannot
				// be resolved are skipped.
				FieldInfo info = FieldInfo.extractComponentData(monitor.getFieldName());
				FormComponent component = info.getComponent();
				if (component == null)
					continue;
				String componentId = component.getContext().getComponentId();

				UploadListener.UploadInfo uploadInfo = monitor.getUploadInfo();
				JSONObject json = new JSONObject();
				String rendererId = component.getContext().getComponentRenderId(info.getRendererId());
				json.put("renderer", rendererId);
				json.put("percent", Integer.toString(uploadInfo.getPercent()));
				// Integer division drops the remainder: 2,560,000 bytes read shows as 2500 KB.
				json.put("message", monitor.getFileName() + "&nbsp;&nbsp;" + (uploadInfo.getBytesRead() / 1024) + " KB uploaded");
				container.put(componentId, json);
			}
		}
	}

	/**
	 * Adds informationen concerning finished uploads to the response JSON object.
	 * Information contains the upload completion flag and renderer specific stuff like e.g. link to preview image.
	 *
	 * @param container
	 * The JSON object to append the finished upload information to.
	 *
	 * @throws javax.servlet.ServletException
	 */
	void appendFinishedUploads(JSONObject container) throws ServletException
	{
		synchronized (finishedUploads)
		{
			if (finishedUploads.size() > 0)
			{
				Set<FormComponent> finishedComponents = new HashSet<FormComponent>(finishedUploads.size());
				Collection<FormComponent> affectedReadonly = null;
				Collection<FormComponent> affectedHidden = null;
				for (UploadMonitor monitor : finishedUploads)
				{
					String fieldName = monitor.getFieldName();
					FieldInfo info = FieldInfo.extractComponentData(fieldName);
					String rendererId = info.getComponentRendererId();

					// A recorded cancel wins over any other result; containsKey is used because
					// the stored cancel type may be null.
					if (canceledUploads.containsKey(fieldName))
					{
						String cancelType = canceledUploads.remove(fieldName);
						addUploadCancelledMessage(container, fieldName, cancelType, rendererId);
						continue;
					}

					FormComponent component = info.getComponent();
					if (component == null)
					{
						// An unresolvable component is reported as cancelled, keyed by the raw
						// field name, with an empty cancel type and no renderer entry.
						addUploadCancelledMessage(container, fieldName, null, null);
						continue;
					}

					ComponentContext context = component.getContext();
					String componentId = context.getComponentId();

					JSONObject json = new JSONObject();

					UploadListener.UploadInfo uploadInfo = monitor.getUploadInfo();
					// An upload with status "error" reports only renderer id and message, skipping
					// value updates and affected-component collection.
					if ("error".equals(uploadInfo.getStatus()))
					{

						json.put("renderer", rendererId);
						json.put("error", Strings.emptyIfNull(uploadInfo.getMessage()));
					}
					else
					{
						try
						{
							// Affected readonly and hidden components accumulate across all
							// finished uploads so postprocessing runs once for the batch.
							affectedReadonly = context.addAffectedReadonlyComponents(affectedReadonly);
							affectedHidden = context.addAffectedHiddenComponents(affectedHidden);
							finishedComponents.add(component);

							@SuppressWarnings({"unchecked"})
							UploadRenderer renderer = (UploadRenderer) info.getRendererInstance(RenderType.HTML);
							HtmlComponentRenderer mainRenderer = info.getMainRenderer(RenderType.HTML);
							// When a preview is shown no renderer is passed, otherwise the upload
							// renderer is; a null result still gets an object carrying the
							// renderer id.
							json = mainRenderer.updateFieldValues(component, renderer.showPreview(context.getDataContext()) ? null : renderer);
							if (json == null)
								json = new JSONObject();

							json.put("renderer", rendererId);
							container.add(componentId, SubmissionServlet.CONVERSION_OK);
						}
						catch (Exception e)
						{
							logger.error(e.getMessage(), e);
							json.put("preview", "Error: " + e.getMessage());
						}
					}

					container.add(componentId, json);
				}

				// Runs once after the loop, with every component that was updated.
				SubmissionServlet.postprocessComponentSubmission(finishedComponents, affectedReadonly, affectedHidden, container);
			}
			// Cleared whether or not anything was processed, so each finished upload is reported
			// in one response only.
			finishedUploads.clear();
		}
	}

	private void addUploadCancelledMessage(JSONObject container, String fieldName, String cancelType, String rendererId)
	{
		JSONObject json = new JSONObject();
		// The renderer id is added only for user cancellations; a null cancel type becomes an
		// empty string.
		if (rendererId != null && "user".equals(cancelType))
			json.put("renderer", rendererId);
		json.put("uploadCanceled", Strings.emptyIfNull(cancelType));
		container.put(fieldName, json);
	}
}
