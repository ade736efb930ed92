package de.obvetec.forms.type;
