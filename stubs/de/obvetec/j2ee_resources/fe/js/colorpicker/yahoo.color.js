/*
 * Small stand-in for YAHOO.util.Color (the YUI color conversion helpers), written for this project:
 * hsv2rgb(h 0-360, s 0-1, v 0-1) and hex2rgb give [r, g, b] (0-255), rgb2hex gives "RRGGBB".
 */
var YAHOO = window.YAHOO || {};
YAHOO.util = YAHOO.util || {};
YAHOO.util.Color = {
	hsv2rgb: function (h, s, v) {
		var i = Math.floor(h / 60) % 6, f = h / 60 - Math.floor(h / 60), p = v * (1 - s), q = v * (1 - f * s),
			t = v * (1 - (1 - f) * s), c = [[v, t, p], [q, v, p], [p, v, t], [p, q, v], [t, p, v], [v, p, q]][i];
		return c.map(function (x) { return Math.round(x * 255); });
	},
	rgb2hex: function (r, g, b) {
		return [r, g, b].map(function (x) { return (x < 16 ? '0' : '') + x.toString(16); }).join('').toUpperCase();
	},
	hex2rgb: function (hex) {
		hex = hex.replace(/^#/, '');
		return [0, 2, 4].map(function (i) { return parseInt(hex.substr(i, 2), 16); });
	}
};
