/*
 * Handles posts from HTML-rendered forms and answers most of them with a JSON object of
 * per-component instructions for the browser. handleRequest sends multipart bodies to the upload
 * path, which stores the files as binaries and redirects back to the referer. Requests with an
 * "action" parameter go to ping, upload-state polling or a confirmed save. All other requests are
 * value submissions in handleSubmit. A submission either covers the whole form (validation,
 * confirmation, connector write and hand-off to a parent form) or only some fields (recalculation,
 * validation, readonly/hidden changes, option reloads and rerenders). Multi-field values are
 * merged into working objects kept on the form context, and those objects are converted only after
 * every parameter has been read; upload controllers are shared per form id in a static map.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContainer;
import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.ComponentDefinition;
import de.obvetec.forms.ComponentList;
import de.obvetec.forms.EngineProperties;
import de.obvetec.forms.FormComponent;
import de.obvetec.forms.FormContext;
import de.obvetec.forms.FormDefinition;
import de.obvetec.forms.LayoutContext;
import de.obvetec.forms.SubmitComponent;
import de.obvetec.forms.calculator.Calculator;
import de.obvetec.forms.calculator.CalculatorFactory;
import de.obvetec.forms.converter.ComponentConverter;
import de.obvetec.forms.converter.ConverterHelper;
import de.obvetec.forms.converter.PartialComponentValueConverter;
import de.obvetec.forms.converter.ValueListConverter;
import de.obvetec.forms.render.FieldInfo;
import de.obvetec.forms.render.RenderType;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.AutomaticAction;
import de.obvetec.forms.type.Binary;
import de.obvetec.forms.type.CleanupCallback;
import de.obvetec.forms.type.RepeatModifier;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.InternationalizedRuntimeException;
import de.obvetec.j2ee.JspTools;
import de.obvetec.util.CountingCollection;
import de.obvetec.util.IntSet;
import de.obvetec.util.LocaleHelper;
import de.obvetec.util.ReflectionHelper;
import de.obvetec.util.Strings;
import de.obvetec.util.UniqueArrayList;
import de.obvetec.util.http.FileItemBinary;
import de.obvetec.util.http.MonitoredDiskFileItemFactory;
import de.obvetec.util.json.JSONObject;
import de.obvetec.util.naming.HierarchicName;
import de.obvetec.util.xml.XHTMLStringWriter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.log4j.Logger;

/**
 * All members are static, and the package-private methods such as postprocessComponentSubmission
 * can also be called by other classes of this package.
 */
public class SubmissionServlet {

	private static final Logger logger = Logger.getLogger(SubmissionServlet.class);

	/**
	 * Maps a form id to its upload controller. The Hashtable locks each single call, but
	 * getUploadController also locks on this map so its check-then-insert runs as one step;
	 * entries are removed by the form's destroy callback.
	 */
	private static final Map<Long, UploadController> uploadingForms = new Hashtable<Long, UploadController>();

	/**
	 * One shared instance, filled in the static block, that is added to the response under the id
	 * of each component whose value converted.
	 */
	static final JSONObject CONVERSION_OK;

	/**
	 * The "action" parameter starts with this prefix, followed by the numeric form id; for example
	 * "ping:42" pings form 42.
	 */
	public static final String PARAM_PING_PREFIX = "ping:";

	static {
		CONVERSION_OK = new JSONObject();
		CONVERSION_OK.put("conversion", "ok");
	}

	/**
	 * Holds a merged multi-field value together with the renderer that built it and that
	 * renderer's id. convertMultiFieldValues uses the renderer to pick the converter and the id to
	 * drop the persistent working value afterwards.
	 */
	private static class SubmittedValue<O> {
		private O value;
		private HtmlComponentRenderer<O> renderer;
		private int rendererId;

		public SubmittedValue(O value, HtmlComponentRenderer<O> renderer, int rendererId) {
			this.value = value;
			this.renderer = renderer;
			this.rendererId = rendererId;
		}
	}

	/**
	 * Multipart is checked first so the upload body is parsed by commons-fileupload and not read
	 * through getParameter. withValidation matters only for whole-form submissions. Runtime
	 * exceptions are logged and then rethrown to the container.
	 */
	static void handleRequest(HttpServletRequest request, HttpServletResponse response, boolean withValidation)
			throws IOException, ServletException {

		try {
			ServletRequestContext requestContext = new ServletRequestContext(request);
			if (ServletFileUpload.isMultipartContent(requestContext)) {
				handleFileUpload(request, response);
			} else {
				String action = request.getParameter("action");
				if (action != null) {
					handleAction(action, request, response);
				} else {
					// The full parameter dump is built only at debug level.
					if (logger.isDebugEnabled()) {
						Enumeration pNames = request.getParameterNames();
						while (pNames.hasMoreElements()) {
							String name = (String) pNames.nextElement();
							String[] values = request.getParameterValues(name);
							logger.debug(name + ": " + Arrays.toString(values));
						}
					}

					JSONObject jsonResponse = handleSubmit(request, withValidation);
					jsonResponse.writeToResponse(response, ActionHandler.RENDER_ENCODING);
				}
			}
		} catch (RuntimeException re) {
			logger.error(re.getMessage(), re);
			throw re;
		}
	}

	/**
	 * The route is chosen by the form id: form_name present means the whole form is submitted, and
	 * the form is looked up directly. Without it, the form comes from the first parsable field,
	 * and submittedComponents collects the components for recalculation. In both cases every
	 * component parameter is converted and submitted, and multi-field values are converted after
	 * the loop; the response then gets the submission or partial-update results.
	 */
	private static JSONObject handleSubmit(HttpServletRequest request, boolean withValidation) throws ServletException {

		long formId = getFormIdFromRequest(request);
		// For example, form_name "f17" gives 17, a whole-form submission; a missing form_name
		// gives -1, a partial one.
		boolean submittedFullForm = formId >= 0l;

		Set<FormComponent> submittedComponents = null;
		Collection<FormComponent> affectedReadonly = null;
		Collection<FormComponent> affectedHidden = null;

		// For whole-form submissions submittedComponents stays null, and convertMultiFieldValues
		// checks for that before adding to it.
		if (!submittedFullForm) {
			//only partial submission - notify calculators for these components later
			submittedComponents = new HashSet<FormComponent>(1);
		}

		FormContext form = null;
		if (submittedFullForm) {
			form = FormContext.getFormContext(formId);
		}

		JSONObject jsonResponse = new JSONObject();

		Map<HierarchicName, SubmittedValue> submittedMultiFieldValues = new HashMap<HierarchicName, SubmittedValue>();

		boolean conversionOk = true;

		Enumeration paramNames = request.getParameterNames();
		while (paramNames.hasMoreElements()) {
			String name = (String) paramNames.nextElement();
			// Parameters that don't name a component field, for which extractComponentData returns
			// null, are ignored.
			FieldInfo fieldInfo = FieldInfo.extractComponentData(name);
			if (fieldInfo == null) {
				continue;
			}

			// On a whole-form submission only fields with renderer id 0 or below are taken; fields
			// of other renderers are skipped.
			if (submittedFullForm && fieldInfo.getRendererId() > 0) {
				continue;
			}

			// In a partial submission the first component field fixes the form; fields of any
			// other form are logged and skipped.
			if (form == null) {
				form = fieldInfo.getFormContext();
			} else if (form.getFormId() != fieldInfo.getFormId()) {
				logger.warn("component '" + name + "' is not in form " + form.getFormId());
				continue;
			}

			FormComponent component = fieldInfo.getComponent();
			ComponentContext componentContext = component.getContext();

			if (!submittedFullForm) {
				//collect affected readonly and hidden components for the state check after the submission
				affectedReadonly = componentContext.addAffectedReadonlyComponents(affectedReadonly);
				affectedHidden = componentContext.addAffectedHiddenComponents(affectedHidden);
			}
			try {

				String[] fieldValues = request.getParameterValues(name);

				HtmlComponentRenderer renderer = fieldInfo.getRendererInstance(RenderType.HTML);
				ComponentConverter<Object, Object> converter = componentContext.getConverter(renderer);

				// Components whose converter is a PartialComponentValueConverter are not converted
				// on a whole-form submission.
				if (submittedFullForm && converter instanceof PartialComponentValueConverter) {
					continue;
				}

				String componentId = componentContext.getComponentId();

				// A multi-field component spreads its value over several parameters; each one is
				// merged into a single working value.
				if (fieldInfo.isMultiFieldComponent()) {

					FormContext formContext = componentContext.getParentForm();

					//multifield components
					Object multiFieldValue = formContext.getPersistentFieldValue(componentContext, fieldInfo.getRendererId());
					// The first field seeds the working value from the component's current value
					// in renderer output form, or from an empty value when there is none.
					if (multiFieldValue == null) {
						try {
							multiFieldValue = renderer.convertToOutput(component, true);
							if (multiFieldValue == null) {
								//create new Empty if the converter returned null
								multiFieldValue = renderer.createEmptyValue();
							}

							// If the renderer handed back the component's own value object,
							// setSubmittedField would change the component before conversion, so a
							// copy is merged into instead.
							if (multiFieldValue == component.getValue()) {
								//if the values are equal we need to clone, otherwise we would overwrite the old value of the component
								multiFieldValue = cloneMultiFieldValue(multiFieldValue);
							}

							if (multiFieldValue != null) {
								formContext.PersistentFieldValue(componentContext, fieldInfo.getRendererId(), multiFieldValue);
							}
						} catch (RendererException e) {
							logger.error(e.getMessage(), e);
							throw new ServletException(e.getMessage(), e);
						}
					}

					// Only the first value of the parameter is merged.
					multiFieldValue = renderer.setSubmittedField(multiFieldValue, componentContext, fieldInfo.getFieldName(), fieldValues[0], request);

					// Keyed by component name, so several fields of one component leave one entry:
					// the one from the last field processed.
					submittedMultiFieldValues.put(fieldInfo.getComponentName(), new SubmittedValue(multiFieldValue, renderer, fieldInfo.getRendererId()));

				} else {

					Object rendererValue;

					// A ValueListConverter gets every parameter value as a list; other converters
					// get only the first value, read through the renderer.
					if (converter instanceof ValueListConverter) {
						//list values are decoded here instead of by the renderer
						rendererValue = decodeList(fieldValues);
					} else {
						rendererValue = renderer.convertInput(fieldValues[0]);
					}

					Object newValue = ConverterHelper.convertToValue(converter, rendererValue, component, form.getLocale());

					try {
						// A failing submit is logged with renderer, converter and component and
						// then rethrown, which ends the whole request.
						component.submitValue(newValue);
					} catch (RuntimeException re) {
						logger.error("error submitting value " + (fieldValues == null ? null : (fieldValues.toString() + " / " + fieldValues.getClass())) + "\n" +
								"from renderer " + renderer.getClass() + "\n" +
								"with converter " + converter.getClass() + "\n" +
								"to component " + componentContext.getInstanceName());
						throw re;
					}

					if (!submittedFullForm) {
						submittedComponents.add(component);
					}

					jsonResponse.add(componentId, CONVERSION_OK);

					HtmlComponentRenderer mainRenderer = fieldInfo.getMainRenderer(RenderType.HTML);
					// The main renderer supplies the field updates, given the renderer that took
					// the input.
					jsonResponse.add(componentId, mainRenderer.updateFieldValues(component, renderer));
				}
			} catch (ValidatorException ve) {
				conversionOk = false;
				addExceptionToResponse("conversion", form, component, fieldInfo.getRendererId(), ve, form.getLocale(), false, false, jsonResponse);
				continue;
			}
		}


		// Runs after the loop so that every field of each multi-field component has been merged
		// before conversion.
		if (!convertMultiFieldValues(form, submittedMultiFieldValues, submittedComponents, jsonResponse)) {
			conversionOk = false;
		}

		if (submittedFullForm) {
			final String submittedByStr = request.getParameter("submit_by");
			// submit_by names the submit component that was used; empty or missing gives null.
			final HierarchicName submittedBy = Strings.isEmpty(submittedByStr) ? null : new HierarchicName(submittedByStr);
			form.setSubmittedBy(submittedBy);
			try {
				// A conversion failure blocks the submission even when validation is off.
				boolean submitAllowed = conversionOk;

				if (withValidation) {
					List<ValidatorException> exceptions = form.validateAllComponents();
					if (exceptions.size() > 0) {
						// All validation errors mark their parent containers, but only the first
						// one asks the browser to set focus.
						boolean isFirst = true;
						for (ValidatorException ve : exceptions) {
							addExceptionToResponse("validation", form, null, -1, ve, form.getLocale(), true, isFirst, jsonResponse);
							isFirst = false;
						}

						submitAllowed = false;
					}
				}

				form.setSubmitAllowed(submitAllowed);

				if (submitAllowed) {
					final String confirmMessage = form.getConfirmMessage(submittedBy);

					// Without a confirm message the submission is processed now. Otherwise the
					// client gets the message, plus send_confirmation when the definition writes
					// to the connector, has an exit calculator or has a submit target calculator.
					// The saveSubmission action runs processSubmission later.
					if (confirmMessage == null) {
						processSubmission(form, jsonResponse);
					} else {
						jsonResponse.put("confirm_message", confirmMessage);

						final FormDefinition formDef = form.getDefinition();

						if (formDef.writeDataToConnector(submittedBy) || formDef.hasExitCalculator() || formDef.getSubmitTargetCalculator(submittedBy) != null) {
							jsonResponse.put("send_confirmation", "true");
						}
					}

					// For a child form, the value for the parent comes from the submit-to-parent
					// calculator, run on the submit component's data context, or else from the
					// named component. It is turned into a string by the parent dialog renderer's
					// converter and sent as parent-target, together with the parent's renderer id.
					// This also happens when a confirm message was sent.
					final FieldInfo parentFieldInfo = form.getParentFieldInfo();
					if (parentFieldInfo != null) {
						//child form, replace the value of the submitComponent in the parent component

						FormDefinition formDef = form.getDefinition();
						Object newParentValue;
						Calculator calculator = formDef.getSubmitToParentCalculator(submittedBy);
						if (calculator != null) {
							final SubmitComponent submitComponent = form.getSubmitComponent(submittedBy);
							newParentValue = calculator.getValue(submitComponent.getContext().getDataContext());
						} else {
							FormComponent valueComponent = form.getComponent(formDef.getSubmitToParentName());
							if (valueComponent != null) {
								newParentValue = valueComponent.getValue();
							} else {
								newParentValue = null;

								logger.error("component definied for submit-to-parent does not exist");
							}
						}
						DialogWindowRenderer parentRenderer = (DialogWindowRenderer) parentFieldInfo.getRendererInstance(RenderType.HTML);
						final ComponentConverter<Object, String> converter = parentFieldInfo.getComponent().getContext().getConverter(parentRenderer);
						String valueStr = converter.convertToOutput(newParentValue, form.getLocale());
						jsonResponse.put("parent-target", valueStr);
						jsonResponse.put("parent-component", parentFieldInfo.getComponentRendererId());
					}
				}
			} finally {
				// Ends the submission in finally, so it ends even when processing throws.
				form.endSubmission();
			}
		} else {
			// For partial submissions; submittedComponents is never null on this path.
			postprocessComponentSubmission(submittedComponents, affectedReadonly, affectedHidden, jsonResponse);
		}

		if (logger.isDebugEnabled()) {
			logger.debug(jsonResponse.toFormattedString());
		}

		return jsonResponse;
	}

	/**
	 * The exit recalculation over all child components runs before the connector write, so the
	 * connector gets the recalculated values. A redirect target is sent only for forms without a
	 * parent.
	 */
	private static void processSubmission(FormContext form, JSONObject jsonResponse) {
		CalculatorFactory.recalcOnExit(form.getChildComponents(true));

		submitToConnector(form, jsonResponse);

		final FieldInfo parentFieldInfo = form.getParentFieldInfo();
		if (parentFieldInfo == null) {
			String target = form.getTargetAfterSubmit();
			if (target != null) {
				target = HtmlFormRenderer.getNextPageUri(target, form);
				jsonResponse.put("target", target);
			}
		}
	}

	/**
	 * Order of steps: recalculate; send the changed values and row actions; add the changed
	 * components to the submitted set; validate them all; report readonly/hidden changes; then
	 * option reloads and rerenders. The caller's submittedComponents set grows in the process and
	 * must not be null.
	 */
	static void postprocessComponentSubmission(Set<FormComponent> submittedComponents, Collection<FormComponent> affectedReadonly, Collection<FormComponent> affectedHidden, JSONObject jsonResponse) {
		List<AutomaticAction> responseActions = new ArrayList<AutomaticAction>(1);
		List<FormComponent> changedComponents = CalculatorFactory.recalcAffectedComponents(submittedComponents, true, affectedReadonly, affectedHidden, responseActions);

		addUpdateInfos(changedComponents, jsonResponse);

		addReponseActions(responseActions, jsonResponse);

		submittedComponents.addAll(changedComponents);

		validateComponents(submittedComponents, jsonResponse);

		checkAffectedComponentStates(affectedReadonly, affectedHidden, jsonResponse);

		checkAffectedOptions(submittedComponents, jsonResponse);

		checkAffectedRenderer(submittedComponents, jsonResponse);
	}

	/**
	 * Turns CREATE_ROW and DELETE_ROW modifiers into script call strings, for example
	 * fe_insertNewRow('c12',3); other actions are dropped. No key is written when the list is null
	 * or empty.
	 */
	static void addReponseActions(List<AutomaticAction> responseActions, JSONObject jsonResponse) {
		if (responseActions != null && !responseActions.isEmpty()) {
			List<String> actions = new ArrayList<String>(responseActions.size());
			for (AutomaticAction action : responseActions) {
				RepeatModifier.Modifier mod = action.getModifier();
				if (mod.getAction() == RepeatModifier.Action.CREATE_ROW) {
					actions.add("fe_insertNewRow('" + action.getComponentId() + "'," + mod.getIndex() + ")");
				} else if (mod.getAction() == RepeatModifier.Action.DELETE_ROW) {
					actions.add("fe_deleteThisRow('" + action.getComponentId() + "'," + mod.getIndex() + ")");
				}
			}
			jsonResponse.put("response_actions", actions);
		}
	}

	/**
	 * Numbers and Strings are returned as they are. Other objects are cloned by reflection; if
	 * cloning is not supported, a warning is logged and the same object is returned, so it stays
	 * shared.
	 */
	private static <O> O cloneMultiFieldValue(O fieldValue) {
		if (fieldValue instanceof Number || fieldValue instanceof String) {
			//don't clone value objects
			return fieldValue;
		}

		try {
			fieldValue = (O) ReflectionHelper.cloneInstance(fieldValue);
		} catch (CloneNotSupportedException e) {
			logger.warn("Could not clone multiField instance.");
			//ignore clone not supported
		}

		return fieldValue;
	}

	/**
	 * After form.submit, a connector error is sent as save_exception, and keep_page is added when
	 * the form is set to stay on such an error.
	 */
	private static void submitToConnector(FormContext form, JSONObject jsonResponse) {
		form.submit();

		String connectorError = form.getConnectorError();
		if (connectorError != null) {
			jsonResponse.put("save_exception", connectorError);
			if (form.stayAfterConnectorError()) {
				jsonResponse.put("keep_page", "true");
			}
		}
	}

	/**
	 * For each submitted component, its definition maps affected component names to sets of HTML
	 * renderer indexes. Names are resolved relative to the changed component, and a ComponentList
	 * expands to its entries. Each target gets an updateFields object with rerender info for every
	 * index.
	 */
	static void checkAffectedRenderer(Collection<FormComponent> submittedComponents, JSONObject jsonResponse) {
		for (FormComponent component : submittedComponents) {
			ComponentContext changedContext = component.getContext();

			ComponentDefinition componentDefinition = changedContext.getComponentDefinition();
			Map<HierarchicName, IntSet> affectedRenderers = componentDefinition.getAffectedRenderer(RenderType.HTML);
			if (affectedRenderers != null) {
				for (Map.Entry<HierarchicName, IntSet> entry : affectedRenderers.entrySet()) {
					HierarchicName affectedComponentName = entry.getKey();
					FormComponent affectedComponent = changedContext.getReferredComponent(affectedComponentName);
					List<FormComponent> affectedComponents;
					if (affectedComponent instanceof ComponentList) {
						affectedComponents = ((ComponentList) affectedComponent).getValue();
					} else {
						affectedComponents = Arrays.asList(affectedComponent);
					}

					for (FormComponent rerenderComponent : affectedComponents) {
						ComponentContext affectedContext = rerenderComponent.getContext();
						String componentId = affectedContext.getComponentId();

						JSONObject updateField = new JSONObject();

						for (int rendererIndex : entry.getValue().toArray()) {
							HtmlComponentRenderer.addRerenderInfo(updateField, rendererIndex);
						}

						JSONObject resultMap = new JSONObject();
						resultMap.add("updateFields", updateField);
						jsonResponse.add(componentId, resultMap);
					}
				}
			}
		}
	}

	/**
	 * UniqueArrayList keeps each target once even when several submitted components affect it.
	 * Each target gets a renderContent instruction, and its options and option tree are reset so
	 * they are built anew on render.
	 */
	static void checkAffectedOptions(Collection<FormComponent> submittedComponents, JSONObject jsonResponse) {

		List<FormComponent> rerenderComponents = new UniqueArrayList<FormComponent>(8);

		for (FormComponent component : submittedComponents) {
			ComponentContext context = component.getContext();
			ComponentDefinition componentDefinition = context.getComponentDefinition();
			List<HierarchicName> affectedOptions = componentDefinition.getAffectedOptionListCalculations();
			addToRerenderList(rerenderComponents, affectedOptions, context);

			List<HierarchicName> affectedOptionTrees = componentDefinition.getAffectedOptionTreeCalculations();
			addToRerenderList(rerenderComponents, affectedOptionTrees, context);
		}

		for (FormComponent rerenderComponent : rerenderComponents) {
			ComponentContext affectedContext = rerenderComponent.getContext();
			String componentId = affectedContext.getComponentId();

			jsonResponse.add(componentId, "renderContent", componentId);

			affectedContext.resetOptions();
			affectedContext.resetOptionTree();
		}
	}

	/**
	 * Accepts a null name list; names that resolve to null are skipped, and lists are expanded to
	 * their entries.
	 */
	private static void addToRerenderList(List<FormComponent> rerenderComponents, List<HierarchicName> affectedOptions, ComponentContext baseContext) {
		if (affectedOptions != null) {
			for (HierarchicName componentName : affectedOptions) {
				FormComponent affectedComponent = baseContext.getReferredComponent(componentName);
				if (affectedComponent instanceof ComponentList) {
					for (FormComponent affectedListComponent : ((ComponentList) affectedComponent).getValue()) {
						rerenderComponents.add(affectedListComponent);
					}
				} else if (affectedComponent != null) {
					rerenderComponents.add(affectedComponent);
				}
			}
		}
	}

	/**
	 * Passes null as the input renderer because these values come from calculation, not from a
	 * submitted field.
	 */
	static void addUpdateInfos(List<FormComponent> changedComponents, JSONObject jsonResponse) {
		for (FormComponent changedComponent : changedComponents) {
			ComponentContext context = changedComponent.getContext();
			HtmlComponentRenderer mainRenderer = context.getApprovedRenderer(RenderType.HTML);

			jsonResponse.add(context.getComponentId(), mainRenderer.updateFieldValues(changedComponent, null));
		}
	}

	/**
	 * validatedComponents is new for each component, so duplicates are skipped only within that
	 * component's own affected validations; one component can be validated again later in the
	 * loop.
	 */
	static void validateComponents(Collection<FormComponent> changedComponents, JSONObject jsonResponse) {
		for (FormComponent component : changedComponents) {
			Collection<FormComponent> validatedComponents = new ArrayList<FormComponent>();
			validateComponent(component, jsonResponse);

			validatedComponents.add(component);

			validateAffectedComponents(component, validatedComponents, jsonResponse);
		}
	}

	/**
	 * Each state name doubles as the CSS class that the browser adds or removes.
	 */
	static void checkAffectedComponentStates(Collection<FormComponent> affectedReadonly, Collection<FormComponent> affectedHidden, JSONObject jsonResponse) {
		checkAffectedComponentStates("fe_cattr_readonly", affectedReadonly, jsonResponse);
		checkAffectedComponentStates("fe_cattr_hidden", affectedHidden, jsonResponse);
	}

	/**
	 * Compares each component's last sent state with isReadonly(true) or isHidden(true), and sends
	 * only changes. A readonly change on a ReadonlyRenderer also rerenders the content and
	 * re-renders the label, if shown, into a string. A hidden change adds the configured effect
	 * unless it is "none". Any other state name throws IllegalArgumentException.
	 */
	private static void checkAffectedComponentStates(String checkState, Collection<FormComponent> affectedComponents, JSONObject jsonResponse) {
		if (affectedComponents == null) {
			return;
		}

		boolean checkHiddenState = "fe_cattr_hidden".equals(checkState);

		List<FormComponent> hiddenChangedComponents = null;
		if (checkHiddenState) {
			hiddenChangedComponents = new ArrayList<FormComponent>(affectedComponents.size());
		}

		for (FormComponent component : affectedComponents) {
			ComponentContext context = component.getContext();

			boolean oldState, newState;
			if ("fe_cattr_readonly".equals(checkState)) {
				oldState = context.getLastReadonlyState();
				newState = context.isReadonly(true);
			} else if (checkHiddenState) {
				oldState = context.getLastHiddenState();
				newState = context.isHidden(true);
			} else {
				throw new IllegalArgumentException("unkown state " + checkState);
			}

			if (newState != oldState) {
				if (logger.isDebugEnabled()) {
					logger.debug("CHANGED state " + checkState + " of component " + context.getInstanceName() + " to " + newState);
				}

				String componentId = context.getComponentId();
				HtmlComponentRenderer componentRenderer = context.getApprovedRenderer(RenderType.HTML);

				if ("fe_cattr_readonly".equals(checkState) && componentRenderer instanceof ReadonlyRenderer) {
					jsonResponse.add(componentId, "renderContent", componentId);

					if (context.showLabel(RenderType.HTML)) {
						try {
							XHTMLStringWriter out = XHTMLStringWriter.createInstance(ActionHandler.RENDER_ENCODING, true);
							componentRenderer.renderLabelElement(context, out);
							out.close();

							jsonResponse.add(componentId, "updateLabel", out.toString());
						} catch (Exception e) {
							//log and ignore exceptions during label update
							logger.error(e.getMessage(), e);
						}
					}
				}

				jsonResponse.add(componentId, newState ? "addclass" : "removeclass", checkState);

				if (checkHiddenState) {
					hiddenChangedComponents.add(component);

					//send the configured effect for the hidden state change
					String effectName = context.getComponentDefinition().getHiddenEffect(newState);
					if (effectName != null && !"none".equals(effectName)) {
						jsonResponse.add(componentId, "effect", effectName);
					}
				}
			}
		}

		if (checkHiddenState) {
			// Sums the net hidden change per layout, +1 for each child hidden now and -1 for each
			// child shown, reading getLastHiddenState as the new state.
			Map<String, LayoutContext> layoutId2parentContainer = new HashMap<String, LayoutContext>(4);
			CountingCollection<String> newHiddenCount = new CountingCollection<String>();

			for (FormComponent changedComponent : hiddenChangedComponents) {
				ComponentContext context = changedComponent.getContext();
				LayoutContext layoutContext = context.getParentLayoutContext();

				if (layoutContext != null) {
					ComponentContainer parentContainer = context.getParentContainer();
					String layoutId = layoutContext.getFullId();

					layoutId2parentContainer.put(layoutId, layoutContext);
					boolean newHiddenState = context.getLastHiddenState();
					newHiddenCount.add(layoutId, newHiddenState ? 1 : -1);
				}
			}

			for (Map.Entry<String, LayoutContext> entry : layoutId2parentContainer.entrySet()) {
				String layoutId = entry.getKey();
				Collection<ComponentContext> allChildren = entry.getValue().getChildComponents();

				boolean allChildrenHidden = true;
				int currentHiddenCount = 0;
				for (ComponentContext childContext : allChildren) {
					if (childContext.getLastHiddenState()) {
						currentHiddenCount++;
					} else {
						allChildrenHidden = false;
					}
				}

				// The second case finds layouts whose children were all hidden before this
				// request. Example: 3 children all hidden, 1 now shown; the current hidden count 2
				// minus the net change -1 gives 3, which equals the child count, so "false" is
				// sent.
				if (allChildrenHidden) {
					jsonResponse.add(layoutId, "allChildrenHidden", "true");
				} else if (currentHiddenCount-newHiddenCount.getCount(layoutId) == allChildren.size()) {
					jsonResponse.add(layoutId,"allChildrenHidden", "false");
				}
			}
		}
	}

	/**
	 * List entries already in validatedComponents are skipped; a single referred component is
	 * validated and recorded.
	 */
	static void validateAffectedComponents(FormComponent component, Collection<FormComponent> validatedComponents, JSONObject jsonResponse) {
		ComponentContext context = component.getContext();
		ComponentDefinition componentDefinition = context.getComponentDefinition();
		List<HierarchicName> affectedValidation = componentDefinition.getAffectedValidations();
		if (affectedValidation != null) {
			for (HierarchicName componentName : affectedValidation) {
				FormComponent affectedComponent = context.getReferredComponent(componentName);
				if (affectedComponent instanceof ComponentList) {
					for (FormComponent affectedListComponent : ((ComponentList) affectedComponent).getValue()) {
						if (!validatedComponents.contains(affectedListComponent)) {
							validateComponent(affectedListComponent, jsonResponse);
							validatedComponents.add(affectedListComponent);
						}
					}
				} else if (affectedComponent != null) {
					validateComponent(affectedComponent, jsonResponse);
					validatedComponents.add(affectedComponent);
				}
			}
		}
	}

	/**
	 * An error is added as a "validation" entry without focus or parent marking. On success an
	 * empty entry is added only when the component id is not in the response yet.
	 */
	static void validateComponent(FormComponent component, JSONObject jsonResponse) {
		try {
			component.getContext().validateComponent();
		} catch (ValidatorException ve) {
			FormContext form = component.getContext().getParentForm();
			addExceptionToResponse("validation", form, null, -1, ve, form.getLocale(), false, false, jsonResponse);
			return;
		}

		//if validation was ok add the componentId to the response
		String cId = component.getContext().getComponentId();
		if (!jsonResponse.contains(cId)) {
			jsonResponse.put(cId, new JSONObject());
		}
	}

	/**
	 * A single empty value means an empty selection. Values containing "%25" are decoded twice as
	 * ISO-8859-1, for example "a%2525b" becomes "a%25b" and then "a%b". Other values pass
	 * unchanged, and on an encoding exception the raw value is kept.
	 */
	private static List<String> decodeList(String[] values) {
		List<String> decoded = new ArrayList<String>(values.length);
		//a single empty value stands for an empty selection
		if (values.length == 1 && values[0].length() == 0) {
			return decoded;
		}
		for (String value : values) {
			try {
				//values containing an encoded percent sign are decoded twice
				if (value.contains("%25")) {
					value = URLDecoder.decode(value, "ISO-8859-1");
					value = URLDecoder.decode(value, "ISO-8859-1");
				}

				decoded.add(value);
			} catch (UnsupportedEncodingException e) {
				logger.error(e.getMessage(), e);
				decoded.add(value);
			}
		}
		return decoded;
	}

	/**
	 * ping: parses the form id (a bad id throws NumberFormatException), looks up an existing
	 * session without creating one when the form asks for that, and answers with empty JSON.
	 * uploadState: returns running and finished uploads for the form named by uploadId.
	 * saveSubmission: runs the deferred submission, wrapped in continueSubmission and
	 * endSubmission. Unknown actions write nothing.
	 */
	private static void handleAction(String action, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		JSONObject json = null;

		if (action.startsWith(PARAM_PING_PREFIX)) {
			long formId = Long.parseLong(action.substring(PARAM_PING_PREFIX.length()));
			if (logger.isDebugEnabled()) {
				logger.debug("received ping for " + formId);
			}

			FormContext formContext = FormContext.getFormContext(formId);
			if (formContext.keepSessionOnPing()) {
				request.getSession(false);
			}

			JSONObject.writeEmptyToResponse(response, ActionHandler.RENDER_ENCODING);
		} else if (action.equals("uploadState")) {
			String fieldName = (String) request.getParameter("uploadId");

			request.getSession(false);

			FieldInfo info = FieldInfo.extractComponentData(fieldName);
			json = new JSONObject();
			UploadController controller = SubmissionServlet.getUploadController(info.getFormId());
			controller.appendRunningUploadStates(json);
			controller.appendFinishedUploads(json);
		} else if (action.equals("saveSubmission")) {
			json = new JSONObject();
			long formId = getFormIdFromRequest(request);

			FormContext form = FormContext.getFormContext(formId);
			// Throws unless the form still reports a valid submission.
			if (!form.isValidSubmission()) {
				throw new ServletException("saveSubmission not allowed on form " + formId);
			}

			form.continueSubmission();
			try {
				processSubmission(form, json);
			} finally {
				form.endSubmission();
			}
		}

		if (json != null) {
			if (logger.isDebugEnabled()) {
				logger.debug(json.toFormattedString());
			}
			json.writeToResponse(response, ActionHandler.RENDER_ENCODING);
		}
	}

	/**
	 * Converts each merged value with the converter of its renderer, or of the main renderer when
	 * none was stored. The persistent working value is removed only after a successful submit. A
	 * validation error adds a "conversion" entry; reflection and other failures are only logged.
	 * Returns false if any entry failed, and true for an empty map.
	 */
	private static <V, O> boolean convertMultiFieldValues(FormContext form, Map<HierarchicName, SubmittedValue> submittedMultiFieldValues, Set<FormComponent> submittedComponents, JSONObject jsonResponse) {
		boolean conversionOk = true;
		for (Map.Entry<HierarchicName, SubmittedValue> entry : submittedMultiFieldValues.entrySet()) {
			HierarchicName componentName = entry.getKey();
			FormComponent<V> component = form.getComponent(componentName);
			try {
				O value = (O) entry.getValue().value;
				HtmlComponentRenderer<O> renderer = entry.getValue().renderer;

				ComponentContext context = component.getContext();

				HtmlComponentRenderer<O> mainRenderer = context.getRenderer(RenderType.HTML);
				if (renderer == null) {
					renderer = mainRenderer;
				}

				ComponentConverter<V, O> converter = context.getConverter(renderer);

				V newValue = ConverterHelper.convertToValue(converter, value, component, form.getLocale());

				// If conversion returned the working object itself, a copy is submitted so the
				// component does not share it; Binary values are submitted as they are.
				if (newValue == value && value != null && !(value instanceof Binary)) {
					//value is the old one reused or the conversion just returned the object
					newValue = cloneMultiFieldValue(newValue);
				}

				component.submitValue(newValue);


				String componentId = context.getComponentId();
				context.getParentForm().removePersistentFieldValue(context, entry.getValue().rendererId);

				if (submittedComponents != null) {
					submittedComponents.add(component);
				}

				jsonResponse.add(componentId, CONVERSION_OK);
				jsonResponse.add(componentId, mainRenderer.updateFieldValues(component, renderer));
			} catch (IllegalAccessException e) {
				conversionOk = false;
				logger.error(e.getMessage(), e);
			} catch (ClassNotFoundException e) {
				conversionOk = false;
				logger.error(e.getMessage(), e);
			} catch (InstantiationException e) {
				conversionOk = false;
				logger.error(e.getMessage(), e);
			} catch (ValidatorException ve) {
				conversionOk = false;
				addExceptionToResponse("conversion", form, component, entry.getValue().rendererId, ve, form.getLocale(), false, false, jsonResponse);
			} catch (Throwable t) {
				conversionOk = false;
				logger.error(t.getMessage(), t);
			}

		}
		return conversionOk;
	}

	/**
	 * The referer is read before parsing because the response redirects back to it. Progress goes
	 * through the monitor-backed item factory, and StopUploadException marks a stopped upload.
	 * Other errors get a message in the first accepted browser locale and are recorded on the
	 * monitor; finished is always called.
	 */
	private static void handleFileUpload(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String referer = request.getHeader("referer");

		request.setCharacterEncoding("UTF-8");
		UploadMonitor monitor = new UploadMonitor(request);

		MonitoredDiskFileItemFactory factory = new MonitoredDiskFileItemFactory(monitor);
		ServletFileUpload upload = new ServletFileUpload(factory);

		try {
			List<FileItem> items = upload.parseRequest(request);
			setBinaryFromUpload(items);
		}  catch (UploadMonitor.StopUploadException e) {
			//intentional
			logger.debug("stopped upload");
		} catch (Exception e) {
			String message;
			if (e instanceof InternationalizedRuntimeException) {
				Locale locale = LocaleHelper.getFirstAcceptedBrowserLocale(request, EngineProperties.getInstance().getDefaultLocale());
				message = ((InternationalizedRuntimeException) e).getMessage(locale);
			} else {
				message = e.getMessage();
			}
			logger.error(message, e);

			monitor.error(message);
			if (monitor.getFieldName() == null) {
				//field name not set, get it from referer
				String fieldName = referer.substring(referer.lastIndexOf('=') + 1);
				monitor.setFieldName(fieldName);
			}
		} finally {
			monitor.finished();
		}

		response.sendRedirect(referer);
	}

	/**
	 * Skips plain form fields. Each file becomes a Binary whose name loses any client path through
	 * File.getName. The renderer merges it, with a validation error only logged, and it is
	 * converted as a single multi-field entry. The null set and the throwaway JSON object are
	 * passed because no response is built here.
	 */
	private static void setBinaryFromUpload(List<FileItem> items) throws ServletException {
		for (FileItem item : items) {
			String name = item.getFieldName();
			if (item.isFormField()) {
				continue;
			}

			FieldInfo fieldInfo = FieldInfo.extractComponentData(name);

			if (fieldInfo != null) {
				FormContext form = fieldInfo.getFormContext();
				Binary binary = new FileItemBinary(item);

				String fileName = new File(item.getName()).getName();
				String mimetype = item.getContentType();

				binary.setName(fileName);
				binary.setContentType(mimetype);

				JSONObject tempJson = new JSONObject();

				HtmlComponentRenderer renderer = fieldInfo.getRendererInstance(RenderType.HTML);

				try {
					binary = (Binary) renderer.setSubmittedField(binary, fieldInfo.getComponent().getContext(), null, null, null);
				} catch (ValidatorException e) {
					logger.error(e.getMessage(), e);
				}

				Map<HierarchicName, SubmittedValue> binaries = new HashMap<HierarchicName, SubmittedValue>();
				binaries.put(fieldInfo.getComponentName(), new SubmittedValue(binary, renderer, fieldInfo.getRendererId()));

				convertMultiFieldValues(form, binaries, null, tempJson);
			} else {
				logger.warn("upload is not from regular component");
			}
		}
	}

	/**
	 * Drops the first character and parses the rest, so "f17" gives 17. A missing parameter gives
	 * -1, and an unparsable one is logged and also gives -1.
	 */
	static long getFormIdFromRequest(HttpServletRequest request) {
		String formName = request.getParameter("form_name");
		if (formName == null) {
			return -1;
		}

		try {
			return Long.parseLong(formName.substring(1));
		} catch (NumberFormatException nfe) {
			logger.error("invalid form name parameter " + formName);
			return -1l;
		}
	}

	/**
	 * Finds the component from the exception when none is given. The message is HTML-encoded. The
	 * element pointer is sent only when a renderer id is known. Focus is set only on components
	 * that are not readonly. IMMEDIATE advice mode adds a tooltip at the first field id for
	 * FIELDS, or "true" otherwise. Errors without a component go under c_unknown.
	 */
	private static void addExceptionToResponse(String type, FormContext form, FormComponent component, int rendererId, ValidatorException ve, Locale locale, boolean markParents, boolean setFocus, JSONObject jsonResponse) {
		HierarchicName cId = ve.getComponentId();
		if (component == null && cId != null) {
			component = form.getComponent(cId);
		}

		JSONObject fieldData = new JSONObject();
		fieldData.put(type, "error");

		String message = ve.getFullMessage(locale);
		message = JspTools.htmlEncode(message);

		fieldData.put("message", message);
		if (rendererId > -1 && component != null) {
			fieldData.put("element", component.getContext().getComponentRenderId(rendererId) + ":" + "renderer");
		}

		if (component != null) {
			ComponentContext context = component.getContext();

			String firstFieldId = null;
			if (setFocus) {
				boolean readonly = context.getLastReadonlyState();
				if (!readonly) {
					firstFieldId = Strings.emptyIfNull(HtmlFormRenderer.getFirstFieldId(context));

					fieldData.put("setFocus", firstFieldId);
				}
			}

			FormDefinition.AdviceType adviceType = context.getComponentDefinition().getAdviceType();
			FormDefinition.AdviceMode adviceMode = context.getComponentDefinition().getAdviceMode();

			if (adviceMode == FormDefinition.AdviceMode.IMMEDIATE) {
				if (adviceType == FormDefinition.AdviceType.FIELDS) {
					if (firstFieldId == null) {
						firstFieldId = HtmlFormRenderer.getFirstFieldId(context);
					}
					if (!Strings.isEmpty(firstFieldId)) {
						fieldData.put("immediateTooltip", firstFieldId);
					}
				} else {
					fieldData.put("immediateTooltip", "true");
				}
			}

			jsonResponse.add(context.getComponentId(), fieldData);

			if (markParents) {
				markParentsWithInvalidChildren(context, jsonResponse);
			}
		} else {
			logger.warn("Unknown component!", ve);

			jsonResponse.put("c_unknown", fieldData);
		}
	}

	/**
	 * Marks the whole layout chain, then every container from the direct parent up to the owning
	 * form, with invalidChildren.
	 */
	private static void markParentsWithInvalidChildren(ComponentContext context, JSONObject jsonResponse) {
		ComponentContainer parent = context.getParentContainer();

		markParentLayoutWithInvalidChilds(context, jsonResponse);

		FormContext parentForm = context.getParentForm();
		while (parent != parentForm) {
			jsonResponse.add(parent.getContext().getComponentId(), "invalidChildren", "true");

			parent = parent.getContext().getParentContainer();
		}

	}

	/**
	 * Walks this context's layout chain upward, then recurses with the parent container's context
	 * until a container has no context.
	 */
	private static void markParentLayoutWithInvalidChilds(ComponentContext context, JSONObject jsonResponse) {
		LayoutContext layoutContext = context.getParentLayoutContext();
		while (layoutContext != null) {
			String layoutId = layoutContext.getFullId();

			jsonResponse.add(layoutId, "invalidChildren", "true");
			//mark layout container invalid children

			layoutContext = layoutContext.getParentLayoutContext();
		}

		ComponentContainer parentContainer = context.getParentContainer();
		ComponentContext parentComponentContext = parentContainer.getContext();
		if (parentComponentContext != null) {
			markParentLayoutWithInvalidChilds(parentComponentContext, jsonResponse);
		}
	}

	/**
	 * Creates the controller on first use and registers a destroy callback on the form that
	 * removes it again. The lock keeps two threads from creating two controllers for one form.
	 */
	static UploadController getUploadController(final long formId) {
		synchronized (uploadingForms) {
			UploadController existing = uploadingForms.get(formId);
			if (existing == null) {
				existing = new UploadController();
				uploadingForms.put(formId, existing);
				FormContext.getFormContext(formId).addDestroyCallback(new CleanupCallback() {

					public void cleanup() {
						synchronized (uploadingForms) {
							uploadingForms.remove(formId);
						}
					}
				});
			}
			return existing;
		}
	}
}
