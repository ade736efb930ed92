/* English texts of the calendar (fe/js/calendar/calendar.js). */
Calendar._DN = ['Sunday', 'Monday', 'Tuesday', 'Wednesday', 'Thursday', 'Friday', 'Saturday'];
Calendar._SDN = ['Su', 'Mo', 'Tu', 'We', 'Th', 'Fr', 'Sa'];
Calendar._FD = 0;
Calendar._MN = ['January', 'February', 'March', 'April', 'May', 'June', 'July', 'August', 'September', 'October',
	'November', 'December'];
Calendar._SMN = ['Jan', 'Feb', 'Mar', 'Apr', 'May', 'Jun', 'Jul', 'Aug', 'Sep', 'Oct', 'Nov', 'Dec'];
Calendar._TT = {PREV_YEAR: 'Previous year', PREV_MONTH: 'Previous month', NEXT_MONTH: 'Next month',
	NEXT_YEAR: 'Next year', TODAY: 'Today', CLOSE: 'Close', TIME: 'Time:'};
