/*
 * Popup: shows the element popupId next to (position 'below': under) the element linkId, on click
 * (trigger 'click') or while the mouse is over it. A click outside, on an item with an onclick
 * handler or a list entry, or a changed field closes it, unless it has class fe_onchange_keep_open.
 * Options: duration (appear effect), trigger, focus_field, position.
 */
var Popup = Class.create({
	initialize: function (popupId, linkId, options) {
		var link = $(linkId), popup = $(popupId), self = this, over, out;
		this.popupId = popupId;
		this.linkId = linkId;
		this.options = Object.extend({duration: 0.3, trigger: 'mouseover', position: 'right'}, options || {});
		if (!link || !popup) return;
		Popup.instances[popupId] = this;
		if (this.options.trigger == 'click') {
			link.observe('click', function () {
				if (link.tagName != 'INPUT' && popup.visible()) self.hide(); else self.show();
			});
		} else {
			over = function () { clearTimeout(self.timer); self.show(); };
			out = function () { self.timer = setTimeout(function () { self.hide(); }, 400); };
			link.observe('mouseover', over).observe('mouseout', out);
			popup.observe('mouseover', over).observe('mouseout', out);
		}
		popup.observe('click', function (e) {
			var el = e.findElement('[onclick],li');
			if (el && (el === popup || el.descendantOf(popup))) self.changed();
		});
		popup.observe('change', function () { self.changed(); });
	},

	changed: function () {
		var p = $(this.popupId);
		if (p && !p.hasClassName('fe_onchange_keep_open')) this.hide();
	},

	show: function () {
		var p = $(this.popupId), l = $(this.linkId), below = this.options.position == 'below', f;
		if (!p || !l || p.visible()) return;
		Popup.hideAll(this);
		p.setStyle({display: 'block', position: 'absolute'});
		p.clonePosition(l, {setWidth: false, setHeight: false,
			offsetTop: below ? l.offsetHeight : 0, offsetLeft: below ? 0 : l.offsetWidth});
		if (window.Effect && this.options.duration) {
			p.hide();
			new Effect.Appear(p, {duration: this.options.duration});
		}
		if ((f = $(this.options.focus_field))) try { f.focus(); } catch (e) {}
	},

	hide: function () {
		var p = $(this.popupId);
		if (p) p.hide();
	}
});

Popup.instances = {};

Popup.hideAll = function (except) {
	for (var k in Popup.instances) if (Popup.instances[k] !== except) Popup.instances[k].hide();
};

document.observe('click', function (e) {
	var t = e.element(), k, i, p, l;
	function inside(el) { return el && t && (t === el || Element.descendantOf(t, el)); }
	for (k in Popup.instances) {
		i = Popup.instances[k];
		p = $(i.popupId);
		l = $(i.linkId);
		if (!p) delete Popup.instances[k];
		else if (p.visible() && !inside(p) && !inside(l)) i.hide();
	}
});
