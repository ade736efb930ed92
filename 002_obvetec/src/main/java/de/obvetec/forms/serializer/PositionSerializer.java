/*
 * Stores a geographic position as its toString text and reads it back through
 * GlobalPosition.parseGlobalPosition.
 */
package de.obvetec.forms.serializer;

import de.obvetec.geo.GlobalPosition;

import java.text.ParseException;

public class PositionSerializer extends Serializer<GlobalPosition>
{
	@Override
	protected String serializeValue(GlobalPosition componentValue) {
		return componentValue.toString();
	}

	@Override
	protected GlobalPosition deserializeValue(String value) throws ParseException
	{
		return GlobalPosition.parseGlobalPosition(value);
	}

}
