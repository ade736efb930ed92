/*
 * Small stand-in for the Control.ColorPicker add-on of script.aculo.us, written for this project.
 * new Control.ColorPicker(field, {swatch, onUpdate}): a click on the swatch opens a palette; the
 * chosen color goes into the field as "RRGGBB", colors the swatch and calls onUpdate(hex).
 */
if (!window.Control) var Control = {};

Control.ColorPicker = Class.create({
	initialize: function (field, options) {
		this.field = $(field);
		this.options = Object.extend({swatch: null, onUpdate: Prototype.emptyFunction}, options || {});
		this.swatch = $(this.options.swatch) || this.field;
		this.show(this.field.value);
		this.swatch.observe('click', this.toggle.bindAsEventListener(this));
	},

	toggle: function (e) {
		e.stop();
		if (!this.box) this.build();
		if (this.box.visible()) return this.box.hide();
		this.box.setStyle({display: 'block', position: 'absolute'});
		this.box.clonePosition(this.swatch, {setWidth: false, setHeight: false, offsetTop: this.swatch.offsetHeight});
	},

	build: function () {
		var C = YAHOO.util.Color, box = this.box = new Element('div', {'class': 'colorpicker'}), self = this, h, r, row, input;
		function cell(hex) {
			row.insert(new Element('span', {'class': 'colorpicker_cell', title: hex}).setStyle({backgroundColor: '#' + hex})
				.observe('click', function () { self.select(hex); }));
		}
		[[0.3, 1], [0.6, 1], [1, 1], [1, 0.7], [1, 0.45]].each(function (sv) {
			box.insert(row = new Element('div'));
			for (h = 0; h < 360; h += 30) cell(C.rgb2hex.apply(C, C.hsv2rgb(h, sv[0], sv[1])));
		});
		box.insert(row = new Element('div'));
		for (r = 0; r < 12; r++) cell(C.rgb2hex.apply(C, C.hsv2rgb(0, 0, r / 11)));
		box.insert(input = new Element('input', {type: 'text', size: 7, value: this.field.value}));
		input.observe('change', function () { self.select(input.value); });
		box.hide();
		this.swatch.insert({after: box});
		document.observe('click', function (e) {
			var t = e.element();
			if (t !== box && !Element.descendantOf(t, box)) box.hide();
		});
	},

	select: function (hex) {
		this.show(hex);
		this.box.hide();
		this.options.onUpdate(this.field.value);
	},

	show: function (hex) {
		hex = (hex || '').replace(/^#/, '');
		this.field.value = hex;
		this.swatch.style.backgroundColor = hex ? '#' + hex : '';
	}
});
