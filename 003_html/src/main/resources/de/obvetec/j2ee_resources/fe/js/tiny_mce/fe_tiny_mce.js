/*
 * Glue between TinyMCE and the forms engine (TinyMCERenderer): a changed editor writes its content
 * back into the textarea and fires the textarea's change, which submits the field.
 */
function fe_tinymceOnInitHandler(ed) {
	ed.onChange.add(fe_tinymceOnChange);
}

function fe_tinymceOnChange(ed) {
	var ta = document.getElementById(ed.id);
	ed.save();
	if (ta && ta.onchange) ta.onchange();
}
