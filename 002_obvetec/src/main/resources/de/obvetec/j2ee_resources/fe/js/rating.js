/*
 * Rating stars (RatingRenderer): hovering highlights the stars up to the pointer, a click sends the
 * rating as the value of the renderer. The optional first element is the "zero" rating.
 */
function fe_isZero(d) {
	return (d._feBase || d.className).indexOf('_zero_') > 0;
}

function highlightStars(el) {
	el = $(el);
	var s = el.up().childElements(), i = s.indexOf(el), zero;
	s.each(function (d) { if (d._feBase === undefined) d._feBase = d.className; });
	zero = fe_isZero(el);
	s.each(function (d, j) {
		d.className = fe_isZero(d) ? (d === el ? 'fe_rating_zero_hover_active' : 'fe_rating_zero_hover_passive')
			: (!zero && j <= i ? 'fe_rating_star_hover_active' : 'fe_rating_star_hover_passive');
	});
}

function resetStars(box) {
	$(box).childElements().each(function (d) { if (d._feBase !== undefined) d.className = d._feBase; });
}

function setRating(el, v) {
	el = $(el);
	var s = el.up().childElements(), i = s.indexOf(el);
	s.each(function (d, j) {
		d._feBase = fe_isZero(d) ? (v == 0 ? 'fe_rating_zero_active' : 'fe_rating_zero_passive')
			: (v > 0 && j <= i ? 'fe_rating_star_active' : 'fe_rating_star_passive');
	});
	resetStars(el.up());
	fe_send(fe_renderId(el), v);
}
