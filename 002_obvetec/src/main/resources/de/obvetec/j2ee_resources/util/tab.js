/*
 * TabContainer: the panes (class imx_tab_pane) of the container get a tab bar made of their label
 * elements ("<pane id>:label"); a click on a tab shows its pane. The active tab is the one marked
 * imx_active_tab by the server, else the first.
 */
var TabContainer = Class.create({
	initialize: function (id) {
		var c = $(id), bar, active = null, self = this;
		if (!c) return;
		this.panes = c.childElements().findAll(function (p) { return p.hasClassName('imx_tab_pane'); });
		bar = new Element('div', {'class': 'imx_tab_bar'});
		c.insert({top: bar});
		this.panes.each(function (p) {
			var l = $(p.id + ':label');
			if (!l) return;
			bar.insert(l);
			l.observe('click', function () { self.activate(p); });
			if (l.hasClassName('imx_active_tab')) active = active || p;
		});
		this.activate(active || this.panes[0]);
	},

	activate: function (pane) {
		this.panes.each(function (p) {
			var on = p === pane, l = $(p.id + ':label');
			p[on ? 'addClassName' : 'removeClassName']('imx_active_pane');
			if (l) l[on ? 'addClassName' : 'removeClassName']('imx_active_tab');
		});
	}
});
