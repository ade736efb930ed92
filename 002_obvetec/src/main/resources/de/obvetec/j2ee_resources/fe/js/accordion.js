/*
 * AccordionContainer: of the panes (class imx_accordion_pane, each a head and a content element)
 * only the active one is open; a click on a head opens its pane and closes the others. The active
 * pane is the one whose head the server marked imx_active_pane, else the first.
 */
var AccordionContainer = Class.create({
	initialize: function (id) {
		var c = $(id), active = null, self = this;
		if (!c) return;
		this.panes = c.childElements().findAll(function (p) { return p.hasClassName('imx_accordion_pane'); });
		this.panes.each(function (p) {
			var h = p.childElements()[0];
			h.observe('click', function () { self.activate(p, true); });
			if (h.hasClassName('imx_active_pane')) active = active || p;
		});
		this.activate(active || this.panes[0], false);
	},

	activate: function (pane, animate) {
		this.panes.each(function (p) {
			var on = p === pane, e = p.childElements(), b = e[1];
			e[0][on ? 'addClassName' : 'removeClassName']('imx_active_pane');
			if (!b || on == b.visible()) return;
			if (animate && window.Effect) new Effect[on ? 'BlindDown' : 'BlindUp'](b, {duration: 0.3});
			else b[on ? 'show' : 'hide']();
		});
	}
});
