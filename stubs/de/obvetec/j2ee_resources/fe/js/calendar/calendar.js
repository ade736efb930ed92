/*
 * Small stand-in for the DHTML Calendar library (calendar.js), written for this project. It offers
 * only what the forms engine's openCalendar uses: new Calendar(firstDay, date, onSelected, onClose),
 * showsTime, dateClicked, setDateFormat, create, showAtElement, hide, destroy, print, and the texts
 * Calendar._SDN, _MN, _TT, _FD that a language file (fe/js/calendar/lang/calendar-xx.js) sets.
 */
function Calendar(firstDay, date, onSelected, onClose) {
	this.firstDayOfWeek = firstDay || 0;
	this.date = date || new Date();
	this.onSelected = onSelected;
	this.onClose = onClose;
	this.showsTime = false;
	this.dateClicked = false;
	this.dateFormat = '%s';
}

Calendar.prototype = {
	setDateFormat: function (f) { this.dateFormat = f; },

	/** The date in dateFormat: %s seconds since 1970, %Y, %m, %d, %H, %M. */
	print: function () {
		var d = this.date;
		function two(n) { return (n < 10 ? '0' : '') + n; }
		return this.dateFormat.replace(/%s/g, Math.floor(d.getTime() / 1000)).replace(/%Y/g, d.getFullYear())
			.replace(/%m/g, two(d.getMonth() + 1)).replace(/%d/g, two(d.getDate()))
			.replace(/%H/g, two(d.getHours())).replace(/%M/g, two(d.getMinutes()));
	},

	create: function () {
		var self = this, el = this.element = document.createElement('div');
		el.className = 'calendar';
		el.style.cssText = 'position:absolute;display:none;z-index:1000';
		el.onclick = function (e) { self.click((e || window.event).target); };
		this.outside = function (e) {
			for (var t = e.target; t && t !== el; t = t.parentNode);
			if (!t) self.close();
		};
		document.body.appendChild(el);
		this.render();
	},

	render: function () {
		var C = Calendar, tt = C._TT || {}, d = this.date, y = d.getFullYear(), m = d.getMonth(),
			start = (new Date(y, m, 1).getDay() - this.firstDayOfWeek + 7) % 7, days = new Date(y, m + 1, 0).getDate(),
			h = '<table><tr class="head"><td data-nav="-12" title="' + (tt.PREV_YEAR || '') + '">&laquo;</td>'
				+ '<td data-nav="-1" title="' + (tt.PREV_MONTH || '') + '">&lsaquo;</td><td colspan="3">'
				+ (C._MN ? C._MN[m] : m + 1) + ' ' + y + '</td><td data-nav="1" title="' + (tt.NEXT_MONTH || '')
				+ '">&rsaquo;</td><td data-nav="12" title="' + (tt.NEXT_YEAR || '') + '">&raquo;</td></tr><tr>', i, n;
		for (i = 0; i < 7; i++) h += '<th>' + (C._SDN ? C._SDN[(i + this.firstDayOfWeek) % 7] : '') + '</th>';
		for (i = 0; i < 42 && (i % 7 || i - start < days); i++) {
			n = i - start + 1;
			h += (i % 7 ? '' : '</tr><tr>') + (n < 1 || n > days ? '<td></td>'
				: '<td data-day="' + n + '" class="day' + (n == d.getDate() ? ' selected' : '') + '">' + n + '</td>');
		}
		if (this.showsTime) h += '</tr><tr><td colspan="7">' + (tt.TIME || '') + ' <input class="hour" size="2" value="'
			+ d.getHours() + '"/>:<input class="minute" size="2" value="' + d.getMinutes() + '"/></td>';
		this.element.innerHTML = h + '</tr><tr class="footer"><td colspan="5" data-nav="0">' + (tt.TODAY || 'Today')
			+ '</td><td colspan="2" data-close="1">' + (tt.CLOSE || '&times;') + '</td></tr></table>';
	},

	click: function (t) {
		var nav = t.getAttribute('data-nav'), day = t.getAttribute('data-day'), d = this.date, e = this.element,
			hr = e.getElementsByClassName('hour')[0], mi = e.getElementsByClassName('minute')[0];
		if (hr) d.setHours(parseInt(hr.value, 10) || 0, parseInt(mi.value, 10) || 0);
		if (t.getAttribute('data-close')) return this.close();
		if (nav !== null) {
			this.date = nav == 0 ? new Date() : new Date(d.getFullYear(), d.getMonth() + parseInt(nav, 10),
				Math.min(d.getDate(), 28), d.getHours(), d.getMinutes());
			return this.render();
		}
		if (day) {
			this.date = new Date(d.getFullYear(), d.getMonth(), parseInt(day, 10), d.getHours(), d.getMinutes());
			this.dateClicked = true;
			if (this.onSelected) this.onSelected(this, this.print());
			this.dateClicked = false;
		}
	},

	showAtElement: function (el) {
		var r = el.getBoundingClientRect(), s = this.element.style, self = this, de = document.documentElement;
		s.left = (r.left + (window.pageXOffset || de.scrollLeft)) + 'px';
		s.top = (r.bottom + (window.pageYOffset || de.scrollTop)) + 'px';
		s.display = 'block';
		setTimeout(function () { document.addEventListener('mousedown', self.outside, false); }, 0);
	},

	hide: function () {
		this.element.style.display = 'none';
		document.removeEventListener('mousedown', this.outside, false);
	},

	close: function () {
		if (this.onClose) this.onClose(this); else this.hide();
	},

	destroy: function () {
		this.hide();
		if (this.element.parentNode) this.element.parentNode.removeChild(this.element);
	}
};
