/*
 * In-page modal dialog (ModalDialogRenderer): a click on the trigger shows the dialog container
 * over a dimmed page and loads url (an iframe with the dialog page) into its content element. The
 * title bar drags the dialog, the close handle or fe_hideModalDialog() closes it.
 */
var FE_modal = null;

function fe_showModalDialog(triggerId, dialogId, contentId, url, loadMsg) {
	var t = $(triggerId);
	if (t) t.observe('click', function () {
		var d = $(dialogId), c = $(contentId), o = $('fe_mdialog_overlay'), v = document.viewport.getDimensions(), x;
		if (!d || !c) return;
		fe_hideModalDialog();
		if (!o) document.body.appendChild(o = new Element('div', {id: 'fe_mdialog_overlay'}));
		o.style.display = 'block';
		d.setStyle({display: 'block', position: 'fixed', zIndex: 901});
		d.setStyle({left: Math.max(0, (v.width - d.getWidth()) / 2) + 'px', top: Math.max(0, (v.height - d.getHeight()) / 3) + 'px'});
		if (!d._feInit) {
			d._feInit = true;
			if (window.Draggable) new Draggable(d, {handle: 'fe_mdialog_drag_handle', starteffect: null, endeffect: null});
			if ((x = d.down('.fe_mdialog_close_handle'))) x.observe('click', function (e) { e.stop(); fe_hideModalDialog(); });
		}
		c.update(new Element('span', {'class': 'fe_mdialog_loading'}).update(String(loadMsg).escapeHTML()));
		new Ajax.Updater(c, url, {method: 'get'});
		FE_modal = {dialog: d, content: c};
	});
}

/** Closes the open modal dialog; false when none is open. */
function fe_hideModalDialog() {
	var m = FE_modal, o = $('fe_mdialog_overlay');
	if (!m) return false;
	FE_modal = null;
	m.dialog.hide();
	if (o) o.hide();
	setTimeout(function () { m.content.update(''); }, 0);
	return true;
}
