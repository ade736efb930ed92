/*
 * Client side of the forms engine (needs Prototype): ajax submission of fields and forms, the
 * JSON answers of the server, repeats, trees, option tables, dialogs, uploads and tooltips.
 * Ids: component "fe:<form>:<name>", renderer area "<component>:<index>:renderer".
 */
var FE = {ctx: '', queue: [], busy: false, unload: {}, messages: {}, uploads: {}, dialog: null};

// The context path is the part of this script's own URL before "/IMX_RESOURCE".
(function () {
	var s = document.getElementsByTagName('script'), i, m;
	for (i = s.length - 1; i >= 0; i--) {
		m = (s[i].getAttribute('src') || '').match(/^(.*?)\/IMX_RESOURCE[\/?]fe\/js\/engine\.js/);
		if (m) { FE.ctx = m[1]; break; }
	}
})();

window.onbeforeunload = function () {
	for (var k in FE.unload) return FE.unload[k];
};

function noop() {}

function fe_log(m) {
	if (window.console) console.log(m);
}

function fe_eval(s) {
	try { (new Function(s))(); } catch (e) { fe_log(e); }
}

function fe_focus(id) {
	var f = id && $(id);
	if (f) try { f.focus(); } catch (e) {}
}

/* ---- requests: one at a time, in the order they were made ---- */

function fe_request(url, params, done) {
	FE.queue.push([url, params, done]);
	if (!FE.busy) fe_next();
}

function fe_next() {
	var r = FE.queue.shift(), fired = false;
	FE.busy = !!r;
	if (!r) return;
	function fin() { if (!fired) { fired = true; fe_next(); } }
	new Ajax.Request(r[0], {parameters: r[1], evalJS: false, evalJSON: false,
		onComplete: function (t) { try { if (r[2]) r[2](t); } finally { fin(); } },
		onException: function (q, e) { fe_log(e); fin(); }});
}

function fe_ok(t) {
	if (t.status >= 200 && t.status < 300) return true;
	fe_log('request failed: ' + t.status);
	return false;
}

function fe_json(t) {
	var s = fe_ok(t) ? (t.responseText || '').strip() : '';
	return s.charAt(0) == '{' ? s.evalJSON() : null;
}

function fe_html(t) {
	return fe_ok(t) ? t.responseText : null;
}

function fe_answer(t) {
	var j = fe_json(t);
	if (j) fe_apply(j);
}

function fe_formId(id) {
	return String(id).split(':')[1];
}

function fe_url(formId) {
	var f = document.forms['f' + formId];
	return (f && f.getAttribute('action')) || 'Submission';
}

function fe_action(params, done) {
	fe_request(FE.ctx + '/FEAction', params, done);
}

/** The render id ("<component>:<index>") of the renderer area around el. */
function fe_renderId(el) {
	for (el = $(el); el && el.nodeType == 1; el = el.parentNode)
		if (/:\d+:renderer$/.test(el.id)) return el.id.replace(/:renderer$/, '');
	return null;
}

function fe_area(rid) {
	return $(rid + ':renderer_popup_container') || $(rid + ':renderer');
}

/* ---- field submission ---- */

function fe_value(el) {
	var t = el.type;
	if (!/^(INPUT|SELECT|TEXTAREA)$/.test(el.tagName) || /^(submit|button|reset|file|image)$/.test(t)) return null;
	if ((t == 'checkbox' || t == 'radio') && !el.checked) return null;
	if (t == 'select-multiple') {
		t = $A(el.options).findAll(function (o) { return o.selected; }).pluck('value');
		return t.length ? t : [''];
	}
	return el.value;
}

function fe_addParam(p, el) {
	var v = fe_value(el), n = el.name || el.id;
	if (v !== null && n) p[n] = p[n] === undefined ? v : [].concat(p[n], v);
}

/** Posts the given fields (elements or ids) and applies the answer. */
function ajaxSubmit() {
	var p = {}, id = null;
	$A(arguments).each(function (el) {
		el = $(el);
		if (el) { fe_addParam(p, el); id = id || el.name || el.id; }
	});
	if (id) fe_request(fe_url(fe_formId(id)), p, fe_answer);
}

/** Posts one value under a field name that has no element of its own. */
function fe_send(name, value) {
	var p = {};
	p[name] = value;
	fe_request(fe_url(fe_formId(name)), p, fe_answer);
}

function fe_fire(f) {
	if (f.onchange) f.onchange(); else ajaxSubmit(f);
}

/** Sets a field and fires its change. One-shot command fields are emptied again afterwards. */
function fe_changeValue(f, v) {
	f = $(f);
	if (!f) return;
	f.value = v === null || v === undefined ? '' : v;
	fe_fire(f);
	if (/:(add|inc|dec|toggle|set)$/.test(f.id)) f.value = '';
}

function sendValue(el, v) {
	fe_send(fe_renderId(el), v);
}

function deleteValue(el, suffix) {
	fe_changeValue(fe_renderId(el) + suffix, '');
}

function doOnChange(el) {
	el = $(el);
	if (el && el.onchange) el.onchange();
}

function leaveCurrentField() {
	var a = document.activeElement;
	if (a && a.form && a.blur) { a.blur(); fe_focus(a); }
}

function fe_disableAutocomplete(id) {
	var f = $(id);
	if (f) f.setAttribute('autocomplete', 'off');
}

/** Disabled options cannot be chosen: the last valid choice comes back. */
function checkSelection(s) {
	var o = s.options[s.selectedIndex];
	if (o && o.disabled) {
		s.selectedIndex = s._feLast !== undefined ? s._feLast
			: Math.max(0, $A(s.options).pluck('defaultSelected').indexOf(true));
	}
	s._feLast = s.selectedIndex;
}

function checkMultiSelection(s) {
	$A(s.options).each(function (o) { if (o.disabled) o.selected = false; });
}

/** Arrow up/down count the field up or down within min and max; the change is sent shortly after. */
function decIncInput(el, e, min, max) {
	var d = e.keyCode == 38 ? 1 : e.keyCode == 40 ? -1 : 0, v;
	if (!d) return true;
	v = parseInt(el.value, 10);
	v = isNaN(v) ? (min === undefined ? 0 : min) : v + d;
	if (min !== undefined && v < min) v = min;
	if (max !== undefined && v > max) v = max;
	el.value = v;
	clearTimeout(el._feTimer);
	el._feTimer = setTimeout(function () { fe_fire(el); }, 700);
	Event.stop(e);
	return false;
}

/* ---- answers ---- */

function fe_apply(j) {
	var k, o, focus = null;
	if (j.exception) alert(j.exception);
	if (j.c_unknown && j.c_unknown.message) alert(j.c_unknown.message.unescapeHTML());
	for (k in j) {
		o = j[k];
		if (o && typeof o == 'object' && !Object.isArray(o) && k != 'c_unknown') focus = fe_applyEntry(k, o) || focus;
	}
	$A(j.response_actions).each(fe_eval);
	fe_focus(focus);
}

function fe_applyEntry(id, o) {
	var k;
	for (k in o.updateFields || {}) fe_updateField(id, k, o.updateFields[k]);
	if (o.renderContent) fe_renderContent(o.renderContent);
	if (o.updateLabel !== undefined) fe_updateLabel(id, o.updateLabel);
	fe_classes(id, o.addclass, true, o.effect);
	fe_classes(id, o.removeclass, false, o.effect);
	if (o.allChildrenHidden) fe_mark(id, 'fe_all_children_hidden', o.allChildrenHidden == 'true');
	if (o.invalidChildren) fe_mark(id, 'fe_invalid_children', true);
	if (o.newRow !== undefined) fe_rowInserted(id, o);
	if (o.deletedRowId !== undefined) fe_rowDeleted(id, o.deletedRowId);
	if (o.otherRow) fe_rowMoved(id, o.otherRow);
	if (o.validation == 'error' || o.conversion == 'error') return fe_showError(id, o);
	if (o.conversion || o.updateFields || !Object.keys(o).length) fe_clearError(id);
	return null;
}

/** "r:" markup, "v:" value, "e:" script, "" fetch the fields again. */
function fe_updateField(cid, idx, v) {
	var rid = cid + ':' + idx, a = fe_area(rid), t = v.substring(0, 2), s = v.substring(2), f;
	if (!a) return;
	if (t == 'r:') a.update(s);
	else if (t == 'v:') { if ((f = $(rid))) Form.Element.setValue(f, s); }
	else if (t == 'e:') fe_eval(s);
	else fe_action({action: 'renderFields', componentId: rid}, function (r) {
		var h = fe_html(r), b = fe_area(rid);
		if (h !== null && b) b.update(h);
	});
}

function fe_renderContent(cid) {
	fe_action({action: 'renderComponentContent', componentId: cid}, function (r) {
		var h = fe_html(r), c = $(cid + ':content');
		if (h !== null && c) c.update(h);
	});
}

function fe_updateLabel(id, html) {
	var l = $(id + ':label');
	if (!l) return;
	$A(l.childNodes).each(function (n) {
		if (!(n.nodeType == 1 && $(n).hasClassName('fe_label_suffix'))) l.removeChild(n);
	});
	l.insert({top: html});
}

function fe_mark(id, cls, on) {
	[id + ':container', id + ':label', id].each(function (e) {
		if ((e = $(e))) e[on ? 'addClassName' : 'removeClassName'](cls);
	});
}

/** A class name for the component container, or {class: elementId}; hiding may run an effect. */
function fe_classes(id, v, add, effect) {
	var el, E, c;
	if (!v) return;
	if (typeof v == 'object') {
		for (c in v) if ((el = $(v[c]))) el[add ? 'addClassName' : 'removeClassName'](c);
		return;
	}
	if (!(el = $(id + ':container'))) return;
	E = v == 'fe_cattr_hidden' && window.Effect && effect && Effect[effect];
	if (!E) el[add ? 'addClassName' : 'removeClassName'](v);
	else if (add) new E(el, {afterFinish: function () { el.addClassName(v); el.style.display = ''; }});
	else { el.style.display = 'none'; el.removeClassName(v); new E(el, {afterFinish: function () { el.style.display = ''; }}); }
}

/* ---- validation messages and tooltips ---- */

function fe_showError(id, o) {
	var c = $(id + ':container'), m = $(id + ':message_label'), e = o.element && $(o.element), msg = o.message || '';
	FE.messages[id] = msg;
	if (c) c.addClassName('fe_invalid').setAttribute('title', msg.unescapeHTML());
	if (m) m.addClassName('fe_invalid');
	if (e) e.addClassName('fe_invalid');
	if (o.immediateTooltip && msg) fe_showTip(msg, null, o.immediateTooltip == 'true' ? m || c : $(o.immediateTooltip), id);
	return o.setFocus;
}

function fe_clearError(id) {
	var c = $(id + ':container');
	if (FE.messages[id] === undefined) return;
	delete FE.messages[id];
	if (c) {
		c.removeClassName('fe_invalid').removeAttribute('title');
		c.select('.fe_invalid').each(function (e) { if (e.id.indexOf(id + ':') == 0) e.removeClassName('fe_invalid'); });
	}
	if (FE.tipOwner == id) fe_hideTip();
}

function fe_clearAll(formId) {
	var f = $('fe:' + formId);
	Object.keys(FE.messages).each(function (id) { if (fe_formId(id) == formId) fe_clearError(id); });
	if (f) f.select('.fe_invalid_children').invoke('removeClassName', 'fe_invalid_children');
}

/** Shows el fixed beside the mouse, or beside the anchor element. */
function fe_place(el, e, anchor) {
	var x = 0, y = 0, r;
	if (e && e.clientX !== undefined) { x = e.clientX + 12; y = e.clientY + 12; }
	else if (anchor) { r = anchor.getBoundingClientRect(); x = r.right + 4; y = r.top; }
	el.setStyle({position: 'fixed', left: x + 'px', top: y + 'px', display: 'block', zIndex: 1000});
}

function fe_showTip(html, e, anchor, owner) {
	var t = $('fe_tooltip');
	if (!t) {
		t = new Element('div', {id: 'fe_tooltip', 'class': 'fe_message'});
		t.observe('click', fe_hideTip);
		document.body.appendChild(t);
	}
	FE.tipOwner = owner;
	t.update(html.replace(/\n/g, '<br/>'));
	fe_place(t, e, anchor);
}

function fe_hideTip() {
	var t = $('fe_tooltip');
	if (t) t.hide();
	FE.tipOwner = null;
}

function showTooltip(e, id) {
	var b = $(id);
	if (b) fe_place(b, e);
}

function hideTooltip(id) {
	var b = $(id);
	if (b) b.style.display = 'none';
}

function showMessageTooltip(e, el) {
	var id = el.id.replace(/:message_label$/, ''), m = FE.messages[id];
	if (m) fe_showTip(m, e, el, id);
}

function hideMessageTooltip(el) {
	fe_hideTip();
}

/* ---- whole form ---- */

/** Submits every field; validate == false saves without validation. */
function ajaxSubmitForm(form, submitBy, target, validate) {
	var id = form.getAttribute('name').substring(1), p = {}, url = form.getAttribute('action') || 'Submission';
	if (FE.submitting) return;
	if (window.tinyMCE && tinyMCE.triggerSave) tinyMCE.triggerSave();
	// the form's own fields, and its components rendered apart outside <form>
	$$('input', 'select', 'textarea').each(function (el) {
		if (el.name && !el.disabled && (el.form === form || el.name.indexOf('fe:' + id + ':') == 0)) fe_addParam(p, el);
	});
	p.submit_by = submitBy || '';
	if (validate === false) url = url.replace(/Submission$/, 'SaveForm');
	FE.submitting = true;
	fe_clearAll(id);
	fe_request(url, p, function (t) { FE.submitting = false; fe_submitted(id, fe_json(t), target); });
}

function fe_hasErrors(j) {
	if (j.exception || j.c_unknown) return true;
	for (var k in j) if (j[k] && (j[k].validation == 'error' || j[k].conversion == 'error')) return true;
	return false;
}

function fe_submitted(id, j, target) {
	if (!j) return;
	fe_apply(j);
	if (fe_hasErrors(j)) return;
	if (j.confirm_message === undefined) return fe_finish(id, j, target, j);
	if (!confirm(j.confirm_message)) return;
	if (!j.send_confirmation) return fe_finish(id, {}, target, j);
	fe_request(fe_url(id), {action: 'saveSubmission', form_name: 'f' + id}, function (t) {
		var k = fe_json(t);
		if (k) fe_finish(id, k, target, j);
	});
}

function fe_finish(id, j, target, first) {
	var w, t;
	if (j.exception) return alert(j.exception);
	if (j.save_exception) { alert(j.save_exception); if (j.keep_page) return; }
	delete FE.unload[id];
	if (first['parent-component'] !== undefined) {
		if ((w = fe_owner())) w.fe_dialogSubmitted(first['parent-component'], first['parent-target']);
		return;
	}
	t = j.target !== undefined ? j.target : target;
	if (t) location.href = t;
}

function ajaxResetForm(id) {
	fe_action({action: 'resetForm', formId: id}, function (t) {
		var h = fe_html(t), c = $('fe:' + id);
		if (h === null || !c) return;
		fe_clearAll(id);
		c.update(h);
	});
}

function ajaxCancelForm(id, comp, target) {
	fe_action({action: 'cancelForm', formId: id, cancelled_by: comp || ''}, function (t) {
		var j = fe_json(t) || {}, to = j.target || target, w;
		delete FE.unload[id];
		if (to) location.href = to;
		else if ((w = fe_owner())) w.fe_closeDialog();
	});
}

function fe_registerUnloadMessage(msg, id) {
	FE.unload[id] = msg;
}

function fe_registerPingForm(id) {
	setInterval(function () { new Ajax.Request(fe_url(id), {parameters: {action: 'ping:' + id}}); }, 10000);
}

/* ---- renderer actions: <ctx>/FEAction?action=<name>&componentId=<render id> ---- */

/** Answers are JSON to apply, or the new markup of the renderer area. */
function updateAction(el, name, param) {
	var rid = fe_renderId(el);
	if (!rid) return;
	fe_action({action: name, componentId: rid, parameter: param === undefined ? '' : param}, function (t) {
		var j = fe_json(t), a;
		if (j) fe_apply(j);
		else if (fe_ok(t) && t.responseText.strip() && (a = fe_area(rid))) a.update(t.responseText);
	});
}

function toggleGroup(id) {
	var set = $(id + ':set'), c = $(id + ':content'), hide;
	if (!c) return;
	hide = c.visible();
	if (set) set[hide ? 'addClassName' : 'removeClassName']('fe_collapsed');
	if (window.Effect) Effect.toggle(c, 'blind', {duration: 0.3}); else c.toggle();
	fe_action({action: hide ? 'hide' : 'show', componentId: id + ':0'});
}

/* ---- repeats: rows are the elements with onclick "selectRow", ids "<row group id>:container" ---- */

function fe_set(el) {
	return $(el).up('fieldset.fe_body_repeat_set');
}

function fe_rows(set) {
	return set.select('[onclick^="selectRow"]').findAll(function (r) { return fe_set(r) === set; });
}

function fe_rowIndex(row) {
	var m = row.id.replace(/:container$/, '').match(/(\d+)\D*$/);
	return m ? parseInt(m[1], 10) : -1;
}

function fe_row(set, idx) {
	return fe_rows(set).find(function (r) { return fe_rowIndex(r) == idx; });
}

function fe_selected(set) {
	return set._feSel === undefined ? -1 : set._feSel;
}

function fe_repeatAction(repeatId, name, p) {
	p.action = name;
	p.componentId = repeatId + ':0';
	fe_action(p, fe_answer);
}

function selectRow(e, row) {
	var set = fe_set(row);
	if (!set) return;
	fe_rows(set).invoke('removeClassName', 'fe_selected_row');
	$(row).addClassName('fe_selected_row');
	set._feSel = fe_rowIndex(row);
}

/** Inserts before or after the selected row; sel -1 means "no selection" (first or last row). */
function insertRow(el, before, sel) {
	var set = fe_set(el);
	if (set) fe_repeatAction(set.id.replace(/:set$/, ''), 'newRow',
		{selectedRowId: sel !== undefined ? sel : fe_selected(set), offset: before ? 0 : 1});
}

/** Deletes the row holding el (own), else the selected row, else the last row. */
function deleteRow(el, own) {
	var set = fe_set(el), row = own && $(el).up('[onclick^="selectRow"]'), s;
	if (!set) return;
	s = row ? fe_rowIndex(row) : fe_selected(set);
	fe_repeatAction(set.id.replace(/:set$/, ''), 'deleteRow', s >= 0 ? {rowId: s} : {deletePosition: -1});
}

function moveRow(el, dir) {
	var set = fe_set(el);
	if (set && fe_selected(set) >= 0) fe_repeatAction(set.id.replace(/:set$/, ''), 'moveRow', {row: fe_selected(set), dir: dir});
}

function fe_insertNewRow(repeatId, index) {
	fe_repeatAction(repeatId, 'newRow', {insertPosition: index});
}

function fe_deleteThisRow(repeatId, index) {
	fe_repeatAction(repeatId, 'deleteRow', {deletePosition: index});
}

function fe_rowInserted(id, o) {
	var set = $(id + ':set'), rows, before, tb, n;
	if (!set) return;
	rows = fe_rows(set);
	before = o.beforeRowId != -1 && fe_row(set, o.beforeRowId);
	if (before) before.insert({before: o.newRow});
	else if (rows.length) rows.last().insert({after: o.newRow});
	else if ((tb = $(id + ':content').down('tbody'))) (/^\s*<td/i.test(o.newRow) && tb.down('tr') || tb).insert({bottom: o.newRow});
	if ((n = $(o.newRowId + ':container'))) selectRow(null, n);
	fe_focus(o.focus);
}

function fe_rowDeleted(id, idx) {
	var set = $(id + ':set'), r = set && fe_row(set, idx);
	if (r) r.remove();
	if (set && set._feSel == idx) delete set._feSel;
}

function fe_rowMoved(id, other) {
	var set = $(id + ':set'), a = set && fe_row(set, fe_selected(set)), b = $(other + ':container'), p, n;
	if (!a || !b || a === b) return;
	p = a.parentNode;
	n = a.nextSibling;
	if (n === b) p.insertBefore(b, a);
	else { b.parentNode.insertBefore(a, b); p.insertBefore(b, n); }
}

/* ---- trees, option lists, option tables, sliders ---- */

function foldNode(el, name) {
	var li = $(el).up('li');
	fe_action({action: 'updateFragment', componentId: fe_renderId(el), fragmentName: name}, function (t) {
		var h = fe_html(t), op, open;
		if (h === null || !li) return;
		li.update(h);
		op = li.down('.fe_node_opener');
		open = !!op && op.hasClassName('fe_node_open');
		li.removeClassName(open ? 'fe_node_closed' : 'fe_node_open').addClassName(open ? 'fe_node_open' : 'fe_node_closed');
	});
}

function fe_nodeElement(a) {
	return a.nodeType ? a : Event.element(a);
}

function setNode(a, v) {
	fe_changeValue(fe_renderId(fe_nodeElement(a)), v);
}

/** Multi-select tree: a click with ctrl-required but without ctrl selects only this node. */
function msetNode(a, v) {
	var rid = fe_renderId(fe_nodeElement(a)), set = !a.nodeType && !(a.ctrlKey || a.metaKey) && $(rid + ':set');
	fe_changeValue(set || rid + ':toggle', v);
}

function addOption(el, v) {
	fe_changeValue(fe_renderId(el) + ':add', v);
}

function removeOption(el, v) {
	fe_send(fe_renderId(el) + ':remove', v);
}

function showButtons(li) {
	var b = $(li).down('.fe_option_buttons');
	if (b) b.show();
}

function hideButtons(li) {
	var b = $(li).down('.fe_option_buttons');
	if (b) b.hide();
}

/** A click on a row clicks its checkbox or radio. */
function fe_optionTable_observeTableRows(tableId, type) {
	var t = $(tableId), rows;
	if (!t) return;
	rows = t.select('tr[id$=":row"]');
	function mark() {
		rows.each(function (r) {
			var f = r.down('input[type=' + type + ']');
			r[f && f.checked ? 'addClassName' : 'removeClassName']('fe_selected_table_row');
		});
	}
	rows.each(function (r) {
		r.observe('click', function (e) {
			var f = r.down('input[type=' + type + ']'), el = e.element();
			if (f && !f.disabled && el !== f && !el.up('a,label') && !/^(A|LABEL)$/.test(el.tagName)) f.click();
			mark();
		});
	});
	mark();
}

function createValueSlider(track, v, min, max, dir, readonly) {
	var h = track && track.down('.fe_value_slider_handle'), o;
	if (!h) return;
	o = {range: $R(min, max), sliderValue: v, axis: dir == 'vertical' ? 'vertical' : 'horizontal', disabled: readonly,
		onSlide: function (x) { h.update(Math.round(x)); },
		onChange: function (x) { x = Math.round(x); h.update(x); fe_send(track.id, x); }};
	if (max - min <= 1000) o.values = $R(min, max).toArray();
	new Control.Slider(h, track, o);
}

function createPageSlider(track, page, last) {
	var h = track && track.down('.fe_slider_handle');
	if (!h) return;
	new Control.Slider(h, track, {range: $R(1, last), values: $R(1, last).toArray(), sliderValue: page,
		onSlide: function (x) { h.update(x); },
		onChange: function (x) { updateAction(track, 'gotoPage', String(x)); }});
}

/* ---- calendar (fe/js/calendar/calendar.js) and color picker ---- */

/** The hidden "<render id>:input" field holds seconds since 1970 (format "%s"). */
function openCalendar(el, format, opts) {
	var f = $(fe_renderId(el) + ':input'), c;
	if (!f || !window.Calendar) return;
	if (FE.calendar) FE.calendar.destroy();
	c = FE.calendar = new Calendar(Calendar._FD, f.value ? new Date(f.value * 1000) : new Date(),
		function (cal, s) { if (cal.dateClicked) { cal.hide(); fe_changeValue(f, s); } },
		function (cal) { cal.hide(); });
	c.showsTime = !!(opts && opts.showsTime);
	c.setDateFormat(format);
	c.create();
	c.showAtElement(el, 'Br');
}

function updatePickerSwatch(id, v) {
	var f = $(id), b = $(id + ':box');
	if (f) f.value = v;
	if (b) b.style.backgroundColor = v ? '#' + v : '';
}

/* ---- dialogs: a popup window (dialogFrame.html) or the in-page modal dialog ---- */

function openDialog(e, url, id, w, h) {
	fe_closeDialog();
	FE.dialog = window.open(url, 'fe_dialog', 'width=' + w + ',height=' + h + ',left=' + Math.max(0, (screen.width - w) / 2)
		+ ',top=' + Math.max(0, (screen.height - h) / 2) + ',resizable=yes,scrollbars=yes');
	if (FE.dialog) FE.dialog.focus();
}

/** Called by the dialog: sets the value of the field rendererId, fires its change and closes the dialog. */
function fe_dialogSubmitted(rendererId, value) {
	var f = $(rendererId), o = window.opener;
	if (!f && o && o !== window && o.fe_dialogSubmitted) {
		o.fe_dialogSubmitted(rendererId, value);
		window.close();
		return;
	}
	if (f) fe_changeValue(f, value);
	fe_closeDialog();
}

function fe_closeDialog() {
	if (FE.dialog) {
		try { FE.dialog.close(); } catch (e) {}
		FE.dialog = null;
	} else if (!(window.fe_hideModalDialog && fe_hideModalDialog()) && window.name == 'fe_dialog') window.close();
}

// Names used by fe/html/dialogSubmit.html, dialogCancel.html and upload.html.
var fe_dialogSubmit = fe_dialogSubmitted, fe_dialogCancel = fe_closeDialog;

/** The window that opened the dialog this page runs in, if any. */
function fe_owner() {
	var c = [window.parent, window.opener], i, w;
	try { c.push(window.parent.opener); } catch (e) {}
	for (i = 0; i < c.length; i++) {
		try { w = c[i]; if (w && w !== window && w.fe_dialogSubmitted) return w; } catch (e) {}
	}
	return null;
}

/* ---- uploads: upload.html calls parent.fe_uploadStarted(fieldName) when it posts the file ---- */

function fe_uploadStarted(fieldName) {
	var rid = fieldName.replace(/:file$/, '');
	FE.uploads[rid] = {field: fieldName, idle: 0};
	fe_progress(rid, 0, '');
	if (!FE.uploadTimer) FE.uploadTimer = setTimeout(fe_pollUploads, 500);
}

var fe_startUpload = fe_uploadStarted;

function fe_pollUploads() {
	var rid = Object.keys(FE.uploads)[0];
	FE.uploadTimer = null;
	if (!rid) return;
	new Ajax.Request(fe_url(fe_formId(rid)), {parameters: {action: 'uploadState', uploadId: FE.uploads[rid].field},
		onComplete: function (t) {
			var j = fe_json(t) || {}, k, o, r, seen = {};
			for (k in j) {
				o = j[k];
				r = o && (o.renderer || (o.uploadCanceled !== undefined && k.replace(/:file$/, ''))
					|| (o.preview !== undefined && Object.keys(FE.uploads).find(function (u) { return u.indexOf(k + ':') == 0; })));
				if (!r || !FE.uploads[r]) continue;
				seen[r] = true;
				if (o.percent !== undefined) fe_progress(r, o.percent, o.message);
				else { delete FE.uploads[r]; fe_progress(r, null, o.error || o.preview); }
			}
			fe_apply(j);
			for (r in FE.uploads) if (!seen[r] && ++FE.uploads[r].idle > 30) delete FE.uploads[r];
			if (Object.keys(FE.uploads).length) FE.uploadTimer = setTimeout(fe_pollUploads, 1000);
		}});
}

/** percent null: the upload ended (with an error text, if any). */
function fe_progress(rid, percent, msg) {
	var box = $(rid + ':file_progress'), bar = $(rid + ':file_progress_content'), txt = $(rid + ':file_progress_text');
	if (!box) return;
	box.style.display = percent === null && !msg ? 'none' : 'block';
	if (bar) bar.style.width = (percent || 0) + '%';
	if (txt) txt.update(msg || (percent === null ? '' : percent + '%'));
}

function cancelUpload(el) {
	fe_action({action: 'cancelUpload', componentId: fe_renderId(el) + ':file'});
}
